/*
 * Shows vehicle detail fields from InvDetailView.inv above a grid of its photo thumbnails.
 * onCreate sizes an ImageFetcher and a placeholder bitmap for the screen density and attaches a
 * disk and memory cache. The ImageAdapter constructor splits the comma-separated picture field
 * into imageThumbUrls, so onCreate must run before onCreateView, which uses that array to size the
 * grid. Grid positions below mNumColumns are blank spacer cells, so every image index is offset by
 * mNumColumns. onResume, onPause and onDestroy resume, flush and close the fetcher, and tapping a
 * cached image opens it full screen.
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

class ImageGridFrag extends Fragment implements AdapterView.OnItemClickListener {
	private final static String IMAGE_CACHE_DIR = "thumbs";
	private ImageAdapter mAdapter;
	private ImageFetcher mImageFetcher;
	/**
	 * Serves as the column count, the number of spacer cells and the divisor in the grid height
	 * math.
	 */
	private int mNumColumns = 3;
	private Bitmap mCarThumbnail;
	/**
	 * Filled by the ImageAdapter constructor.
	 */
	private Object[] imageThumbUrls;

	public ImageGridFrag() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mAdapter = new ImageAdapter(getActivity());
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
		// Gives the in-memory bitmap cache 33 percent of the size setMemCacheSizePercent uses as
		// its base.
		cacheParams.setMemCacheSizePercent(getActivity(), 0.33f);
		mCarThumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.no_car_image);
		// Low, medium and high densities have their own sizes; any other density (e.g. extra-high)
		// gets the largest, the cell size ScreenHelper gives it.
		switch (ScreenHelper.ScreenDensity(getActivity())) {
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
		mImageFetcher.setLoadingImage(mCarThumbnail);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.inv_detail_more_fragment, container, false);
		TextView mileage = (TextView) view.findViewById(R.id.inv_mileage);
		TextView trim = (TextView) view.findViewById(R.id.inv_trim);
		TextView msrp = (TextView) view.findViewById(R.id.inv_msrp);
		TextView invPrice = (TextView) view.findViewById(R.id.inv_price);
		TextView intPrice = (TextView) view.findViewById(R.id.inv_int_price);
		String val;
		if (mileage != null) {
			try {
				// Groups digits, so "45000" shows as "45,000"; a missing or non-numeric value
				// shows "0".
				val = String.format("%,d", Long.parseLong(InvDetailView.inv.fields.get("miles_c").value));
			} catch (Exception e) {
				val = "0";
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}
			mileage.setText(val);
		}
		if (trim != null) {
			trim.setText(InvDetailView.inv.fields.get("trim_c").value);
		}
		if (msrp != null) {
			try {
				// "21999.5" is shown as "$ 21,999.50"; a parse failure falls back to "$ 0.00".
				val = String.format("$ %,.2f", Double.parseDouble(InvDetailView.inv.fields.get("msrp_c").value));
			} catch (Exception e) {
				val = "$ 0.00";
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}
			msrp.setText(val);
		}
		if (invPrice != null) {
			try {
				val = String.format("$ %,.2f", Double.parseDouble(InvDetailView.inv.fields.get("invoiceprice_c")
						.value));
			} catch (Exception e) {
				val = "$ 0.00";
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}
			invPrice.setText(val);
		}
		if (intPrice != null) {
			try {
				val = String.format("$ %,.2f", Double.parseDouble(InvDetailView.inv.fields.get("internet_price_c")
						.value));
			} catch (Exception e) {
				val = "$ 0.00";
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}
			intPrice.setText(val);
		}

		RelativeLayout relatedOppLayout = (RelativeLayout) view.findViewById(R.id.related_opp_layout);
		relatedOppLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), InvDetailViewRelatedOpp.class);
				// CLEAR_TOP brings an existing instance of that activity to the front instead of
				// stacking another copy.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		final GridView gridView = (GridView) view.findViewById(R.id.images_grid_view);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
		// Each grid row is sized to the placeholder bitmap height plus 9 pixels.
		int rowHeight = mCarThumbnail.getHeight() + 9;
		// Rows are the URL count divided by the column count, rounded up: 7 URLs in 3 columns give
		// 3 rows, times rowHeight.
		params.height = ((imageThumbUrls.length % mNumColumns == 0) ? imageThumbUrls.length / mNumColumns
				: (imageThumbUrls.length / mNumColumns) + 1)
				* rowHeight;
		gridView.setLayoutParams(params);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Image loading is paused during a fling and resumed once scrolling slows or
				// stops.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mImageFetcher.setPauseWork(true);
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mImageFetcher.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending fetches may stop early, and cached data is flushed while the fragment is not
		// visible.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	private class ImageAdapter extends BaseAdapter {
		private final Context mContext;
		/**
		 * Stays 0 in this code, so any image view whose height is not 0 gets the shared layout
		 * params again in getView.
		 */
		private int mItemHeight = 0;
		private AbsListView.LayoutParams mImageViewLayoutParams;

		public ImageAdapter(Context context) {
			mContext = context;
			int cellSize=ScreenHelper.getInventoryGridCellParam(getActivity());
			// Cells are 10 pixels wider than they are tall.
			mImageViewLayoutParams = new AbsListView.LayoutParams(cellSize+10, cellSize);
			// After trimming, an empty picture field splits into one empty entry, so the array is
			// never empty.
			imageThumbUrls = InvDetailView.inv.fields.get("rolus_picture").value.trim().split(",");
		}

		@Override
		public int getCount() {
			// Adds one spacer row of mNumColumns cells ahead of the images.
			return imageThumbUrls.length + mNumColumns;
		}

		@Override
		public Object getItem(int position) {
			// Position 5 with 3 columns maps to image index 2; spacer positions return null.
			return (position < mNumColumns) ? null : imageThumbUrls[position - mNumColumns];
		}

		@Override
		public long getItemId(int position) {
			return (position < mNumColumns) ? 0 : (position - mNumColumns);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Spacers and images use separate view types, so a blank View is never recycled where
			// an ImageView is expected.
			return (position < mNumColumns) ? 1 : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// The first row holds empty placeholder cells
			if (position < mNumColumns) {
				if (convertView == null) {
					convertView = new View(mContext);
				}
				return convertView;
			}
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(mImageViewLayoutParams);
			} else {
				imageView = (ImageView) convertView;
			}
			if (imageView.getLayoutParams().height != mItemHeight) {
				imageView.setLayoutParams(mImageViewLayoutParams);
			}
			// Skips loading when the only entry is the empty string left by an empty picture
			// field.
			if (imageThumbUrls.length > 0 && !imageThumbUrls[0].toString().equalsIgnoreCase("")) {
				mImageFetcher.loadImage(imageThumbUrls[position - mNumColumns], imageView, null);
			}
			return imageView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The spacer row above the images opens nothing.
		if (position < mNumColumns) {
			return;
		}
		Bitmap bitmap = null;
		// Only the memory cache is consulted, so an image that is not held in memory opens
		// nothing.
		if (mImageFetcher.mImageCache != null) {
			bitmap = mImageFetcher.mImageCache.getBitmapFromMemCache(String.valueOf(imageThumbUrls[position
					- mNumColumns]));
		}
		if (bitmap != null) {
			Intent i = new Intent(getActivity(), InvFullImage.class);
			// The bitmap itself travels in the intent as a Parcelable extra.
			i.putExtra("BitmapImage", bitmap);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}
}
