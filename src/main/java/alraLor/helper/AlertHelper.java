package alraLor.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

/**
 * AlertHelper is for Showing alert messages to users.
 * if debug is false, error messages are not shown in a dialog but logged
 * to a file on sd card. Its easy to read the 
 * logged errors when testing but the log doesnot contain all the information like callStack
 */

public class AlertHelper {
	
	/**
	 * While this is false, error alerts are written to the log file instead of being shown.
	 */
	private static boolean debug = false;
	
	/*Function shows alertDialog to user having four parameters Activity, title string, message string and an error boolean. 
	 * it uses local boolean debug to decide whether it should show dialog or write to txt file.*/
	public static void showAlert(Activity act, String title, String msg, boolean error){
		// Alerts that are not errors are always shown as a dialog, whatever the debug setting.
		if(!debug && error){
			logError(title, msg);
		}
		else
		{
		AlertDialog diag = new AlertDialog.Builder(act).create();
		diag.setCancelable(true);
		if(title != null)
			diag.setTitle(title);
		if(msg != null)
			diag.setMessage(msg);
		diag.setInverseBackgroundForced(true);
		diag.setButton("Ok", new DialogInterface.OnClickListener (){
			public void onClick (DialogInterface dialog, int which){
				dialog.dismiss();
				return;
			}
		});
		diag.show();
		}
	}
	
	

	//function for logging error message to a file on sd card
	public static void logError(String title,String msg){
		// Logging swallows every exception, so a missing or read-only sd card drops the message
		// without any notice.
		try{
			File dir = new File(Environment.getExternalStorageDirectory(),"AlraLor");
			if(!dir.exists()){
				dir.mkdirs();
			}
			// The log is opened in append mode, so entries build up across runs and are never
			// trimmed here.
			FileWriter logger = new FileWriter( Environment.getExternalStorageDirectory() + "/AlraLor/auto_accelerator.log", true);
			logger.write((new Date().toGMTString()) + " ===> " + title + ": " + msg + "\n");
			logger.close();
		}catch(Exception ex){
		}
	}
	
	public static void logError(Exception ex){
		try{
			File dir = new File(Environment.getExternalStorageDirectory(),"AlraLor");
			if(!dir.exists()){
				dir.mkdirs();
			}
			FileWriter logger = new FileWriter( Environment.getExternalStorageDirectory() + "/AlraLor/auto_accelerator.log", true);
			// Only the top stack frame is recorded; an exception with an empty stack trace throws
			// here, and that exception is then swallowed.
			logger.write( new Date().toGMTString() +" "+
					   " [ File Name ] ==> " + ex.getStackTrace()[0].getFileName() + "  " +
					   "[ Class Name  ] ==> " + ex.getStackTrace()[0].getClassName() +"  "+ 
					   " [ Method Name] ==>"  + ex.getStackTrace()[0].getMethodName() +" "+
					   "[ Line Number ] ==> " + ex.getStackTrace()[0].getLineNumber() + " "+
					   "[ Exception Class & Message ] ==> " + ex.getClass().getName() +": "+ex.getMessage()+" "+
					   "[ Cause ] ==>" + ex.getCause()+"\n\n" );
			logger.close();
		}catch(Exception ex1){
		}
	}
	
	public static void showAlertDialog(final Activity act,String title,String message){
		AlertDialog dialog = new AlertDialog.Builder(act).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton("Close Dialog", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// "Back To List" returns RESULT_OK with reload=true so the calling activity can refresh,
		// then closes this one.
		dialog.setButton2("Back To List", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
		    	intent.putExtra("reload", true);
		    	act.setResult(Activity.RESULT_OK,intent);
				act.finish();
			}
		});
		dialog.show();
	}
	
public static void pdfViewerOption(final Activity act,String title,String message,final String URL){
		
		AlertDialog dialog = new AlertDialog.Builder(act).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton("Google Docs", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both choices close the dialog; "Adobe Reader" only starts the install and does
				// not open the URL.
				FormHelper.openPdfInGoogleDocs(act, URL);
				dialog.dismiss();
			}
		});
		dialog.setButton2("Adobe Reader", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FormHelper.installAdobeReader(act);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
