/*
 * Fills the details tab from InvDetailView.inv: year, make and model, then body style, VIN and
 * colours, options, and a thumbnail. The thumbnail is read from external storage under
 * AlraLor/LazyList, in a file named after the record id, and decoded downsampled toward 100x100.
 * Tapping it shows a progress dialog and opens the image gallery. The static decode helpers do a
 * two-pass decode: first the bounds, then the pixels with a sample size from
 * calculateInSampleSize. Back press is passed to the parent tab activity.
 */
package alraLor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import alraLor.helper.AlertHelper;
import alraLor.helper.MemoryHelper;

import java.io.File;

public class InvDetailViewDetails extends Activity
{
	private ProgressDialog dialog;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * main thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.inv_detail_details);
			
		// With no record, the alert is the only content set. The views keep their layout defaults.
		if(InvDetailView.inv == null)
		{
			AlertHelper.showAlert(this, "Details: Error!", "Inventory is Null", true);		
		}
		else
		{
			TextView invDetailLabel = (TextView) findViewById(R.id.inventory_detail_label);
			invDetailLabel.setTypeface(Typeface.createFromAsset(getAssets(), "georgia.ttf"));
						
			TextView yearMakeModel = (TextView)findViewById(R.id.inv_year_make_model);
			if (yearMakeModel != null)
			{
				yearMakeModel.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
				yearMakeModel.setText(InvDetailView.inv.fields.get("year_c").value + " " + InvDetailView.inv.fields.get("make_c").value + " " + InvDetailView.inv.fields.get("model_c").value);	
			}		
			
			TextView invDetails = (TextView)findViewById(R.id.inv_details);		
			if(invDetails != null)
			{
				// Body style, VIN, exterior colour and interior colour, one per line.
				invDetails.setText(InvDetailView.inv.fields.get("bodystyle_c").value + "\n" + InvDetailView.inv.fields.get("vin_c").value + "\n" + InvDetailView.inv.fields.get("exteriorcolor_c").value + "\n" + InvDetailView.inv.fields.get("interiorcolor_c").value);
			}
			
			TextView options = (TextView)findViewById(R.id.inv_options);
			if(options != null)
				options.setText(InvDetailView.inv.fields.get("options_c").value);
			
			ImageView invImg = (ImageView)findViewById(R.id.inv_img);
			if(invImg != null)
			{
	    		try
	    		{		   			
	    			// The file name is the record's id, so each record has at most one cached
	    			// image here.
	    			File imageFile = new File(Environment.getExternalStorageDirectory() + File.separator + "AlraLor" + File.separator + "LazyList", InvDetailView.inv.fields.get("id").value);		    			      			    			
	    			// A missing or undecodable file makes decodeFile return null without throwing;
	    			// the fallback car image is shown then, as it is when an exception is raised.
	    			Bitmap thumb = InvDetailViewDetails.decodeSampledBitmapFromResource(getResources(), R.id.inv_img, 100, 100, imageFile.getAbsolutePath());
	    			invImg.setImageBitmap(thumb != null ? thumb : BitmapFactory.decodeResource(getResources(), R.drawable.no_car_image));   
		            invImg.setOnClickListener(new View.OnClickListener()
					{						
						@Override
						public void onClick(View v)
						{
							loadImages();
						}
					});
	    		}
	    		catch(Exception e)
	    		{
	    			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
	    			invImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_car_image));
	    		}
			}
		}
	}	
	
	@Override
	protected void onDestroy()
	{		
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
	
	private void loadImages()
	{
		// The dialog is shown on the main thread. The worker thread posts its dismissal back
		// through handler, then starts the gallery.
		this.dialog = ProgressDialog.show(InvDetailViewDetails.this, null, "Please Wait...");
		new Thread(new Runnable()
		{
			Exception ex = null;
			@Override
			public void run()
			{
				handler.post(new Runnable()
				{                        
					@Override
					public void run()
					{                    	
						InvDetailViewDetails.this.dialog.dismiss();
						if(ex != null)
			        		AlertHelper.showAlert(InvDetailViewDetails.this, ex.getClass().getCanonicalName(), ex.getMessage(), true);
					}
				});

				Intent i = new Intent(InvDetailViewDetails.this, InvImageGallery.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}).start();
	}	
	
	/**
	 * Uses the ratio of the shorter side to its requested size, rounded. Example: a 400x300 image
	 * with 100x100 requested has width > height, so round(300 / 100) = 3. If neither side exceeds
	 * its request, or the bounds read failed and left them non-positive, the result is 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) 
	    {
	        if (width > height) 
	            inSampleSize = Math.round((float)height / (float)reqHeight);
	        else 
	            inSampleSize = Math.round((float)width / (float)reqWidth);	        
	    }
	    
	    return inSampleSize;
	}
	
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight, String path) 
	{
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();	        
	    // This first pass reads only outWidth and outHeight and allocates no pixels.
	    options.inJustDecodeBounds = true;	    
	    BitmapFactory.decodeFile(path, options);
	    
	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    // The second pass decodes with the computed sample size. It returns null for a missing or
	    // unreadable file, which onCreate replaces with the fallback image.
	    return BitmapFactory.decodeFile(path, options);	    
	}
	
    @Override
    public void onBackPressed()
    {    	
    	// When embedded as a tab, back is handled by the hosting InvDetailView, whose
    	// onBackPressed clears the record's images.
    	getParent().onBackPressed();
    }
}
