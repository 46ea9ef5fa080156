/*
 * Shows a bitmap passed in the launching Intent under "BitmapImage" in a zoomable view, scaled to
 * a fixed 600 by 400 pixels.
 */
package alraLor.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import alraLor.helper.AlertHelper;
import alraLor.helper.MemoryHelper;
import alraLor.layouts.ZoomableImageView;

public class InvFullImage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inv_full_image);

		try {
			Bitmap bitmap = getIntent().getParcelableExtra("BitmapImage");

			ZoomableImageView image = (ZoomableImageView) findViewById(R.id.zoomableImage);
			// With no density, scaling uses the bitmap's raw pixel size.
			bitmap.setDensity(Bitmap.DENSITY_NONE);

			// The size is fixed at 600x400 whatever the source aspect ratio.
			bitmap = Bitmap.createScaledBitmap(bitmap, 600, 400, true);

			image.setBitmap(bitmap);

		} catch (Exception e) {
			// Any failure, such as a missing extra giving a null bitmap, is only logged and the
			// view stays empty.
			AlertHelper
					.logError(e.getClass().getCanonicalName(), e.getMessage());
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}

}
