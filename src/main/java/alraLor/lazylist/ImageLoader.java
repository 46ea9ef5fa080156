package alraLor.lazylist;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import alraLor.activities.InvDetailViewDetails;
import alraLor.activities.R;
import alraLor.bean.Inventory;
import alraLor.helper.ImageDownloader;

/**
 * Loads the inventory thumbnails of the list rows on worker threads. Each picture is kept in
 * memory and in the file AlraLor/LazyList/<inventory id> on the sd card (which the inventory detail
 * screen shows later), and is downloaded only when neither has it. A row view that has been
 * recycled for another record in the meantime does not get the old picture.
 */
public class ImageLoader {

	// thumbnails are decoded at about this size (pixels)
	private static final int THUMBNAIL_SIZE = 100;

	private Activity activity;
	private File cacheDir;
	private LruCache<String, Bitmap> memoryCache;
	// the inventory id each view is waiting for
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executor = Executors.newFixedThreadPool(5, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});

	public ImageLoader(Context context, Activity activity) {
		this.activity = activity;
		cacheDir = new File(Environment.getExternalStorageDirectory(), "AlraLor" + File.separator + "LazyList");
		// an eighth of the memory the system gives the application
		int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		memoryCache = new LruCache<String, Bitmap>(memoryClass * 1024 * 1024 / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * Shows the picture at url in imageView. urlAndId is { url, inventory id } as given by
	 * Inventory.getUrlOfimage(); a record without pictures (url null) shows no_car_image.
	 */
	public void DisplayImage(String url, ImageView imageView, Inventory bean, String[] urlAndId) {
		if (url == null) {
			imageViews.remove(imageView);
			imageView.setImageResource(R.drawable.no_car_image);
			return;
		}
		String id = urlAndId[1];
		Bitmap bitmap = memoryCache.get(id);
		if (bitmap != null) {
			imageViews.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageViews.put(imageView, id);
		imageView.setImageResource(R.drawable.no_car_image);
		executor.execute(new PhotoLoader(url, id, imageView));
	}

	private class PhotoLoader implements Runnable {
		private final String url;
		private final String id;
		private final ImageView imageView;

		PhotoLoader(String url, String id, ImageView imageView) {
			this.url = url;
			this.id = id;
			this.imageView = imageView;
		}

		public void run() {
			if (!id.equals(imageViews.get(imageView)))
				return;
			final Bitmap bitmap = getBitmap(url, new File(cacheDir, id));
			if (bitmap == null)
				return;
			memoryCache.put(id, bitmap);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (id.equals(imageViews.get(imageView))) {
						imageViews.remove(imageView);
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	/**
	 * The cached file, downloaded into the cache first when it is not there. Null when the
	 * download fails or the file is not a picture.
	 */
	private Bitmap getBitmap(String url, File file) {
		if (!file.exists())
			ImageDownloader.downloadFile(url, file);
		return InvDetailViewDetails.decodeSampledBitmapFromResource(activity.getResources(), 0, THUMBNAIL_SIZE, THUMBNAIL_SIZE, file.getPath());
	}
}
