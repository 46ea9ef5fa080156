/*
 * Shows four call counts (due today, past due, inbound, outbound) in the same way as the
 * appointments tab. onCreate shows a progress dialog and runs loadData on a worker thread when a
 * connection is available. loadData fetches each count in its own try block, adds a ClickHelper
 * target for non-zero rows, collects errors and posts one UI update. The static doNotLoad flag
 * lets a single creation skip the layout and loading entirely. A MessageReceiver is registered in
 * onResume and removed in onPause.
 */
package alraLor.activities;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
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

public class NewMyDayCalls extends ActivityGroup {

	private RelativeLayout dueTodayLayout;
	private TextView dueTodayVal;
	private RelativeLayout pastDueLayout;
	private TextView pastDueVal;

	private RelativeLayout inboundLayout;
	private TextView inboundVal;
	private RelativeLayout outboundLayout;
	private TextView outboundVal;

	/**
	 * Public and static so other classes can set it; the next onCreate consumes it and resets it
	 * to false.
	 */
	public static boolean doNotLoad = false;

	private String errorText = "";
	private Handler handler = new Handler();
	private ProgressDialog dialog;

	private String dueTodayCount;
	private String pastDueCount;
	private String inboundCount;
	private String outboundCount;
	private MessageReceiver messageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A skipped creation sets no content and leaves every view field and the dialog null,
		// while onResume and onPause still handle the receiver.
		if (doNotLoad) {
			doNotLoad = false;
		} else {
			setContentView(R.layout.myday_calls);
			dueTodayVal = (TextView) findViewById(R.id.due_today_val);
			pastDueVal = (TextView) findViewById(R.id.past_due_val);
			inboundVal = (TextView) findViewById(R.id.inbounds_val);
			outboundVal = (TextView) findViewById(R.id.outbounds_val);

			dueTodayLayout = (RelativeLayout) findViewById(R.id.due_today_layout);
			pastDueLayout = (RelativeLayout) findViewById(R.id.past_due_layout);
			inboundLayout = (RelativeLayout) findViewById(R.id.inbound_layout);
			outboundLayout = (RelativeLayout) findViewById(R.id.outbound_layout);

			dialog = ProgressDialog.show(NewMyDayCalls.this, null,
					"Please Wait...");

			// With no connection loadData is never started, so the dialog is dismissed at once.
			if (ConnectionHelper
					.isConnectionAvailable(getApplicationContext())) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						loadData();
					}
				}).start();
			} else {
				dialog.dismiss();
				AlertHelper.showAlert(this, "No Connectivity Found", null, false);
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// No dialog exists when a skipped onCreate set no content.
		if (dialog != null)
			dialog.dismiss();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
	/**
	 * Runs on the worker thread and must not touch the value views directly; all text is written
	 * in the runnable posted at the end.
	 */
	public void loadData() {

		try {
			dueTodayCount = QueryHelper
					.getCountForMyDay("due_today_calls");
			// The due-today and past-due rows open the "Calls" module, while inbound and outbound
			// open "Call_Tracking".
			if (!dueTodayCount.equalsIgnoreCase("0")) {
				// The message is built now with the current MydayHelper.currCount. With currCount
				// 20 and a count of "5" it reads "Showing 20 of 5 Record(s) of Due Today Calls".
				ClickHelper.setNewMyDayClick(NewMyDayCalls.this, dueTodayLayout,
						"due_today_calls",
						"Calls", "Showing "
								+ MydayHelper.currCount + " of "
								+ dueTodayCount
								+ " Record(s) of Due Today Calls");
			}
		} catch (Exception e) {
			// A failed query shows "0" and adds a line naming the exception class and message to
			// errorText.
			dueTodayCount = "0";
			errorText += "Today Calls Count Error --> "
					+ e.getClass().getCanonicalName() + ": " + e.getMessage()
					+ "\n";
		}

		try {
			pastDueCount = QueryHelper
					.getCountForMyDay("past_due_calls");
			if (!pastDueCount.equalsIgnoreCase("0")) {
				ClickHelper.setNewMyDayClick(NewMyDayCalls.this, pastDueLayout,
						"past_due_calls",
						"Calls", "Showing "
								+ MydayHelper.currCount + " of " + pastDueCount
								+ " Record(s) of Past Due Calls");
			}
		} catch (Exception e) {
			pastDueCount = "0";
			errorText += "Past Calls Count Error --> "
					+ e.getClass().getCanonicalName() + ": " + e.getMessage()
					+ "\n";
		}

		try {
			inboundCount = QueryHelper
					.getCountForMyDay("inbound_calls");
			if (!inboundCount.equalsIgnoreCase("0")) {
				ClickHelper.setNewMyDayClick(NewMyDayCalls.this, inboundLayout,
						"inbound_calls",
						"Call_Tracking", "Showing "
								+ MydayHelper.currCount + " of " + inboundCount
								+ " Record(s) of Inbound Calls");
			}
		} catch (Exception e) {
			inboundCount = "0";
			errorText += "Inbound Calls Count Error --> "
					+ e.getClass().getCanonicalName() + ": " + e.getMessage()
					+ "\n";
		}

		try {
			outboundCount = QueryHelper
					.getCountForMyDay("outbound_calls");
			if (!outboundCount.equalsIgnoreCase("0")) {
				ClickHelper.setNewMyDayClick(NewMyDayCalls.this, outboundLayout,
						"outbound_calls",
						"Call_Tracking", "Showing "
								+ MydayHelper.currCount + " of "
								+ outboundCount
								+ " Record(s) of Outbound Calls");
			}
		} catch (Exception e) {
			outboundCount = "0";
			errorText += "Outbound Calls Count Error --> "
					+ e.getClass().getCanonicalName() + ": " + e.getMessage()
					+ "\n";
		}

		// Posted after all four queries, so the four fields are filled together.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A screen destroyed meanwhile (onDestroy closed the dialog) shows nothing.
				if (!dialog.isShowing())
					return;
				dueTodayVal.setText(dueTodayCount);
				pastDueVal.setText(pastDueCount);
				inboundVal.setText(inboundCount);
				outboundVal.setText(outboundCount);
				dialog.dismiss();
				// Any collected errors are shown in one alert after the dialog is closed.
				if (!errorText.equalsIgnoreCase("")) {
					AlertHelper.showAlert(NewMyDayCalls.this, "Error!",
							errorText, true);
				}

			}
		});
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; each receiver is unregistered exactly once.
		unregisterReceiver(messageReceiver);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A new receiver on each resume, listening for the same broadcast action as the
		// appointments tab.
		messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter(
				"com.alraLor.MESSAGE_TO_CHILD_NEW");
		registerReceiver(messageReceiver, filter);

	}
}
