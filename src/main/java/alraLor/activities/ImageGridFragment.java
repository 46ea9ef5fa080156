/*
 * Builds the detail panel for the record in InvDetailView.inv: it formats mileage, trim and three
 * prices into text views, opens the related-opportunity screen on tap, and lays out a grid of
 * image thumbnails. onCreate must run before onCreateView, because it creates the adapter (whose
 * constructor fills imageThumbUrls from the record) and the density-sized fetcher and placeholder
 * that onCreateView uses to size the grid. The lifecycle methods switch the fetcher's early-exit
 * flag, flush its cache on pause and close it on destroy. Tapping an image looks its bitmap up in
 * the fetcher's memory cache and hands it to the full-image screen.
 */
package alraLor.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.efficientBitmaps.ImageCache;
import alraLor.efficientBitmaps.ImageFetcher;
import alraLor.helper.AlertHelper;
import alraLor.helper.ScreenHelper;

/**
 * Shows the inventory's mileage, trim and prices together with a GridView of its
 * thumbnails, loaded through an ImageFetcher backed by an ImageCache.
 */
class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener
{
	/**
	 * Set by the ImageAdapter constructor from the comma-separated "rolus_picture" field. An empty
	 * field still yields one empty entry, so the grid reserves one row and getView skips loading.
	 */
	private Object[] imageThumbUrls;
	private ImageAdapter mAdapter;
	private ImageFetcher mImageFetcher;
	private static final String IMAGE_CACHE_DIR = "thumbs";	
	/**
	 * The adapter's leading blank cells and the row count in onCreateView both assume this many
	 * cells per row.
	 */
	private int mNumColumns = 3;
	/**
	 * Placeholder shown while a thumbnail loads. Its height also sets the grid's row height.
	 */
	private Bitmap mCarThumbnail;
	
	public ImageGridFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);	

		// Created first, because its constructor fills imageThumbUrls, which onCreateView reads.
		mAdapter = new ImageAdapter(getActivity());		

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(getActivity(), 0.33f);

		mCarThumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.no_car_image);		
		// The fetch size and the placeholder size match for low and medium density (67 and 90) but
		// differ for high (100 against 135) and for every other density (120 against 155). Only
		// the placeholder size affects row height.
		switch (ScreenHelper.ScreenDensity(getActivity()))
		{
			case DisplayMetrics.DENSITY_LOW:
				mImageFetcher = new ImageFetcher(getActivity(), 67, 67);
				mCarThumbnail = Bitmap.createScaledBitmap(mCarThumbnail, 67, 67, true);
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				mImageFetcher = new ImageFetcher(getActivity(), 90, 90);
				mCarThumbnail = Bitmap.createScaledBitmap(mCarThumbnail, 90, 90, true);
				break;
			case DisplayMetrics.DENSITY_HIGH:
				mImageFetcher = new ImageFetcher(getActivity(), 100, 100);
				mCarThumbnail = Bitmap.createScaledBitmap(mCarThumbnail, 135, 135, true);
				break;
			default: 
				mImageFetcher = new ImageFetcher(getActivity(), 120, 120);
				mCarThumbnail = Bitmap.createScaledBitmap(mCarThumbnail, 155, 155, true);
				break;
		}		
		
		// Placeholder and cache are attached here, before getView can call loadImage.
		mImageFetcher.setLoadingImage(mCarThumbnail);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.inv_detail_more_fragment, container, false);		
		
		TextView mileage = (TextView)v.findViewById(R.id.inv_mileage);		
		TextView trim = (TextView)v.findViewById(R.id.inv_trim);
		TextView msrp = (TextView)v.findViewById(R.id.inv_msrp);
		TextView invPrice = (TextView)v.findViewById(R.id.inv_price);
		TextView intPrice = (TextView)v.findViewById(R.id.inv_int_price);
		String val;		
		
		if(mileage != null)
		{
			try
			{
				// "%,d" groups thousands, so "45000" shows as "45,000". Any failure to read or
				// parse the value shows "0" and logs the exception instead of stopping the view.
				val = String.format("%,d", Long.parseLong(InvDetailView.inv.fields.get("miles_c").value));
			}
			catch(Exception e)
			{
				val = "0";
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}
			mileage.setText(val);
		}
		
		// Shown as stored, without parsing, so it has no fallback.
		if(trim != null)
			trim.setText(InvDetailView.inv.fields.get("trim_c").value);
		
		if(msrp != null)
		{
			try
			{
				// "$ %,.2f" turns "21999.5" into "$ 21,999.50". The same pattern, with a "$ 0.00"
				// fallback on failure, is used for the two prices below.
				val = String.format("$ %,.2f", Double.parseDouble(InvDetailView.inv.fields.get("msrp_c").value));
			}
			catch(Exception e)
			{
				val = "$ 0.00";
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}
			msrp.setText(val);
		}
		
		if(invPrice != null)
		{
			try
			{
				val = String.format("$ %,.2f", Double.parseDouble(InvDetailView.inv.fields.get("invoiceprice_c").value));
			}
			catch(Exception e)
			{
				val = "$ 0.00";
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}
			invPrice.setText(val);
		}
		
		if(intPrice != null)
		{
			try
			{
				val = String.format("$ %,.2f", Double.parseDouble(InvDetailView.inv.fields.get("internet_price_c").value));
			}
			catch(Exception e)
			{
				val = "$ 0.00";
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}
			intPrice.setText(val);
		}
		
		// Unlike the text views this lookup is not null-checked, so the layout must contain this
		// view.
		RelativeLayout relatedOppLayout = (RelativeLayout)v.findViewById(R.id.related_opp_layout);
		relatedOppLayout.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getActivity(), InvDetailViewRelatedOpp.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		
		final GridView gridView = (GridView)v.findViewById(R.id.images_grid_view);
	    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();

	    // The grid gets a fixed height: placeholder height plus 9 pixels per row, times the number
	    // of image rows rounded up. Example: 7 URLs in 3 columns gives 7 % 3 = 1, so 7 / 3 + 1 = 3
	    // rows; at medium density that is (90 + 9) * 3 = 297.
	    int rowHeight = mCarThumbnail.getHeight() + 9;
	    int totalHeight = 0;        
        if(imageThumbUrls.length  % mNumColumns == 0)
        	totalHeight = rowHeight * (imageThumbUrls.length / mNumColumns);
        else
        	totalHeight = rowHeight * ((imageThumbUrls.length / mNumColumns) + 1);
	    
	    params.height = totalHeight;
	    gridView.setLayoutParams(params);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState)
			{
				// Pause fetcher while flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
				{					
					// Pausing the fetcher during a fling avoids starting loads for cells that
					// scroll past. Any other scroll state resumes it.
					mImageFetcher.setPauseWork(true);
				}
				else
				{
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount){}
		});

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Undoes the early-exit flag set in onPause. The refresh makes visible cells request their
		// images again.
		mImageFetcher.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();		
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops pending work and writes the cache out while the fragment is hidden. closeCache is
		// left to onDestroy.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mImageFetcher.closeCache();		
	}
	
	/**
	 * The adapter that backs the GridView. The number of columns in the GridView is
	 * used to create a top row of empty views before the images.
	 */
	private  class ImageAdapter extends BaseAdapter
	{
		private final Context mContext;
		/**
		 * Stays 0 in this class, so the check in getView compares recycled cells against a height
		 * of 0.
		 */
		private int mItemHeight = 0;		
		private AbsListView.LayoutParams mImageViewLayoutParams;

		public ImageAdapter(Context context)
		{
			super();
			mContext = context;
			int cellSize = ScreenHelper.getInventoryGridCellParam(getActivity());			
			// Every image cell is 10 pixels wider than it is tall; the cell size comes from
			// ScreenHelper.
			mImageViewLayoutParams = new AbsListView.LayoutParams(cellSize + 10, cellSize);
			imageThumbUrls = InvDetailView.inv.fields.get("rolus_picture").value.trim().split(",");
		}

		@Override
		public int getCount()
		{
			// The first mNumColumns positions are blank spacer cells, so 7 URLs give 10 items.
			return imageThumbUrls.length + mNumColumns;
		}

		@Override
		public Object getItem(int position)
		{
			// Spacers return null. Position 3 maps to URL 0 when there are 3 columns.
			return position < mNumColumns ? null : imageThumbUrls[position - mNumColumns];
		}

		@Override
		public long getItemId(int position)
		{
			// Every spacer shares id 0, and images use their URL index. That index stays fixed
			// because the list is only built once, in the constructor.
			return position < mNumColumns ? 0 : position - mNumColumns;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Type 1 marks spacers and type 0 marks images, so the grid only hands a recycled view
			// to a cell of the same kind; this needs the count of 2 above.
			return (position < mNumColumns) ? 1 : 0;					
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container)
		{
			// Spacers are bare Views with no image and no loading.
			if (position < mNumColumns)
			{
				if (convertView == null)
				{
					convertView = new View(mContext);
				}
				return convertView;
			}
			
			ImageView imageView;
			if (convertView == null)
			{
				imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(mImageViewLayoutParams);
			}
			else
			{
				imageView = (ImageView) convertView;
			}
			
			if (imageView.getLayoutParams().height != mItemHeight)
			{
				imageView.setLayoutParams(mImageViewLayoutParams);
			}
			
			// Loads only when the first entry is non-empty. This is the case of an empty picture
			// field, whose single cell is left without an image.
			if (imageThumbUrls.length > 0 && !imageThumbUrls[0].toString().equalsIgnoreCase(""))
				mImageFetcher.loadImage(imageThumbUrls[position - mNumColumns], imageView, null);			
			return imageView;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{		
		// The top row holds empty placeholder views
		if(position < mNumColumns)
			return;

		Bitmap bitmap = null;		
		
		// Only the in-memory cache is checked. If the bitmap has not loaded yet or was evicted,
		// the tap does nothing.
		if(mImageFetcher.mImageCache != null)
			bitmap = mImageFetcher.mImageCache.getBitmapFromMemCache(String.valueOf(imageThumbUrls[position - mNumColumns]));
				
		if(bitmap != null)
		{
			Intent i = new Intent(getActivity(), InvFullImage.class);
			// The Bitmap itself travels in the Intent as a Parcelable extra.
			i.putExtra("BitmapImage", bitmap);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}
}
