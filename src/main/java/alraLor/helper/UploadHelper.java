package alraLor.helper;

import alraLor.activities.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Picking an image (camera or gallery) and uploading files to the server.
 */
public class UploadHelper {

	/** Media store uri the camera writes the captured image to; null when the image comes from the gallery */
	public static Uri mCapturedImageURI;

	/**
	 * Shows a dialog to take the image with the camera (result StartActivityForResultHelper.CAPTURE_IMAGE,
	 * the image is at mCapturedImageURI) or to pick it from the gallery (result
	 * StartActivityForResultHelper.SELECT_IMAGE, the image uri is the result's data).
	 * @param activity screen that receives the result
	 */
	public static void uploadOptions(final Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.setTitle("Upload Image");
		dialog.setContentView(R.layout.upload_image_dialog);
		dialog.setCancelable(true);

		dialog.findViewById(R.id.open_camera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// The camera writes into a new media store entry, so the file path can be read back from it
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "IMG_" + System.currentTimeMillis() + ".jpg");
				mCapturedImageURI = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
				activity.startActivityForResult(intent, StartActivityForResultHelper.CAPTURE_IMAGE);
			}
		});

		dialog.findViewById(R.id.open_gallery).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// No camera file to delete after the upload
				mCapturedImageURI = null;
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				activity.startActivityForResult(intent, StartActivityForResultHelper.SELECT_IMAGE);
			}
		});

		dialog.show();
	}

	/**
	 * Posts a file as multipart/form-data.
	 * @param serverURL url to post to
	 * @param params form fields as "name=value&name=value", each sent as a form-data part
	 * @param filePath path of the file to send
	 * @param fileField form field name of the file
	 * @return the body of the server's reply
	 * @throws Exception if the file can not be read or the post fails
	 */
	public static String uploadFileViaPost(String serverURL, String params, String filePath, String fileField) throws Exception {
		String boundary = "----AlraLorBoundary" + System.currentTimeMillis();
		String lineEnd = "\r\n";
		File file = new File(filePath);
		FileInputStream fileInput = new FileInputStream(file);

		HttpURLConnection conn = (HttpURLConnection) new URL(serverURL).openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		try {
			if (params != null && !params.trim().equalsIgnoreCase("")) {
				for (String pair : params.split("&")) {
					int eq = pair.indexOf('=');
					String name = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					out.writeBytes("--" + boundary + lineEnd);
					out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd + lineEnd);
					out.write(value.getBytes("UTF-8"));
					out.writeBytes(lineEnd);
				}
			}
			out.writeBytes("--" + boundary + lineEnd);
			out.writeBytes("Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName() + "\"" + lineEnd);
			out.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);
			byte[] buffer = new byte[1024];
			int bufferlength = 0;
			while ((bufferlength = fileInput.read(buffer)) != -1) {
				out.write(buffer, 0, bufferlength);
			}
			out.writeBytes(lineEnd + "--" + boundary + "--" + lineEnd);
			out.flush();
		} finally {
			fileInput.close();
			out.close();
		}

		InputStream is = conn.getInputStream();
		try {
			return convertStreamToString(is);
		} finally {
			is.close();
			conn.disconnect();
		}
	}

	/**
	 * Reads the whole stream as UTF-8 text. The stream is not closed.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		Reader reader = new InputStreamReader(is, "UTF-8");
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[1024];
		int read = 0;
		while ((read = reader.read(buffer)) != -1) {
			sb.append(buffer, 0, read);
		}
		return sb.toString();
	}
}
