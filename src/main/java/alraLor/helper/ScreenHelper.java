package alraLor.helper;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen density values used to size layouts.
 */
public class ScreenHelper {

	/**
	 * @return density of the screen in dpi, compared by the callers with
	 * DisplayMetrics.DENSITY_LOW / DENSITY_MEDIUM / DENSITY_HIGH
	 */
	public static int ScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Height in pixels of a cell of the inventory picture grid (the cell is 10 px wider).
	 * It is the size ImageGridFragment scales the grid's placeholder picture (no_car_image, 48 px)
	 * to for the density, since the grid height is worked out from that scaled picture.
	 */
	public static int getInventoryGridCellParam(Context context) {
		switch (ScreenDensity(context)) {
			case DisplayMetrics.DENSITY_LOW:
				return 67;
			case DisplayMetrics.DENSITY_MEDIUM:
				return 90;
			case DisplayMetrics.DENSITY_HIGH:
				return 135;
			default:
				return 155;
		}
	}
}
