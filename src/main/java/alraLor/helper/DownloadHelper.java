package alraLor.helper;

import alraLor.bean.UserPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the zip of sync files made by the server and unpacks it into the sync files folder.
 */
public class DownloadHelper {

	/**
	 * Fetches the zip and writes each file in it to UserPreferences.SYNC_FILES_PATH under its own
	 * name (folders inside the zip are not kept).
	 * @param downloadUrl url of the zip given by the server
	 * @throws Exception if the server does not answer 200 or the files can not be written
	 */
	public void downloadZippedFile(String downloadUrl) throws Exception {
		URL url = new URL(downloadUrl);
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setRequestMethod("GET");
		httpConn.connect();
		if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception(httpConn.getResponseCode() + " (HTTP NOT OK)");

		File dir = new File(UserPreferences.SYNC_FILES_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		ZipInputStream isz = new ZipInputStream(new BufferedInputStream(httpConn.getInputStream()));
		byte[] buffer = new byte[1024];
		int bufferlength = 0;
		ZipEntry entry = null;
		try {
			while ((entry = isz.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				FileOutputStream writeFile = new FileOutputStream(new File(dir, new File(entry.getName()).getName()));
				try {
					while ((bufferlength = isz.read(buffer)) != -1) {
						writeFile.write(buffer, 0, bufferlength);
					}
					writeFile.flush();
				} finally {
					writeFile.close();
				}
			}
		} finally {
			isz.close();
			httpConn.disconnect();
		}
	}
}
