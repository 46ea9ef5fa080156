package alraLor.efficientBitmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import alraLor.activities.InvDetailViewDetails;
import alraLor.helper.AlertHelper;

/**
 * Loads pictures from their urls into ImageViews on worker threads, scaled down to about the
 * requested size, through an ImageCache (memory first, then sd card, then HTTP). While a picture
 * loads the view shows the loading image. A view that has been given another url in the meantime
 * (recycled grid cells) does not get the old picture.
 */
public class ImageFetcher {

	public ImageCache mImageCache;

	private int imageWidth;
	private int imageHeight;
	private Bitmap loadingBitmap;

	private volatile boolean exitTasksEarly = false;
	private boolean pauseWork = false;
	private final Object pauseLock = new Object();

	// the url each view is waiting for
	private final Map<ImageView, Object> requests = Collections.synchronizedMap(new WeakHashMap<ImageView, Object>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageFetcher");
			t.setDaemon(true);
			return t;
		}
	});

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	public void setLoadingImage(Bitmap bitmap) {
		loadingBitmap = bitmap;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.findOrCreateCache(fragmentManager, cacheParams);
	}

	/**
	 * Shows the picture at data (a url) in imageView; placeholder replaces the loading image for this
	 * call when it is not null.
	 */
	public void loadImage(Object data, ImageView imageView, Bitmap placeholder) {
		if (data == null)
			return;
		Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(String.valueOf(data));
		if (bitmap != null) {
			requests.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		requests.put(imageView, data);
		imageView.setImageBitmap(placeholder != null ? placeholder : loadingBitmap);
		executor.execute(new LoadTask(data, imageView));
	}

	/**
	 * While true (the grid is flung) the workers wait before loading.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (pauseLock) {
			this.pauseWork = pauseWork;
			if (!pauseWork)
				pauseLock.notifyAll();
		}
	}

	/**
	 * While true (the screen is paused) loads end without fetching or showing anything.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
		if (exitTasksEarly)
			setPauseWork(false);
	}

	public void flushCache() {
		if (mImageCache != null)
			executor.execute(new Runnable() {
				public void run() {
					mImageCache.flush();
				}
			});
	}

	/**
	 * Stops the workers and closes the disk cache; called when the screen is destroyed.
	 */
	public void closeCache() {
		executor.shutdownNow();
		if (mImageCache != null)
			mImageCache.close();
	}

	private class LoadTask implements Runnable {
		private final Object data;
		private final ImageView imageView;

		LoadTask(Object data, ImageView imageView) {
			this.data = data;
			this.imageView = imageView;
		}

		public void run() {
			synchronized (pauseLock) {
				while (pauseWork && !exitTasksEarly) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			if (exitTasksEarly || !data.equals(requests.get(imageView)))
				return;

			String key = String.valueOf(data);
			Bitmap bitmap = null;
			if (mImageCache != null) {
				bitmap = mImageCache.getBitmapFromMemCache(key);
				if (bitmap == null)
					bitmap = mImageCache.getBitmapFromDiskCache(key);
			}
			if (bitmap == null && !exitTasksEarly) {
				bitmap = download(key);
				if (bitmap != null && mImageCache != null)
					mImageCache.addBitmapToCache(key, bitmap);
			}

			final Bitmap result = bitmap;
			handler.post(new Runnable() {
				public void run() {
					// only if the view still waits for this picture
					if (result != null && !exitTasksEarly && data.equals(requests.get(imageView))) {
						requests.remove(imageView);
						imageView.setImageBitmap(result);
					}
				}
			});
		}
	}

	/**
	 * Downloads the picture and decodes it reduced by InvDetailViewDetails.calculateInSampleSize
	 * for the requested size. Returns null when the download or decoding fails.
	 */
	private Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception(conn.getResponseCode() + " (HTTP NOT OK) " + url);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
			in.close();
			byte[] image = bytes.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(image, 0, image.length, options);
			int sampleSize = InvDetailViewDetails.calculateInSampleSize(options, imageWidth, imageHeight);
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeByteArray(image, 0, image.length, options);
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
