/*
 * Shows a summary screen of opportunity counts: total, delivered, new, internet, walk-ins and
 * phone-ups, plus gross profit and MTD. onCreate takes one of three paths, chosen by static flags
 * that other code sets before this activity is created. On the normal path it inflates the layout,
 * shows a progress dialog and runs loadData on a background thread. loadData queries each count,
 * makes the non-zero rows clickable, collects any failures into errorText, and then posts one
 * runnable that fills the views on the handler's thread. onResume and onPause register and
 * unregister a message receiver for the lifetime of the visible screen.
 */
package alraLor.activities;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.ConnectionHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.MessageReceiver;
import alraLor.helper.MydayHelper;
import alraLor.helper.QueryHelper;

public class NewMyDayNewLeads extends ActivityGroup {
	private TextView grossProfitVal;
	private TextView mtdVal;
	private TextView totalVal;
	private TextView deliveredVal;
	private TextView newLeadsVal;
	private TextView internetVal;
	private TextView walkInsVal;
	private TextView phoneUpsVal;

	private MessageReceiver messageReceiver;

	private RelativeLayout totalLayout;
	private RelativeLayout delivered_layout;
	private RelativeLayout new_leads_layout;
	private RelativeLayout internet_layout;
	private RelativeLayout walk_ins_layout;
	private RelativeLayout phone_ups_layout;
	private ProgressDialog dialog;
	/**
	 * Created when the activity is constructed, so it is bound to that thread's looper; loadData
	 * posts through it so that views are only touched there, never from the worker thread.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Written by the worker thread in loadData and read later by the runnable it posts; a count
	 * whose query fails is set to "0".
	 */
	private String grossProfit;
	private String mdt;
	private String totalCount;
	private String deliverdCount;
	private String newCount;
	private String internetCount;
	private String walkInCount;
	private String phoneUpCount;

	/**
	 * Each flag is read and reset by the next onCreate, so setting one affects only the next
	 * creation of this screen; neither flagged path sets a layout or creates the dialog.
	 */
	public static boolean doNotLoad = false;
	public static boolean loadNotResponded = false;
	/**
	 * Handed to ClickHelper only on the loadNotResponded path.
	 */
	public static Intent intent;
	
	/**
	 * Gains one line per failed count query; if it is still empty after loadData, no error alert
	 * is shown.
	 */
	private String errorText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(doNotLoad == true) {
			doNotLoad = false;
		} else if(loadNotResponded == true) {
			// The flag is cleared after the hand-off, so the following creation loads normally.
			ClickHelper.setNotRespondedLeadsClickNew(this, intent);
			loadNotResponded = false;
		} else {
			setContentView(R.layout.myday_newleads);

			this.grossProfitVal = (TextView) findViewById(R.id.gross_profit_val);
			this.mtdVal = (TextView) findViewById(R.id.mtd_val);
			this.totalVal = (TextView) findViewById(R.id.total_val);
			this.deliveredVal = (TextView) findViewById(R.id.delivered_val);
			this.newLeadsVal = (TextView) findViewById(R.id.new_leads_val);
			this.internetVal = (TextView) findViewById(R.id.internet_val);
			this.walkInsVal = (TextView) findViewById(R.id.walk_ins_val);
			this.phoneUpsVal = (TextView) findViewById(R.id.phone_ups_val);

			this.delivered_layout = (RelativeLayout) findViewById(R.id.delivered_layout);
			this.new_leads_layout = (RelativeLayout) findViewById(R.id.new_leads_layout);
			this.internet_layout = (RelativeLayout) findViewById(R.id.internet_layout);
			this.walk_ins_layout = (RelativeLayout) findViewById(R.id.walk_ins_layout);
			this.totalLayout = (RelativeLayout) findViewById(R.id.total_layout);
			this.phone_ups_layout = (RelativeLayout) findViewById(R.id.phone_ups_layout);
			
			// Loading Data
			dialog = ProgressDialog.show(this, null, "Please Wait...");
			// With no connection, onCreate dismisses the dialog just shown, says so and returns.
			if (!ConnectionHelper.isConnectionAvailable(getApplicationContext())) {
				dialog.dismiss();
				AlertHelper.showAlert(this, "No Connectivity Found", null, false);
				return;
			}
	
			// The count queries run off the thread that created the activity, while the progress
			// dialog stays up.
			new Thread(new Runnable() {
				public void run() {
					loadData();
				}
			}).start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// No dialog exists when an early branch of onCreate ran.
		if(dialog != null)
			dialog.dismiss();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}

	/**
	 * Runs on the worker thread. Each of the six counts has its own try block, so one failure does
	 * not stop the others. For example, if the delivered query throws, deliverdCount becomes "0",
	 * the other five still load, and the alert lists the "Delivered Opp Count Error" line.
	 */
	public void loadData() {

		grossProfit = getGrossProfit();
		mdt = getMTD();
		try {
			totalCount = QueryHelper.getCountForMyDay("total");
			// A row gets a click handler only when its count string is not exactly "0". The
			// message captures MydayHelper.currCount as it stands at this moment.
			if(!totalCount.equalsIgnoreCase("0"))
				ClickHelper.setNewMyDayClick(this, this.totalLayout, "total", "Opportunities", "Showing " + MydayHelper.currCount + " of " + totalCount + " Records of type Total New Leads");
		} catch (Exception ex) {
			totalCount = "0";
			this.errorText += "Total Opp Count Error --> " + ex.getClass().getCanonicalName() + ": " + ex.getMessage() + "\n";
		}
		
		try {
			deliverdCount = QueryHelper.getCountForMyDay("delivered");
			if(!deliverdCount.equalsIgnoreCase("0"))
				ClickHelper.setNewMyDayClick(this, this.delivered_layout, "delivered", "Opportunities", "Showing " + MydayHelper.currCount + " of " + deliverdCount + " Records of type Delivered");
		} catch (Exception ex) {
			deliverdCount = "0";
			this.errorText += "Delivered Opp Count Error --> " + ex.getClass().getCanonicalName() + ": " + ex.getMessage() + "\n";
		}

		try {
			newCount = QueryHelper.getCountForMyDay("new_leads");
			if(!newCount.equalsIgnoreCase("0"))
				ClickHelper.setNewMyDayClick(this, this.new_leads_layout, "new_leads", "Opportunities", "Showing " + MydayHelper.currCount + " of " + newCount + " Records of type New Leads");
		} catch (Exception ex) {
			newCount = "0";
			this.errorText += "New Opp Count Error --> " + ex.getClass().getCanonicalName() + ": " + ex.getMessage() + "\n";
		}
	
		try {
			internetCount = QueryHelper.getCountForMyDay("internet_leads");
			if(!internetCount.equalsIgnoreCase("0"))
				ClickHelper.setNewMyDayClick(this, this.internet_layout, "internet_leads", "Opportunities", "Showing " + MydayHelper.currCount + " of " + internetCount + " Records of type Total Internet");
		} catch (Exception ex) {
			internetCount = "0";
			this.errorText += "Internet Opp Count Error --> " + ex.getClass().getCanonicalName() + ": " + ex.getMessage() + "\n";
		}

		try {
			walkInCount = QueryHelper.getCountForMyDay("walk_ins");
			if(!walkInCount.equalsIgnoreCase("0"))
				ClickHelper.setNewMyDayClick(this, this.walk_ins_layout, "walk_ins", "Opportunities", "Showing " + MydayHelper.currCount + " of " + walkInCount + " Records of type Walk-In");
		} catch (Exception ex) {
			walkInCount = "0";
			this.errorText += "Wlak-in Opp Count Error --> " + ex.getClass().getCanonicalName() + ": " + ex.getMessage() + "\n";
		}

		try {
			phoneUpCount = QueryHelper.getCountForMyDay("phone_up");
			if(!phoneUpCount.equalsIgnoreCase("0"))
				ClickHelper.setNewMyDayClick(this, this.phone_ups_layout, "phone_up", "Opportunities", "Showing " + MydayHelper.currCount + " of " + phoneUpCount + " Records of type Phone Up");
		} catch (Exception ex) {
			phoneUpCount = "0";
			this.errorText += "Phone-up Opp Count Error --> " + ex.getClass().getCanonicalName() + ": " + ex.getMessage() + "\n";
		}
		
		// All view updates and the dismissal of the dialog happen inside this posted runnable,
		// after all six queries have finished.
		handler.post(new Runnable() {
			public void run() {
				// A screen destroyed meanwhile (onDestroy closed the dialog) shows nothing.
				if(!dialog.isShowing())
					return;
				grossProfitVal.setText(grossProfit);
				mtdVal.setText(mdt);
				totalVal.setText(totalCount);
				deliveredVal.setText(deliverdCount);
				newLeadsVal.setText(newCount);
				internetVal.setText(internetCount);
				walkInsVal.setText(walkInCount);
				phoneUpsVal.setText(phoneUpCount);
				dialog.dismiss();
				// The error alert follows the dismissal, so it only appears once the values are
				// already on screen.
				if(!errorText.equalsIgnoreCase(""))
					AlertHelper.showAlert(NewMyDayNewLeads.this, "Error!", errorText, true);
			}
		});
		
	}
	
	private String getMTD() {
		// Placeholder: always zero
		return "0";
	}
	
	private String getGrossProfit() {
		// Placeholder: always zero
		return "0";
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// This pairs with the registration in onResume; each resume creates a fresh receiver, so
		// this one unregisters the most recent one.
		unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Listen for messages broadcast to this child activity
		messageReceiver = new MessageReceiver();
		// Only broadcasts with this exact action string reach the receiver.
		IntentFilter intentFilter = new IntentFilter(
				"com.alraLor.MESSAGE_TO_CHILD_NEW");
		registerReceiver(messageReceiver, intentFilter);
	}
}
