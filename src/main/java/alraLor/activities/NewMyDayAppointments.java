/*
 * Shows six appointment counts (scheduled, confirmed, shown, no show, be-back, cancelled) under a
 * progress dialog. onCreate binds the views and, when a connection is available, runs loadData on
 * a worker thread. loadData queries each count in its own try block, so one failure does not stop
 * the rest, and gives each non-zero row a click target through ClickHelper. Failures are collected
 * into errorText. A single posted runnable then writes all six values, closes the dialog and
 * reports any errors. A MessageReceiver for "com.alraLor.MESSAGE_TO_CHILD_NEW" broadcasts is
 * registered in onResume and removed in onPause.
 */
package alraLor.activities;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.ConnectionHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.MessageReceiver;
import alraLor.helper.MydayHelper;
import alraLor.helper.QueryHelper;

public class NewMyDayAppointments extends ActivityGroup {

	private RelativeLayout scheduledLayout;
	private TextView scheduledVal;
	private RelativeLayout confirmedLayout;
	private TextView confirmedVal;

	private RelativeLayout shownLayout;
	private TextView shownVal;

	private RelativeLayout notShowLayout;
	private TextView notShowVal;

	private RelativeLayout beBackLayout;
	private TextView beBackVal;

	private RelativeLayout cancelLayout;
	private TextView cancelVal;

	/**
	 * Collects one line per failed count; an empty string means every query succeeded. It starts
	 * empty and is only appended to, so a second loadData run would keep earlier errors.
	 */
	private String errorText = "";
	private Handler handler = new Handler();
	private ProgressDialog dialog;

	/**
	 * Written by the worker in loadData and read only by the runnable it posts after the last
	 * write.
	 */
	private String scheduledCount;
	private String confirmedCount;
	private String shownCount;
	private String notShowCount;
	private String beBackCount;
	private String cancelCount;
	/**
	 * Only scheduled and confirmed get a second click target (the icon) beside their row.
	 */
	private ImageView scheduledImg;
	private ImageView confirmedImg;

	private MessageReceiver messageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myday_appointments);
		
		scheduledImg = (ImageView) findViewById(R.id.scheduled_img);
		confirmedImg = (ImageView) findViewById(R.id.confirmed_img);
		
		scheduledVal = (TextView) findViewById(R.id.scheduled_val);
		confirmedVal = (TextView) findViewById(R.id.confirmed_val);
		shownVal = (TextView) findViewById(R.id.shown_val);
		notShowVal = (TextView) findViewById(R.id.not_show_val);
		beBackVal = (TextView) findViewById(R.id.be_back_val);
		cancelVal = (TextView) findViewById(R.id.cancelled_val);

		scheduledLayout = (RelativeLayout) findViewById(R.id.scheduled_layout);
		confirmedLayout = (RelativeLayout) findViewById(R.id.confirmed_layout);
		shownLayout = (RelativeLayout) findViewById(R.id.shown_layout);
		notShowLayout = (RelativeLayout) findViewById(R.id.no_show_layout);
		beBackLayout = (RelativeLayout) findViewById(R.id.be_back_layout);
		cancelLayout = (RelativeLayout) findViewById(R.id.cancelled_layout);

		
			// Dismissed by the runnable that loadData posts, or at once when there is no connection.
			dialog = ProgressDialog.show(NewMyDayAppointments.this, null,
					"Please Wait...");

			// Without a connection loadData never runs, so the value fields keep their layout
			// text.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
	/**
	 * Runs off the UI thread. It queries scheduled, confirmed, shown, no_show, be_backs and
	 * cancelled in that order, and each query's result or failure is independent of the others.
	 */
	public void loadData() {
		try {
			scheduledCount = QueryHelper
					.getCountForMyDay("scheduled");
			// A zero count gets no click handler, but the row still shows "0".
			if (!scheduledCount.equalsIgnoreCase("0")) {
				// The message string is built here, so MydayHelper.currCount is read now, not when
				// the row is tapped. With currCount 20 and a count of "57" the text is "Showing 20
				// of 57 Scheduled Meetings".
				ClickHelper
						.setNewMyDayClick(
								NewMyDayAppointments.this,
								scheduledLayout,
								"scheduled",
								"Meetings",
								"Showing "
										+ MydayHelper.currCount
										+ " of "
										+ scheduledCount
										+ " Scheduled Meetings");
				// The icon gets the same query key, module and message as its row.
				ClickHelper
				.setNewMyDayClick(
						NewMyDayAppointments.this,
						scheduledImg,
						"scheduled",
						"Meetings",
						"Showing "
								+ MydayHelper.currCount
								+ " of "
								+ scheduledCount
								+ " Scheduled Meetings");
			}
		} catch (Exception e) {
			// A failed query shows as "0", and the error line reads, for example, "Scheduled Appt
			// Count Error --> java.lang.NullPointerException: null" followed by a newline.
			scheduledCount = "0";
			errorText += "Scheduled Appt Count Error --> "
					+ e.getClass().getCanonicalName() + ": " + e.getMessage()
					+ "\n";
		}

		try {
			confirmedCount = QueryHelper
					.getCountForMyDay("confirmed");
			if (!confirmedCount.equalsIgnoreCase("0")) {
				ClickHelper
						.setNewMyDayClick(
								NewMyDayAppointments.this,
								confirmedLayout,
								"confirmed",
								"Meetings",
								"Showing "
										+ MydayHelper.currCount
										+ " of "
										+ confirmedCount
										+ " Confirmed Meetings");
				ClickHelper
				.setNewMyDayClick(
						NewMyDayAppointments.this,
						confirmedImg,
						"confirmed",
						"Meetings",
						"Showing "
								+ MydayHelper.currCount
								+ " of "
								+ confirmedCount
								+ " Confirmed Meetings");
			}
		} catch (Exception e) {
			confirmedCount = "0";
			errorText += "Confirmend Appt Count Error --> "
					+ e.getClass().getCanonicalName() + ": " + e.getMessage()
					+ "\n";
		}

		try {
			shownCount = QueryHelper
					.getCountForMyDay("shown");
			if (!shownCount.equalsIgnoreCase("0")) {
				ClickHelper.setNewMyDayClick(NewMyDayAppointments.this,
						shownLayout, "shown",
						"Meetings",
						"Showing " + MydayHelper.currCount + " of "
								+ shownCount + " Shown");
			}
		} catch (Exception e) {
			shownCount = "0";
			errorText += "Shown Appt Count Error --> "
					+ e.getClass().getCanonicalName() + ": " + e.getMessage()
					+ "\n";
		}

		try {
			notShowCount = QueryHelper
					.getCountForMyDay("no_show");
			if (!notShowCount.equalsIgnoreCase("0")) {
				ClickHelper.setNewMyDayClick(NewMyDayAppointments.this,
						notShowLayout, "no_show",
						"Meetings",
						"Showing " + MydayHelper.currCount + " of "
								+ notShowCount + " No Shows");
			}
		} catch (Exception e) {
			notShowCount = "0";
			errorText += "NotShown Appt Count Error --> "
					+ e.getClass().getCanonicalName() + ": " + e.getMessage()
					+ "\n";
		}

		try {
			beBackCount = QueryHelper
					.getCountForMyDay("be_backs");
			if (!beBackCount.equalsIgnoreCase("0")) {
				// This message, like the cancelled one, starts with the count itself, for example
				// "20 of 3 Be-Back(s)", with no "Showing " prefix.
				ClickHelper.setNewMyDayClick(NewMyDayAppointments.this,
						beBackLayout, "be_backs",
						"Meetings", MydayHelper.currCount
								+ " of " + beBackCount + " Be-Back(s)");
			}
		} catch (Exception e) {
			beBackCount = "0";
			errorText += "BeBack Appt Count Error --> "
					+ e.getClass().getCanonicalName() + ": " + e.getMessage()
					+ "\n";
		}

		try {
			cancelCount = QueryHelper
					.getCountForMyDay("cancelled");
			if (!cancelCount.equalsIgnoreCase("0")) {
				ClickHelper.setNewMyDayClick(NewMyDayAppointments.this,
						cancelLayout, "cancelled",
						"Meetings", MydayHelper.currCount
								+ " of " + cancelCount + " Cancelled");
			}
		} catch (Exception e) {
			cancelCount = "0";
			errorText += "Canceled Appt Count Error --> "
					+ e.getClass().getCanonicalName() + ": " + e.getMessage()
					+ "\n";
		}

		// Posted once after all six queries, so the UI changes in a single step.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A screen destroyed meanwhile (onDestroy closed the dialog) shows nothing.
				if (!dialog.isShowing())
					return;
				scheduledVal.setText(scheduledCount);
				confirmedVal.setText(confirmedCount);
				shownVal.setText(shownCount);
				notShowVal.setText(notShowCount);
				beBackVal.setText(beBackCount);
				cancelVal.setText(cancelCount);
				// The dialog is closed before the error alert, so the alert is not shown under it.
				dialog.dismiss();
				if (!errorText.equalsIgnoreCase("")) {
					AlertHelper.showAlert(
							NewMyDayAppointments.this, "Error!", errorText,
							true);
				}

			}
		});
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters the receiver that onResume created; the two calls must stay paired, or the
		// receiver is either leaked or unregistered when it was never registered.
		unregisterReceiver(messageReceiver);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A fresh receiver on each resume replaces the one unregistered in the last onPause.
		messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter(
				"com.alraLor.MESSAGE_TO_CHILD_NEW");
		registerReceiver(messageReceiver, filter);

	}
}
