package alraLor.efficientBitmaps;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

import alraLor.helper.AlertHelper;

/**
 * Two-level cache of decoded bitmaps: a memory cache bounded in bytes, and a folder on the sd card
 * (AlraLor/<unique name>/) with one JPEG file per key, trimmed back to its size limit by flush().
 * The cache object is kept in a retained fragment, so a screen that is created again (e.g. on
 * rotation) finds the bitmaps it had already loaded.
 */
public class ImageCache {

	private static final String TAG = "ImageCache";

	private LruCache<String, Bitmap> memoryCache;
	private ImageCacheParams params;
	// set by close(): the screen that used the cache is gone, so the disk is left alone
	private volatile boolean diskClosed = false;

	/**
	 * Sizes and folder of an ImageCache.
	 */
	public static class ImageCacheParams {
		public File diskCacheDir;
		public int memCacheSize = 5 * 1024 * 1024;
		public long diskCacheSize = 10 * 1024 * 1024;

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(Environment.getExternalStorageDirectory(), "AlraLor" + File.separator + uniqueName);
		}

		/**
		 * Sets the memory cache to the given part (e.g. 0.33f) of the memory the system gives this
		 * application.
		 */
		public void setMemCacheSizePercent(Context context, float percent) {
			int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			memCacheSize = Math.round(percent * memoryClass * 1024 * 1024);
		}
	}

	public ImageCache(ImageCacheParams params) {
		this.params = params;
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * Returns the cache kept by the activity behind fragmentManager, making it the first time.
	 */
	public static ImageCache findOrCreateCache(FragmentManager fragmentManager, ImageCacheParams params) {
		RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new RetainFragment();
			fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
		}
		if (fragment.cache == null)
			fragment.cache = new ImageCache(params);
		fragment.cache.diskClosed = false;
		return fragment.cache;
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null)
			return;
		memoryCache.put(key, bitmap);

		if (diskClosed)
			return;
		File file = diskFile(key);
		if (file.exists())
			return;
		try {
			params.diskCacheDir.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	/**
	 * Reads the bitmap from the sd card (on a worker thread), or null when it is not there.
	 */
	public Bitmap getBitmapFromDiskCache(String key) {
		if (diskClosed)
			return null;
		File file = diskFile(key);
		if (!file.exists())
			return null;
		// a read refreshes the file's age, so flush() removes the least recently used files first
		file.setLastModified(System.currentTimeMillis());
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * Brings the disk cache back to its size limit, deleting the least recently used files.
	 */
	public void flush() {
		File[] files = params.diskCacheDir.listFiles();
		if (files == null)
			return;
		long size = 0;
		for (File f : files)
			size += f.length();
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return a.lastModified() < b.lastModified() ? -1 : a.lastModified() > b.lastModified() ? 1 : 0;
			}
		});
		for (int i = 0; i < files.length && size > params.diskCacheSize; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}

	/**
	 * Flushes the disk cache and stops using it until the cache is attached to a screen again;
	 * the memory cache stays with the retained fragment.
	 */
	public void close() {
		diskClosed = true;
		flush();
	}

	// one file per key, named by the MD5 of the key (keys are urls)
	private File diskFile(String key) {
		String name;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			name = new BigInteger(1, md5.digest(key.getBytes("UTF-8"))).toString(16);
		} catch (Exception e) {
			name = String.valueOf(key.hashCode());
		}
		return new File(params.diskCacheDir, name);
	}

	/**
	 * Fragment without a view that the system keeps across configuration changes, holding the cache.
	 */
	public static class RetainFragment extends Fragment {
		ImageCache cache;

		public RetainFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
