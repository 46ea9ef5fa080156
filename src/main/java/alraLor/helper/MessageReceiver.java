/*
 * Relays lead-click messages to the hosting activity group through broadcasts. Each static send
 * method builds an intent with where, module and count extras, also stores it in a static field of
 * the matching activity class, then broadcasts it. onReceive then sends each action to its own
 * ClickHelper method.
 */
package alraLor.helper;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import alraLor.activities.MyDayNewLeads;
import alraLor.activities.NewMyDayNewLeads;

public class MessageReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The context must be an ActivityGroup, since both branches cast it; an action matching
		// neither string is ignored.
		if (intent.getAction().equals("com.alraLor.MESSAGE_TO_CHILD")) {
			ClickHelper.setNotRespondedLeadsClick((ActivityGroup)context, intent);			
		}

		if (intent.getAction().equals("com.alraLor.MESSAGE_TO_CHILD_NEW")) {
			ClickHelper.setNotRespondedLeadsClickNew((ActivityGroup)context, intent);			
		}

	}
	
	public static void sendMessageToChild(Activity act, String where, String module, String count) {
		
		Intent intent = new Intent();
		intent.setAction("com.alraLor.MESSAGE_TO_CHILD");
		intent.putExtra("where", where);
		intent.putExtra("module", module);
		intent.putExtra("count", count);
		// The same intent is kept in MyDayNewLeads.intent as well as being broadcast.
		MyDayNewLeads.intent = intent;
		act.sendBroadcast(intent);
	}

	public static void sendMessageToChildNew(Activity act, String where, String module, String count) {
		
		Intent intent = new Intent();
		intent.setAction("com.alraLor.MESSAGE_TO_CHILD_NEW");
		intent.putExtra("where", where);
		intent.putExtra("module", module);
		intent.putExtra("count", count);
		NewMyDayNewLeads.intent = intent;
		act.sendBroadcast(intent);
	}

}
