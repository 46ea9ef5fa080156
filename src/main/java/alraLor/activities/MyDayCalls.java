/*
 * Shows four call counts for the current day: planned or scheduled calls due today, such calls
 * past due, and inbound and outbound tracked calls within today's bounds. onCreate builds the
 * views and, when a connection exists, starts a background thread running loadData. loadData sets
 * the shared where field through one create...Where method before each count query and records
 * each failure in errorText. The results reach the screen through a Handler made on the UI thread,
 * which also dismisses the progress dialog and shows any collected errors. The static doNotLoad
 * flag skips one whole load, and onResume and onPause register and unregister a message receiver
 * in pairs.
 */
package alraLor.activities;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.bean.Call;
import alraLor.bean.CallTracking;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.ConnectionHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.MessageReceiver;
import alraLor.helper.QueryHelper;

public class MyDayCalls extends ActivityGroup
{
	private Call bean;
	private CallTracking callTracking;
	/**
	 * Shared scratch value: each create...Where method overwrites it, so loadData must rebuild it
	 * right before each query and before handing it to ClickHelper.
	 */
	private String where;
	private TextView dueTodayVal, pastDueVal, inboundVal, outboundVal;
	private String dueTodayCount, pastDueCount, inboundCount, outboundCount;
	private ProgressDialog dialog;
	private MessageReceiver messageReceiver;
	private RelativeLayout dueTodayLayout, pastDueLayout, inboundLayout, outboundLayout;
	private String[] dateBounds;
	private Handler handler;
	/**
	 * Static and read by onCreate, which clears it again, so a true value suppresses the layout
	 * and loading of only the next creation.
	 */
	public static boolean doNotLoad = false;
	/**
	 * Collects one line per failed count query; a non-empty value makes the posted UI step show an
	 * error alert.
	 */
	private String errorText = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Created on the UI thread so that loadData, running on a worker thread, can post its view
		// updates back to this thread.
		handler = new Handler();
		
		if(MyDayCalls.doNotLoad)
			MyDayCalls.doNotLoad = false;
		else
		{
			setContentView(R.layout.myday_calls);
	
			//getting today's bounds
			dateBounds = QueryHelper.getTodayTimeBounds();
			bean = new Call(getApplicationContext());
			callTracking = new CallTracking(getApplicationContext());
			dueTodayVal = (TextView) findViewById(R.id.due_today_val);
			pastDueVal = (TextView) findViewById(R.id.past_due_val);
			inboundVal = (TextView) findViewById(R.id.inbounds_val);
			outboundVal = (TextView) findViewById(R.id.outbounds_val);
			dueTodayLayout = (RelativeLayout) findViewById(R.id.due_today_layout);
			pastDueLayout = (RelativeLayout) findViewById(R.id.past_due_layout);
			inboundLayout = (RelativeLayout) findViewById(R.id.inbound_layout);
			outboundLayout = (RelativeLayout) findViewById(R.id.outbound_layout);
			// Stays up until either the no-connection branch or the runnable posted at the end of
			// loadData dismisses it.
			dialog = ProgressDialog.show(this, null,  "Please Wait...");
			
			// With no connection no thread starts: the progress dialog is dismissed and the
			// user told.
			if(ConnectionHelper.isConnectionAvailable(getApplicationContext()))
			{
				// The queries run off the UI thread; the count texts and the dialog are changed
				// only in the runnable loadData posts to handler.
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
				AlertHelper.showAlert(this, "No Connectivity Found", null, false);
			}
		}	
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// No dialog exists when doNotLoad skipped onCreate.
		if(dialog != null)
			dialog.dismiss();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
	
	public void loadData()
	{		
		createDueTodayWhere();
		try
		{
			// Each count follows one pattern: build where, query, then only for a count other than
			// "0" pass the layout, the same where clause, a table name and a caption to
			// ClickHelper; a count of 5 gives "Showing XX of 5 Record(s) of Due Today Calls".
			dueTodayCount = QueryHelper.getCountForMyDay(bean, where);
			
			if(!dueTodayCount.equalsIgnoreCase("0"))
				ClickHelper.setMyDayClick(this, dueTodayLayout, where, "Calls", "Showing XX of "+dueTodayCount+" Record(s) of Due Today Calls");
		}
		catch(Exception e) 
		{
			// A failure shows as 0 and appends a line such as "Today Calls Count Error -->
			// java.lang.IllegalStateException: <message>", so the remaining queries still run.
			dueTodayCount = "0";
			errorText += "Today Calls Count Error --> "+e.getClass().getCanonicalName()+": "+e.getMessage()+"\n";
		}
		
		createPastDueWhere();
		try
		{
			pastDueCount = QueryHelper.getCountForMyDay(bean, where);
			
			if(!pastDueCount.equalsIgnoreCase("0"))
				ClickHelper.setMyDayClick(this, pastDueLayout, where, "Calls", "Showing XX of "+pastDueCount+" Record(s) of Past Due Calls");
		}
		catch(Exception e)
		{
			pastDueCount = "0";
			errorText += "Past Calls Count Error --> "+e.getClass().getCanonicalName()+": "+e.getMessage()+"\n";
		}
		
		createInboundWhere();
		try
		{
		  // Inbound and outbound counts use the CallTracking bean rather than the Call bean,
		  // matching the call_tracking columns in their where clauses.
		  inboundCount = QueryHelper.getCountForMyDay(callTracking, where);
		
		  if(!inboundCount.equalsIgnoreCase("0"))
			ClickHelper.setMyDayClick(this, inboundLayout, where, "Call_Tracking", "Showing XX of "+inboundCount+" Record(s) of Inbound Calls");
		}
		catch(Exception e) 
		{
			inboundCount = "0";
			errorText += "Inbound Calls Count Error --> "+e.getClass().getCanonicalName()+": "+e.getMessage()+"\n";
		}
		
		createOutboundWhere();
		try
		{
		  outboundCount = QueryHelper.getCountForMyDay(callTracking, where);
		
		  if(!outboundCount.equalsIgnoreCase("0"))
			ClickHelper.setMyDayClick(this, outboundLayout, where, "Call_Tracking", "Showing XX of "+outboundCount+" Record(s) of Outbound Calls");
		}
		catch(Exception e)
		{
			outboundCount = "0";
			errorText += "Outbound Calls Count Error --> "+e.getClass().getCanonicalName()+": "+e.getMessage()+"\n";
		}
		
		// Posted only after all four queries, so the counts appear together and the dialog stays
		// up until the last query ends.
		handler.post(new Runnable()
		{
			public void run()
			{
				dueTodayVal.setText(dueTodayCount);
				pastDueVal.setText(pastDueCount);
				inboundVal.setText(inboundCount);
				outboundVal.setText(outboundCount);
				
				dialog.dismiss();
				
				if(!errorText.equalsIgnoreCase(""))
					AlertHelper.showAlert(MyDayCalls.this, "Error!", errorText, true);
			}
		});
    }
	
	/**
	 * Outbound tracked calls whose call_start lies between dateBounds[0] and dateBounds[1], both
	 * ends inclusive.
	 */
	private void createOutboundWhere()
	{
		where = "call_tracking.call_type ='Outbound'"+
				" AND call_tracking.call_start >= '"+ dateBounds[0] +"' AND call_tracking.call_start <= '"+ dateBounds[1] +"'";
	}
	
	private void createInboundWhere()
	{
		where = "call_tracking.call_type ='Inbound'"+
			    " AND call_tracking.call_start >= '"+ dateBounds[0] +"' AND call_tracking.call_start <= '"+ dateBounds[1] +"'";
	}
	
	/**
	 * Planned or scheduled calls starting at or before the lower bound dateBounds[0]; no upper
	 * bound applies.
	 */
	private void createPastDueWhere()
	{
		where = "(calls.status = 'Planned' OR calls.status = 'Scheduled')"+
				" AND calls.date_start <= '"+ dateBounds[0] + "'";
	}
	
	private void createDueTodayWhere()
	{
		where = "(calls.status = 'Planned' OR calls.status = 'Scheduled')"+
	    		" AND calls.date_start >= '"+ dateBounds[0] +"' AND calls.date_start <= '"+ dateBounds[1] +"'";
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Removes the receiver made by the matching onResume, which Android always runs before
		// onPause.
		this.unregisterReceiver(messageReceiver);
	}	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// A new receiver each resume, listening for the com.alraLor.MESSAGE_TO_CHILD broadcast
		// while the activity is in the foreground.
		messageReceiver = new MessageReceiver();
		IntentFilter intentFilter = new IntentFilter("com.alraLor.MESSAGE_TO_CHILD");
		registerReceiver(messageReceiver, intentFilter);
	}	
}
