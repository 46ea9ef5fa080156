/*
 * Builds the My Day dashboard: a header with today's date, a digital clock and a
 * not-responded-leads counter above four tabs that each host a child activity. onCreate shows a
 * progress dialog and starts a worker thread. In live mode that thread fetches and parses the
 * day's counts over SOAP, and in every mode it builds the not-responded filter, then posts back to
 * the UI thread. There processNotResponded checks connectivity, and the tabs are built only when
 * it returns true. Tab changes swap the root layout's background by tab index, and the static tab
 * host is exposed to other classes through GetMyDayTabHost.
 */
package alraLor.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.DigitalClock;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;
import alraLor.helper.ConnectionHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.MessageReceiver;
import alraLor.helper.MydayHelper;
import alraLor.helper.QueryHelper;
import alraLor.helper.TabHelper;
import alraLor.soap.SOAPClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NewMyDay extends TabActivity implements TabHost.OnTabChangeListener {
	/**
	 * Static, so it holds the host of whichever instance last ran setTabs; it stays null until
	 * setTabs has run.
	 */
	private static TabHost tabHost;

	private RelativeLayout mainLayout;
	private RelativeLayout notRespondedLeads;
	/**
	 * Written on the worker thread by generateWhere and read later by the not-responded click
	 * listener.
	 */
	private String where;
	private TextView message_txt;

	private Handler handler = new Handler();
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myday);
		TextView dateText = (TextView) findViewById(R.id.date);
		// Upper-casing turns the locale's short weekday name into capitals, followed by the
		// numeric month, day and year.
		dateText.setText(new SimpleDateFormat("EEE MM/dd/yyyy").format(new Date())
				.toUpperCase());
		dateText.setTypeface(Typeface.createFromAsset(getAssets(),
				"DS-DIGI.TTF"));
		dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28.0F);

		ImageView bell = (ImageView) findViewById(R.id.myday_bell);
		bell.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the bell closes the dashboard.
				finish();

			}
		});

		// Offline mode reads a local database under the external storage AlraLor folder; a missing
		// file only raises an alert, and the screen keeps loading.
		if (!UserPreferences.liveData) {
			File dbFile = new File(Environment.getExternalStorageDirectory() + "/AlraLor", "auto_accelerator.db");
			if (!dbFile.exists()) {
				AlertHelper.showAlert(NewMyDay.this, "Db not Found", "Please Download the Database", false);
			}
		}

		DigitalClock digitalClock = (DigitalClock) findViewById(R.id.clock);
		digitalClock.setTypeface(Typeface.createFromAsset(getAssets(), "DS-DIGI.TTF"));

		message_txt = (TextView) findViewById(R.id.message_text);
		notRespondedLeads = (RelativeLayout) findViewById(R.id.not_responded_leads);

		// Cancelled from the posted UI runnable below, so it stays up until both the count fetch
		// and processNotResponded have finished, or until onDestroy.
		dialog = ProgressDialog.show(NewMyDay.this, null,"Please Wait...");
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Only live mode calls the SOAP service; the result is stored in
				// UserPreferences.myday_counts before MydayHelper parses it.
				if (UserPreferences.liveData) {
					SOAPClient soapClient = new SOAPClient(UserPreferences.url);
					UserPreferences.myday_counts = soapClient.getMydayCounts();
					MydayHelper.parseMydayCounts();
				}

				// Runs before the post below, so where is already set when processNotResponded
				// attaches its click listener.
				generateWhere();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A screen destroyed meanwhile (onDestroy closed the dialog) builds nothing.
						if (!dialog.isShowing())
							return;
						// A false result means the no-network dialog is showing, and its OK button
						// finishes the activity, so no tabs are added.
						if (processNotResponded()) {
							setTabs();
						}						
						dialog.cancel();
					}
				});
			}
		}).start();

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}

	/**
	 * Adds four tabs in a fixed order: new leads, calls, appointments, cases. Indexes 0 to 3 must
	 * match the getChildAt backgrounds below and the cases in onTabChanged.
	 */
	private void setTabs() {

		mainLayout = (RelativeLayout) findViewById(R.id.rootView);
		tabHost = getTabHost();

		Intent intent = new Intent().setClass(this, NewMyDayNewLeads.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Each indicator is blank text; the visible tab art comes from the background drawables
		// set after all tabs exist.
		TabHost.TabSpec spec = tabHost.newTabSpec("new_leads").setIndicator("  ")
		.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, NewMyDayCalls.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("calls").setIndicator("  ").setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, NewMyDayAppointments.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("appointments").setIndicator("  ")
		.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, NewMyDayCases.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		spec = tabHost.newTabSpec("cases").setIndicator(" ")
		.setContent(intent);
		tabHost.addTab(spec);

		tabHost.setCurrentTab(0);

		TabHelper.RemoveBottomStrip(tabHost);
		// getChildAt(i) needs the i-th tab already added, so these backgrounds come after every
		// addTab call.
		tabHost.getTabWidget()
		.getChildAt(0)
		.setBackgroundDrawable(
				getResources().getDrawable(R.drawable.myday_new_leads));
		tabHost.getTabWidget().getChildAt(1)
		.setBackgroundDrawable(getResources().getDrawable(R.drawable.myday_calls));
		tabHost.getTabWidget().getChildAt(2)
		.setBackgroundDrawable(getResources().getDrawable(R.drawable.myday_appointments));
		tabHost.getTabWidget()
		.getChildAt(3)
		.setBackgroundDrawable(getResources().getDrawable(R.drawable.myday_cases));

		// Registered after mainLayout is assigned and the first tab is selected, since
		// onTabChanged draws on mainLayout.
		tabHost.setOnTabChangedListener(this);
	}

	private void generateWhere() {
		where = MydayHelper.generateWhere("no_response", "opportunities");
	}

	@Override
	public void onTabChanged(String tabId) {
		// Uses the current index rather than tabId; any index outside 0 to 3 leaves the background
		// unchanged.
		switch (tabHost.getCurrentTab()) {
		case 0:
			mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_day_blank));
			break;
		case 1:
			mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_day_2nd_pointer));
			break;
		case 2:
			mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_day_3rd_pointer));
			break;
		case 3:
			mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_day_4th_pointer));
			break;
		default:
			break;
		}

	}

	/**
	 * Returns null before the first setTabs call.
	 */
	public static TabHost GetMyDayTabHost() {
		return tabHost;
	}

	/**
	 * Returns true as soon as a connection is found, without waiting for the count thread it
	 * starts. Returns false after showing a dialog whose OK button finishes the activity.
	 */
	private boolean processNotResponded() {
		if (ConnectionHelper.isConnectionAvailable(getApplicationContext())) {

			new Thread(new Runnable() {
				private String notRespondedCount;
				private String errorText = null;

				@Override
				public void run() {
					try {
						notRespondedCount = QueryHelper
						.getCountForMyDay("no_response");
						// A listener is attached only for a non-zero count; a zero count hides the
						// row in the UI runnable below.
						if (!notRespondedCount.equalsIgnoreCase("0")) {
							notRespondedLeads
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Reads MydayHelper.currCount at click time, so the text shows
									// whatever value the helper holds then, for example "Showing
									// 20 of 57 Not Responded Leads".
									MessageReceiver.sendMessageToChildNew(
											NewMyDay.this, where,
											"Opportunities",
											"Showing " + MydayHelper.currCount
											+ " of " + notRespondedCount
											+ " Not Responded Leads");
									NewMyDayNewLeads.loadNotResponded = true;
								}
							});
						}
					} catch (Exception e) {
						// Any failure becomes a zero count, so the row is hidden and the error
						// text is shown in an alert.
						notRespondedCount = "0";
						errorText = "Not Responded Count Error --> "
							+ e.getClass().getCanonicalName() + ": "
							+ e.getMessage() + "\n";
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Written on the UI thread because the count was fetched on the
							// worker.
							message_txt.setText(notRespondedCount);
							if (errorText != null) {
								AlertHelper.showAlert(
										NewMyDay.this,
										"Error!", errorText, true);
							}
							if (notRespondedCount.equalsIgnoreCase("0")) {
								notRespondedLeads
								.setVisibility(View.INVISIBLE);

							}
						}
					});
				}
			}).start();

		} else {
			// Without a connection no count is fetched, and the only exit is the OK button, which
			// finishes this screen.
			AlertDialog diag = new AlertDialog.Builder(this).create();
			diag.setCancelable(true);
			diag.setTitle("Unable to Proceed!");
			diag.setMessage("Application is running in Live mode and Network is not available");
			diag.setInverseBackgroundForced(true);
			diag.setButton("Ok",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();

				}
			});
			diag.show();
			return false;
		}
		return true;
	}

}
