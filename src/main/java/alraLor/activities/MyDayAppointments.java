/*
 * Shows counts of today's meetings in six categories inside a tab of the day screen, each category
 * able to open a filtered list when tapped. onCreate gets today's time bounds, binds the views,
 * shows a progress dialog and, if connected, runs loadData on a worker thread. loadData sets the
 * shared where field with a create*Where method, runs a count query with it and passes the same
 * string to a click handler, once for each category in turn. It gathers all failures into
 * errorText and posts one main-thread runnable that fills the six views, dismisses the dialog and
 * shows any errors. onResume and onPause pair the registration of a MessageReceiver for the
 * child-message broadcast.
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

import alraLor.bean.Appointment;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.ConnectionHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.MessageReceiver;
import alraLor.helper.QueryHelper;

public class MyDayAppointments extends ActivityGroup
{
	private RelativeLayout	scheduledLayout;
	private RelativeLayout	confirmedLayout;
	private RelativeLayout	shownLayout;
	private RelativeLayout	notShowLayout;
	private RelativeLayout	beBackLayout;
	private RelativeLayout	cancelLayout;

	private ImageView	scheduledImg;
	private ImageView	confirmedImg;

	private TextView	scheduledVal;
	private TextView	confirmedVal;
	private TextView	shownVal;
	private TextView	notShowVal;
	private TextView	beBackVal;
	private TextView	cancelVal;

	private String		where;
	private Appointment	bean;
	private String		errorText	= "";
	private String		scheduledCount, confirmedCount, shownCount, notShowCount, beBackCount, cancelCount;
	private Handler		handler		= new Handler();
	private String[]	dateBounds;

	private ProgressDialog							dialog;
	private MessageReceiver	messageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myday_appointments);
		// Get start and end of Today's time
		dateBounds = QueryHelper.getTodayTimeBounds();
		bean = new Appointment(this.getApplicationContext());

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

		// The progress dialog is dismissed from loadData's posted runnable, or at once without a
		// connection.
		dialog = ProgressDialog.show(MyDayAppointments.this, null, "Please Wait...");

		if (ConnectionHelper.isConnectionAvailable(this.getApplicationContext()))
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					loadData();
				}
			}).start();
		}
		else
		{
			dialog.dismiss();
			// No worker thread starts here, so the counts stay null and the value views keep the
			// text from the layout.
			AlertHelper.showAlert(this, "No Connectivity Found", null, false);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismissing here covers leaving the tab while loadData is still running on the worker
		// thread.
		dialog.dismiss();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}

	/**
	 * Runs on the worker thread, and each category follows the same order: set where, count with
	 * it, wire the click if the count is not "0", and on an exception use "0" and append a line to
	 * errorText. Strings are immutable, so each handler keeps the clause passed to it even after
	 * where is reassigned for the next category.
	 */
	public void loadData()
	{
		// Scheduled covers the status Scheduled or Planned within today's bounds.
		createScheduledWhere();
		try
		{
			scheduledCount = QueryHelper.getCountForMyDay(bean, where);

			if (!scheduledCount.equalsIgnoreCase("0"))
			{
				// Scheduled and confirmed wire both their layout and their image; the other four
				// categories wire only the layout.
				ClickHelper.setMyDayClick(this, scheduledLayout, where, "Meetings", "Showing XX of " + scheduledCount + " Scheduled Meetings");
				ClickHelper.setMyDayClick(this, scheduledImg, where, "Meetings", "Showing XX of " + scheduledCount + " Scheduled Meetings");
			}
		}
		catch (Exception e)
		{
			scheduledCount = "0";
			// Errors accumulate; for example, two failing queries give two lines in one alert, not
			// two alerts.
			errorText += "Scheduled Appt Count Error --> " + e.getClass().getCanonicalName() + ": " + e.getMessage() + "\n";
		}

		createConfirmedWhere();

		try
		{
			confirmedCount = QueryHelper.getCountForMyDay(bean, where);

			if (!confirmedCount.equalsIgnoreCase("0"))
			{
				ClickHelper.setMyDayClick(this, confirmedLayout, where, "Meetings", "Showing XX of " + confirmedCount + " Confirmed Meetings");
				ClickHelper.setMyDayClick(this, confirmedImg, where, "Meetings", "Showing XX of " + confirmedCount + " Confirmed Meetings");
			}
		}
		catch (Exception e)
		{
			confirmedCount = "0";
			errorText += "Confirmend Appt Count Error --> " + e.getClass().getCanonicalName() + ": " + e.getMessage() + "\n";
		}

		// Shown counts meetings whose status is Completed or Held.
		createShownWhere();
		try
		{
			shownCount = QueryHelper.getCountForMyDay(bean, where);

			if (!shownCount.equalsIgnoreCase("0"))
			{
				ClickHelper.setMyDayClick(this, shownLayout, where, "Meetings", "Showing XX of " + shownCount + " Shown");
			}
		}
		catch (Exception e)
		{
			shownCount = "0";
			errorText += "Shown Appt Count Error --> " + e.getClass().getCanonicalName() + ": " + e.getMessage() + "\n";
		}

		// The LIKE pattern matches any status starting with No that later contains Show, so a
		// 'No-Show-Cancelled' meeting is counted here and also under cancelled.
		createNotShowWhere();
		try
		{
			notShowCount = QueryHelper.getCountForMyDay(bean, where);

			if (!notShowCount.equalsIgnoreCase("0"))
			{
				ClickHelper.setMyDayClick(this, notShowLayout, where, "Meetings", "Showing XX of " + notShowCount + " No Shows");
			}
		}
		catch (Exception e)
		{
			notShowCount = "0";
			errorText += "NotShown Appt Count Error --> " + e.getClass().getCanonicalName() + ": " + e.getMessage() + "\n";
		}

		// Be-back filters on meetings_cstm.appointment_type_c rather than status, so a meeting may
		// count both here and in one of the status categories.
		createBeBackWhere();
		try
		{
			beBackCount = QueryHelper.getCountForMyDay(bean, where);

			if (!beBackCount.equalsIgnoreCase("0"))
			{
				ClickHelper.setMyDayClick(this, beBackLayout, where, "Meetings", "XX of " + beBackCount + " Be-Back(s)");
			}
		}
		catch (Exception e)
		{
			beBackCount = "0";
			errorText += "BeBack Appt Count Error --> " + e.getClass().getCanonicalName() + ": " + e.getMessage() + "\n";
		}

		createCancelWhere();
		try
		{
			cancelCount = QueryHelper.getCountForMyDay(bean, where);

			if (!cancelCount.equalsIgnoreCase("0"))
			{
				ClickHelper.setMyDayClick(this, cancelLayout, where, "Meetings", "XX of " + cancelCount + " Cancelled");
			}
		}
		catch (Exception e)
		{
			cancelCount = "0";
			errorText += "Canceled Appt Count Error --> " + e.getClass().getCanonicalName() + ": " + e.getMessage() + "\n";
		}

		// Views may only be changed on the main thread, so the results are posted through the
		// handler created with the activity; the alert appears only when at least one query
		// failed.
		handler.post(new Runnable()
		{
			public void run()
			{
				// setting value in the layout
				scheduledVal.setText(scheduledCount);
				confirmedVal.setText(confirmedCount);
				shownVal.setText(shownCount);
				notShowVal.setText(notShowCount);
				beBackVal.setText(beBackCount);
				cancelVal.setText(cancelCount);

				dialog.dismiss();

				if (!errorText.equalsIgnoreCase(""))
				{
					AlertHelper.showAlert(MyDayAppointments.this, "Error!", errorText, true);
				}
			}
		});
	}

	/**
	 * Creates where clause for Scheduled Meetings
	 */
	private void createScheduledWhere()
	{
		where = "(meetings.status = 'Scheduled' OR meetings.status = 'Planned') AND meetings.date_start >= '" + dateBounds[0] + "' AND meetings.date_start <= '" + dateBounds[1] + "'";
	}

	/**
	 * create where clause for Confirmed Meetings
	 */
	private void createConfirmedWhere()
	{
		where = "meetings.status = 'Confirmed' AND meetings.date_start >= '" + dateBounds[0] + "' AND meetings.date_start <= '" + dateBounds[1] + "'";
	}

	/**
	 * Create where clause for Shown Meetings
	 */
	private void createShownWhere()
	{
		where = "(meetings.status = 'Completed' OR meetings.status = 'Held') AND meetings.date_start >= '" + dateBounds[0] + "' AND meetings.date_start <= '" + dateBounds[1] + "'";
	}

	/**
	 * Create where clause for No Show Meetings
	 */
	private void createNotShowWhere()
	{
		where = "meetings.status like 'No%Show%' AND meetings.date_start >= '" + dateBounds[0] + "' AND meetings.date_start <= '" + dateBounds[1] + "'";

	}

	/**
	 * Create where clause for BeBack Appointments
	 */
	private void createBeBackWhere()
	{
		where = "meetings_cstm.appointment_type_c = 'Be-Back' AND meetings.date_start >= '" + dateBounds[0] + "' AND meetings.date_start <= '" + dateBounds[1] + "'";
	}

	/**
	 * Create where clause for Cancelled Appointments
	 */
	private void createCancelWhere()
	{
		where = "(meetings.status = 'Cancelled' OR meetings.status = 'No-Show-Cancelled') AND meetings.date_start >= '" + dateBounds[0] + "' AND meetings.date_start <= '" + dateBounds[1] + "'";
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Each pause unregisters the receiver that the matching resume registered, so the two
		// calls must stay paired.
		unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A new receiver is created on each resume and listens for the same action string that
		// MessageReceiver.sendMessageToChild broadcasts to child tabs.
		messageReceiver = new MessageReceiver();
		IntentFilter intentFilter = new IntentFilter("com.alraLor.MESSAGE_TO_CHILD");
		registerReceiver(messageReceiver, intentFilter);
	}
}
