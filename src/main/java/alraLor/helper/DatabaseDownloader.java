package alraLor.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.Toast;

import alraLor.bean.UserPreferences;
import alraLor.soap.SOAPClient;

/**
 * 
 * Utility for downloading the database.
 */
public class DatabaseDownloader {

	/**
	 * The dialog is shared statically, so setProgressMessage can reach it. A second download
	 * started during a first one replaces the reference.
	 */
	static ProgressDialog dialog;
	/**
	 * The Handler is bound to the looper of the thread that loads this class, so the class must be
	 * first used on the main thread for posts to reach the UI.
	 */
	static Handler handler = new Handler();

	/**
	 * Downloads the database on the provided activity, reporting progress
	 * in a dialog, then finishes the activity.
	 * @param activity
	 */
	public static void downloadDatabase( final Activity activity )
	{
		dialog = new ProgressDialog(activity);
		dialog.setMessage("Calculating DB Size...");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.show();
		// The maximum stays 0 until the download knows the database size.
		dialog.setMax(0);

		new Thread( new Runnable() {

			String msg = "";
			public void run() {

				if(!UserPreferences.loaded)
				{
					UserPreferences.loadPrefernces(activity.getApplicationContext());
				}
				// The marks of the database in place, put back when the download or its import fails.
				String[] oldMarks = { UserPreferences.lastSync, UserPreferences.inventorylastSync };
				try
				{
					SOAPClient sc = new SOAPClient(UserPreferences.url);
					String[] syncInfo = sc.getDbFile( UserPreferences.userName, UserPreferences.password );
					// syncInfo[0] is passed to downloadDB and syncInfo[1] becomes the sync mark.
					// The sync after the import reads the mark, but it is stored only once the
					// import has run, so a crash mid-import leaves the old mark saved.
					UserPreferences.lastSync = syncInfo[1];
					UserPreferences.inventorylastSync = syncInfo[1];

					// The server time is taken before the import, so changes made on the server
					// during the import fall after the new mark.
					String syncNewVal = DateHelper.getServerGmtTime();
					String syncFailedModules = ImportHelper.downloadDB(syncInfo[0], dialog, activity);
					UserPreferences.save(activity.getApplicationContext());
					msg = "Download Successful";
					if( syncFailedModules != null )
					{
						msg += "\n But, Sync Failed on " + syncFailedModules;
					}
					else
					{
						// The mark moves forward to the pre-import time only when every module
						// succeeded. A partial failure keeps the mark from syncInfo[1].
						UserPreferences.lastSync = syncNewVal;
						UserPreferences.inventorylastSync = syncNewVal;
						UserPreferences.save(activity.getApplicationContext());
					}
				}
				catch( Exception e )
				{
					AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
					UserPreferences.lastSync = oldMarks[0];
					UserPreferences.inventorylastSync = oldMarks[1];
					msg = "Download Failed";
				}

				// The dialog, toast and finish must run on the UI thread. The activity finishes on
				// both success and failure.
				handler.post(new Runnable() {
					
					public void run() {
						dialog.dismiss();
						Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
						activity.finish();
					}
				});
			}
		}).start();

	}

	/**
	 * Posts the progress message to the dialog from the main thread
	 */
	public static void setProgressMessage( final String message )
	{
		// This is a no-op before any download has started. After a download it still posts to the
		// dismissed dialog.
		if( dialog != null )
		{
			handler.post(new Runnable() {
				public void run() {
					dialog.setMessage(message);
				}
			});
		}
	}
}
