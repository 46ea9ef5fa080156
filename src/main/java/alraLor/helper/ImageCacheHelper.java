package alraLor.helper;

import java.io.File;

/**
 * Cached image files on the sd card.
 */
public class ImageCacheHelper {

	/**
	 * Deletes a file from the sd card.
	 * @param dir folder relative to the sd card root, with a trailing separator, e.g. "DCIM/Camera/"
	 * @param fileName name of the file
	 */
	public static void deleteFileFromCache(String dir, String fileName) {
		// SDCardHelper's folders start with a separator
		SDCardHelper.deleteFromCache(File.separator + dir, fileName);
	}
}
