package alraLor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import alraLor.helper.AlertHelper;
import alraLor.helper.MemoryHelper;

/**
 * Shows every picture of InvDetailView.inv, one page each. The pictures are downloaded once
 * through Inventory.getImages and kept in inv.images until InvDetailView is left.
 */
public class InvImageGallery extends Activity
{
	private ProgressDialog dialog;
	private Handler handler = new Handler();
	private ViewPager pager;
	private Bitmap[] images;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.inv_detail_galley);

		pager = (ViewPager)findViewById(R.id.pager);
		loadImages();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}

	private void loadImages()
	{
		this.dialog = ProgressDialog.show(InvImageGallery.this, null, "Please Wait...");
		new Thread(new Runnable()
		{
			Exception ex = null;
			@Override
			public void run()
			{
				try
				{
					// Downloads every URL in rolus_picture; a picture that fails to download stays
					// null and shows as an empty page.
					InvDetailView.inv.getImages(InvImageGallery.this);
				}
				catch(Exception e)
				{
					ex = e;
				}

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						InvImageGallery.this.dialog.dismiss();
						if(ex != null)
							AlertHelper.showAlert(InvImageGallery.this, ex.getClass().getCanonicalName(), ex.getMessage(), true);
						images = InvDetailView.inv.images;
						pager.setAdapter(new ImagePagerAdapter());
					}
				});
			}
		}).start();
	}

	private class ImagePagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			ImageView imageView = new ImageView(InvImageGallery.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageBitmap(images[position]);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View)object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}
}
