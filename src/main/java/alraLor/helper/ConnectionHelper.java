package alraLor.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import alraLor.bean.UserPreferences;

/**
 * 
 * Provides a utility to figuring out if a particular Connection is available or not
 */
public class ConnectionHelper {

	/**
	 * Checks if a live connection is available to the server
	 * @param context
	 * @return
	 */
	public static boolean isConnectionAvailable( Context context )
	{
		// Preferences are loaded lazily on first use, because liveData is read from them.
		if(!UserPreferences.loaded)
		{
			UserPreferences.loadPrefernces(context);
		}

		boolean conectionAvail = true;

		// Check for Data Offline
		if( UserPreferences.liveData )
		{
			ConnectivityManager cm =  (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
			NetworkInfo netInfo = cm.getActiveNetworkInfo();

			// getActiveNetworkInfo returns null when there is no active network.
			if (netInfo == null || !netInfo.isConnected() )
			{
				conectionAvail = false;
			}
		}

		return conectionAvail;
	}

	/**
	 * Checks to see if the device is online or not
	 * 
	 * Use this method when we don't want to check the offline data setting
	 * @param context
	 * @return
	 */
	public static boolean isOnline ( Context context )
	{
		ConnectivityManager cm =  (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}
}
