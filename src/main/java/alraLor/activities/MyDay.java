/*
 * Shows the day's dashboard: an upper-cased date and a clock in a digital font, a count of
 * Internet leads with no response, and four tabs that host child activities. onCreate builds the
 * lead filter, then asks processNotResponded to count matching leads on a worker thread; that
 * thread posts its results back through the handler. The tabs are built only when the connection
 * check passes; otherwise a dialog closes the activity. The tab host is kept in a static field so
 * other classes can reach it through GetMyDayTabHost, and onTabChanged swaps the root background
 * for each tab.
 */
package alraLor.activities;

import android.app.AlertDialog;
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

import alraLor.bean.Opportunity;
import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;
import alraLor.helper.ConnectionHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.MessageReceiver;
import alraLor.helper.QueryHelper;
import alraLor.helper.TabHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyDay extends TabActivity implements TabHost.OnTabChangeListener
{
	private RelativeLayout mainLayout;
	private static TabHost tabHost;
	private String where;
	private Handler handler = new Handler();
	private RelativeLayout notRespondedLeads;
	private TextView message_txt;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myday);

		TextView dateText = (TextView) findViewById(R.id.date);
		// The text is the weekday abbreviation followed by month/day/year, upper-cased as a whole,
		// because the pattern gives mixed-case weekday names.
		dateText.setText(new SimpleDateFormat("EEE MM/dd/yyyy").format(new Date()).toUpperCase());
		dateText.setTypeface(Typeface.createFromAsset(getAssets(), "DS-DIGI.TTF"));
		dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);

		// bell handling
		ImageView bell = (ImageView) findViewById(R.id.myday_bell);
		bell.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// checking if db exists
		if (!UserPreferences.liveData)
		{
			// The database file is checked only when the app is not using live data; a missing
			// file raises an alert, but onCreate still goes on building the screen.
			File dbFile = new File(Environment.getExternalStorageDirectory() + "/AlraLor", "auto_accelerator.db");
			if (!dbFile.exists())
			{
				AlertHelper.showAlert(this, "Db not Found", "Please Download the Database", false);
			}
		}

		// handling clock
		DigitalClock digitalclock = (DigitalClock) findViewById(R.id.clock);
		digitalclock.setTypeface(Typeface.createFromAsset(getAssets(), "DS-DIGI.TTF"));

		// Must run before processNotResponded, because the worker thread and the panel's click
		// message both read where.
		generateWhere();
		message_txt = (TextView) findViewById(R.id.message_text);
		notRespondedLeads = (RelativeLayout) findViewById(R.id.not_responded_leads);

		// When there is no connection, processNotResponded returns false and its dialog finishes
		// the activity; no tabs are built, and mainLayout stays null.
		if (processNotResponded())
		{
			mainLayout = (RelativeLayout) findViewById(R.id.rootView);
			tabHost = getTabHost();

			Intent intent = new Intent().setClass(this, MyDayNewLeads.class);
			// With CLEAR_TOP, launching a tab's activity clears any activities stacked above an
			// existing instance of it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			TabHost.TabSpec spec = tabHost.newTabSpec("new_leads").setIndicator("  ").setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(this, MyDayCalls.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			spec = tabHost.newTabSpec("calls").setIndicator("  ").setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(this, MyDayAppointments.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			spec = tabHost.newTabSpec("appointments").setIndicator("  ").setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(this, MyDayCases.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			spec = tabHost.newTabSpec("cases").setIndicator(" ").setContent(intent);
			tabHost.addTab(spec);

			tabHost.setCurrentTab(0);

			TabHelper.RemoveBottomStrip(tabHost);
			// Child indexes 0 to 3 follow the addTab order above, so reordering the tabs means
			// changing these indexes and the cases in onTabChanged.
			tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.myday_new_leads));
			tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.myday_calls));
			tabHost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.myday_appointments));
			tabHost.getTabWidget().getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.myday_cases));
			// The listener is registered after setCurrentTab(0), so the initial selection does not
			// reach onTabChanged; the first background comes from the layout.
			tabHost.setOnTabChangedListener(this);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}

	/**
	 * Matches opportunities whose contact type is Internet and whose response status is 'No
	 * Response', limited to the listed sales stages, which include the sold stages.
	 */
	private void generateWhere()
	{
		where = "opportunities_cstm.contacttype_c = 'Internet'  " +
				"AND opportunities_cstm.response_status_c = 'No Response'  " +
				"AND opportunities.sales_stage in ('Prospecting','Appointment Set','MeetAndGreet','Qualification','Needs Analysis','Locating Vehicle'," +
				"'Demo','Trade Evaluation','Negotiation','Manager T/O','Write Up','Credit App Submitted','Pending Finance','Loan Approval','Deposit'," +
				"'Delayed Decision','Sold-Vehicle Ordered','Sold-Pending Finance','Sold/Pending Delivery')";
	}

	public void onTabChanged(String tabId)
	{
		// Switches on the current index rather than tabId; an index outside 0 to 3 leaves the
		// background as it is.
		switch (tabHost.getCurrentTab())
		{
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
	 * Returns the host of the most recently created MyDay, or null if no MyDay has yet reached the
	 * tab setup.
	 */
	public static TabHost GetMyDayTabHost()
	{
		return tabHost;
	}

	/**
	 * Loads the count of not responded leads in the background, or shows an
	 * error dialog when no network is available.
	 * 
	 * @return false when no network is available
	 */
	private boolean processNotResponded()
	{
		// The return value reflects only the connection check; a failed count query still returns
		// true, and tabs are built.
		boolean networkAvailable = true;
		if (ConnectionHelper.isConnectionAvailable(this.getApplicationContext()))
		{
			new Thread(new Runnable()
			{
				// Held as fields of the runnable so the click listener and the posted UI runnable
				// can read the value that run assigns.
				private String	notRespondedCount;
				private String	errorText	= null;

				public void run()
				{
					try
					{
						notRespondedCount = QueryHelper.getCountForMyDay(new Opportunity(getApplicationContext()), where);
						// The count is compared as the text "0"; any other value makes the panel
						// clickable, sending the filter and a label such as "Showing XX of 12 Not
						// Responded Leads" to the child tab.
						if (!notRespondedCount.equalsIgnoreCase("0"))
						{
							notRespondedLeads.setOnClickListener(new View.OnClickListener()
							{

								public void onClick(View v)
								{
									MessageReceiver.sendMessageToChild(MyDay.this, where, "Opportunities", "Showing XX of " + notRespondedCount
											+ " Not Responded Leads");
									MyDayNewLeads.loadNotResponded = true;
								}
							});
						}
					}
					catch (Exception e)
					{
						// Forcing "0" on failure hides the panel in the posted runnable, and the
						// error text triggers an alert.
						notRespondedCount = "0";

						errorText = "Not Responded Count Error --> " + e.getClass().getCanonicalName() + ": " + e.getMessage() + "\n";
					}
					// The handler was created with the activity on the main thread, so the view
					// updates in this runnable run on that thread.
					handler.post(new Runnable()
					{

						public void run()
						{
							message_txt.setText(notRespondedCount);

							if (errorText != null)
							{
								AlertHelper.showAlert(MyDay.this, "Error!", errorText, true);
							}
							if (notRespondedCount.equalsIgnoreCase("0"))
							{
								// INVISIBLE hides the panel but keeps the space it takes in the
								// layout.
								notRespondedLeads.setVisibility(View.INVISIBLE);
							}
						}
					});
				}
			}).start();
		}
		else
		{
			// The OK button dismisses the dialog and finishes MyDay; a cancelable dialog can also
			// be closed with back, which leaves the screen without tabs.
			AlertDialog diag = new AlertDialog.Builder(this).create();
			diag.setCancelable(true);
			diag.setTitle("Unable to Proceed!");
			diag.setMessage("Application is running in Live mode and Network is not available");
			diag.setInverseBackgroundForced(true);
			diag.setButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					MyDay.this.finish();
				}
			});
			diag.show();
			networkAvailable = false;
		}
		return networkAvailable;
	}
}
