/*
 * Shows the opportunity's primaryImg full screen in a ZoomableImageView added to the root of the
 * inv_full_image layout. Any exception while building it is logged, not shown. onDestroy hands the
 * root to MemoryHelper.
 */
package alraLor.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import alraLor.helper.AlertHelper;
import alraLor.helper.MemoryHelper;
import alraLor.layouts.ZoomableImageView;

public class OppFullLiscenseImage extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inv_full_image);
		
		try {
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.rootView);
			ZoomableImageView  image = new ZoomableImageView (this.getApplicationContext());
			// A null OppDetailView.opp throws here, and the exception is only logged, leaving the
			// screen without an image.
			image.setBitmap(OppDetailView.opp.primaryImg);
			mainLayout.addView(image, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
}
