package alraLor.helper;

import android.os.Environment;

import java.io.File;

/**
 * Files and folders on the sd card. Folder names are relative to the sd card root,
 * e.g. "/AlraLor/SyncFiles/".
 */
public class SDCardHelper {

	/**
	 * Deletes the folder and everything in it.
	 */
	public static void deleteDirectoryRecursive(String dir) {
		deleteRecursive(new File(Environment.getExternalStorageDirectory() + dir));
	}

	private static void deleteRecursive(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * @return the file, or null if it does not exist
	 */
	public static File readFileFromCache(String dir, String fileName) {
		File file = new File(Environment.getExternalStorageDirectory() + dir, fileName);
		return file.exists() ? file : null;
	}

	/**
	 * Deletes the file if it exists.
	 */
	public static void deleteFromCache(String dir, String fileName) {
		File file = new File(Environment.getExternalStorageDirectory() + dir, fileName);
		if (file.exists()) {
			file.delete();
		}
	}
}
