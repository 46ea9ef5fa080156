package alraLor.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images and files over HTTP, keeping images in a cache folder on the sd card.
 * Cache folders are relative to the sd card root and end with a separator, e.g. "AlraLor/Opportunity/".
 */
public class ImageDownloader {

	/**
	 * Returns the image from the sd card cache, downloading it into the cache first when it is not there.
	 * @param activity calling screen
	 * @param url image url
	 * @param dir cache folder
	 * @param fileName name of the cached file
	 * @return the image, or null if the file is not an image
	 * @throws Exception if the download fails
	 */
	public static Bitmap download(Activity activity, String url, String dir, String fileName) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), dir + fileName);
		if (!file.exists()) {
			saveUrl(url, file);
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * Writes the image as a JPEG into the sd card cache.
	 */
	public static void writeToCache(Bitmap bitmap, String dir, String fileName) throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(new File(folder, fileName));
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * Saves the body of the url into the file. Failures are only logged.
	 */
	public static void downloadFile(String url, File target) {
		try {
			saveUrl(url, target);
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
	}

	private static void saveUrl(String downloadUrl, File target) throws Exception {
		HttpURLConnection httpConn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		httpConn.setRequestMethod("GET");
		httpConn.connect();
		if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception(httpConn.getResponseCode() + " (HTTP NOT OK)");

		File folder = target.getParentFile();
		if (folder != null && !folder.exists()) {
			folder.mkdirs();
		}
		// written under another name first, so a broken or unfinished download never looks complete
		File part = new File(target.getPath() + ".part");
		InputStream is = new BufferedInputStream(httpConn.getInputStream());
		FileOutputStream writeFile = new FileOutputStream(part);
		byte[] buffer = new byte[1024];
		int bufferlength = 0;
		try {
			while ((bufferlength = is.read(buffer)) != -1) {
				writeFile.write(buffer, 0, bufferlength);
			}
			writeFile.flush();
		} catch (IOException e) {
			writeFile.close();
			part.delete();
			throw e;
		} finally {
			writeFile.close();
			is.close();
			httpConn.disconnect();
		}
		part.renameTo(target);
	}
}
