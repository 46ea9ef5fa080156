/*
 * Fetches PDF forms from the server and opens them on the device. getPdfPath asks the SOAP service
 * where a form's PDF lives, logging in first when no session exists. formViewOptions downloads a
 * file into AlraLor/tmp on external storage and hands it to openPdfForm. openPdfForm launches
 * Adobe Reader. When Adobe Reader is absent, it shows a dialog that offers the Google Docs viewer
 * or a market install, through openPdfInGoogleDocs and installAdobeReader.
 */
package alraLor.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import alraLor.bean.UserPreferences;
import alraLor.soap.SOAPClient;

import java.io.File;
import java.io.IOException;

public class FormHelper {
	/**
	 * @param oppId
	 * @param formId
	 * @param packet
	 * @return path of PDF
	 */
	public static String getPdfPath(String oppId, String formId, String packet) {
		SOAPClient soapClient = new SOAPClient(UserPreferences.url);
		
		// The session id is static on SOAPClient, so one login serves later calls; login runs only
		// when none is held yet.
		if (SOAPClient.getSess_id()==null) soapClient.login(UserPreferences.userName, UserPreferences.password);
		
		return soapClient.getPdfPath(oppId, formId, packet);
    }
	/**
	 * @param activity
	 * @param fileName
	 * @param URL
	 * @param handler
	 */
	public static void openPdfForm(final Activity activity, String fileName, String URL, Handler handler) {
	        // Expects the file in the AlraLor folder on external storage. formViewOptions
	        // saves under AlraLor/tmp, so fileName must carry the "tmp/" prefix for both
	        // paths to match.
	        File file = new File(Environment.getExternalStorageDirectory()+"/AlraLor/"+fileName);
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	         // Pinning the package means other PDF viewers are not chosen; without Adobe Reader,
	         // startActivity throws ActivityNotFoundException.
	         intent.setPackage("com.adobe.reader");
	        
	        Uri uri = Uri.fromFile(file);
	        intent.setDataAndType(uri, "application/pdf");
	        try {
	        	activity.startActivity(intent);
	        } catch (ActivityNotFoundException e) {
		        	// The dialog is posted through the handler so it runs on the handler's thread
		        	// rather than the caller's.
		        	handler.post(new Runnable() {
						@Override
						public void run() {
							AlertHelper.pdfViewerOption(activity, "Adobe Reader Not Found", "Adobe Reader is not installed on the device. Go to market to install Adobe Reader OR view document through Google Doc.", URL);
						}
		        	});
	        }
	}
	/**
	 * @param act
	 * @param URL
	 */
	public static void openPdfInGoogleDocs(Activity act, String URL) {
		String googleDocsUrl = "http://docs.google.com/viewer?url=";
		
		Intent i = new Intent(Intent.ACTION_VIEW);  
        i.setDataAndType(Uri.parse(googleDocsUrl + URL), "text/html");  
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        act.startActivity(i);
	}
	/**
	 * @param act
	 */
	public static void installAdobeReader(Activity act) {
		Uri uri = Uri.parse("market://details?id=com.adobe.reader");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Request code 2 identifies this launch when the activity receives its result.
		act.startActivityForResult(intent, 2);
	}
	/**
	 * @param activity
	 * @param fileName
	 * @param handler
	 */
	public static void formViewOptions(Activity activity, String fileName, Handler handler) {
		// Stripping "/soap.php" turns the SOAP endpoint into the site root, so ".../crm/soap.php"
		// with "tmp/a.pdf" gives ".../crm/tmp/a.pdf".
		String URL = UserPreferences.url.replaceAll("/soap.php", "")+"/"+fileName;
		
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root+"/AlraLor/tmp");
		myDir.mkdir();
		
		// The "tmp/" prefix is dropped because myDir already ends in tmp.
		File f = new File(myDir, fileName.replace("tmp/", ""));
		if (!isInsideDir(myDir, f)) {
			AlertHelper.logError("FormHelper", "Invalid file name: " + fileName);
			return;
		}
		try {
			f.createNewFile();
		} catch (IOException e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		
		ImageDownloader.downloadFile(URL, f);
        
		openPdfForm(activity, fileName, URL, handler);
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			// The trailing separator keeps a sibling such as "tmp2" from passing the prefix check;
			// an IOException counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
