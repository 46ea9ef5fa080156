package alraLor.helper;

import android.app.Activity;
import android.content.Intent;

/*
 * ActivityComHelper is to send information from extends activity to main activity using broadcast
 */

public class ActivityComHelper {

	//method to call broadcast intent
		public static void sendMessageToParent(Activity act,String date,String status){
			Intent submit = new Intent();
			submit.setAction("com.alraLor.MESSAGE_TO_PARENT");
			submit.putExtra("date",date);
			submit.putExtra("status",status);
			// Receivers must register for this exact action string and read the "date" and
			// "status" extras.
			act.sendBroadcast(submit);
		}
}
