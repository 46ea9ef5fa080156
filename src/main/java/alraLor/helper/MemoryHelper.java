package alraLor.helper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Releases the views and drawables of a screen, called from onDestroy so that the garbage
 * collector can free the bitmaps.
 */
public class MemoryHelper {

	/**
	 * Unbinds the drawables of root and all its children and removes the child views.
	 * @param root root view of the screen, may be null (then nothing is done)
	 */
	public static void cleanMemory(View root) {
		if (root == null) {
			return;
		}
		if (root.getBackground() != null) {
			root.getBackground().setCallback(null);
		}
		// AdapterViews do not support removeAllViews, their rows belong to the adapter
		if (root instanceof ViewGroup && !(root instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				cleanMemory(group.getChildAt(i));
			}
			group.removeAllViews();
		}
	}
}
