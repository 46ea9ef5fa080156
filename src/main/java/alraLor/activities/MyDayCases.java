/*
 * Shows counts of new cases and of recently closed cases, and offers an image and a text that open
 * the case editor. onCreate wires the views and the create-case listeners, then, when a connection
 * exists, runs loadData on a background thread. loadData sets the shared where field before each
 * count query, collects failures in errorText and posts the counts, the dialog dismissal and any
 * error alert to a Handler made on the UI thread. A successful return from the editor repeats the
 * same load, and a message receiver is registered in onResume and removed in onPause.
 */
package alraLor.activities;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.bean.Case;
import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.ConnectionHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.MessageReceiver;
import alraLor.helper.QueryHelper;

public class MyDayCases extends ActivityGroup 
{
	private Case bean;
	/**
	 * Overwritten by each create...Where method, so loadData rebuilds it right before each query
	 * and reuses it for ClickHelper.
	 */
	private String where;
	private ImageView newCasesImg, closedCasesImg, createCaseImg;
	private TextView newCasesVal, closedCasesVal, createCaseText;
	private String newCasesCount, closedCasesCount;
	private ProgressDialog dialog;
	private MessageReceiver messageReceiver;
	private RelativeLayout newCases, closedCases;
	private Handler handler;
	/**
	 * Collects one line per failed count; a non-empty value makes the posted UI step show an error
	 * alert.
	 */
	private String errorText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Made on the UI thread so the worker running loadData can post its view updates back
		// here.
		handler = new Handler();

		setContentView(R.layout.myday_cases);
		
		bean = new Case(getApplicationContext());
		
		newCasesVal = (TextView)findViewById(R.id.new_cases_val);
		newCasesImg = (ImageView)findViewById(R.id.new_cases_img);
		closedCasesVal = (TextView)findViewById(R.id.closed_cases_val);
		closedCasesImg = (ImageView)findViewById(R.id.closed_cases_img);
		createCaseText = (TextView)findViewById(R.id.create_case_text);
		createCaseImg = (ImageView)findViewById(R.id.create_case_img);
		newCases = (RelativeLayout)findViewById(R.id.new_cases_layout);
		closedCases = (RelativeLayout)findViewById(R.id.closed_cases_layout);
		
		// The image and the text both open the editor through createCase.
		createCaseImg.setOnClickListener(new View.OnClickListener() 
		{
	        public void onClick(View v)
	        {			
	        	createCase();
			}
		});
		
		createCaseText.setOnClickListener(new View.OnClickListener() 
		{
	        public void onClick(View v)
	        {			
	        	createCase();
			}
		});
		
		// Dismissed either in the no-connection branch or by the runnable that loadData posts.
		dialog = ProgressDialog.show(this, null,  "Please Wait...");
		
		if(ConnectionHelper.isConnectionAvailable(getApplicationContext()))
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
			AlertHelper.showAlert(this, "No Connectivity Found", null, false);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// onCreate always assigns dialog, so it is set by the time the activity is destroyed.
		dialog.dismiss();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
	
	public void createCase()
	{
		//making sure a fresh case is edited
	    	CaseDetailView.caseObj = new Case(getApplicationContext());
    	
		// Request code 2 must match the check in onActivityResult, or a saved case will not
		// refresh the counts.
		Intent intent = new Intent(MyDayCases.this, CaseEditView.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		startActivityForResult(intent, 2);
	}
	
	public void loadData()
	{
		createNewCasesWhere();
		try
		{
			newCasesCount = QueryHelper.getCountForMyDay(bean, where);
			
			if(!newCasesCount.equalsIgnoreCase("0"))
			{
				// The row layout and its image get the same setup, so either one carries the same
				// where clause and caption; 12 open cases give "Showing XX of 12 Open Cases".
				ClickHelper.setMyDayClick(this, newCases, where, "Cases", "Showing XX of "+newCasesCount+" Open Cases");
				ClickHelper.setMyDayClick(this, newCasesImg, where, "Cases", "Showing XX of "+newCasesCount+" Open Cases");
			}
		}
		catch(Exception e)
		{
			// A failure shows as 0 and appends one error line, and the closed-case query still
			// runs.
			newCasesCount = "0";
			errorText += "New Cases Count Error --> "+e.getClass().getCanonicalName()+": "+e.getMessage()+"\n";
		}
		
		createClosedCasesWhere();
		try
		{
			closedCasesCount = QueryHelper.getCountForMyDay(bean, where);
			
			if(!closedCasesCount.equalsIgnoreCase("0"))
			{
				ClickHelper.setMyDayClick(this, closedCases, where, "Cases", "Showing XX of "+closedCasesCount+" Closed Cases");
				ClickHelper.setMyDayClick(this, closedCasesImg, where, "Cases", "Showing XX of "+closedCasesCount+" Closed Cases");
			}
		}
		catch(Exception e)
		{
			closedCasesCount = "0";
			errorText += "Closed Cases Count Error --> "+e.getClass().getCanonicalName()+": "+e.getMessage()+"\n";
		}
		
		// Posted after both queries, so both counts appear together before the dialog goes away.
		handler.post(new Runnable()
		{
			public void run()
			{
				newCasesVal.setText(newCasesCount);
				closedCasesVal.setText(closedCasesCount);
				
				dialog.dismiss();
				
				if(!errorText.equalsIgnoreCase(""))
					AlertHelper.showAlert(MyDayCases.this, "Error!", errorText, true);
			}
		});
    }
	
	private void createNewCasesWhere()
	{
		where = "cases.status = 'New'";
	}
	
	/**
	 * Closed means any status other than New, In Progress or Pending Input, limited to recently
	 * entered cases.
	 */
	private void createClosedCasesWhere()
	{
		where = "cases.status != 'New' AND cases.status != 'In Progress' AND cases.status != 'Pending Input'";
    	
    	// Preferences load on first use here because liveData chooses the SQL dialect below.
    	if(!UserPreferences.loaded)
	    	UserPreferences.loadPrefernces(getApplicationContext());
    	
    	// With liveData the clause uses MySQL functions (date_sub, current_date, interval 30 day);
    	// otherwise it uses SQLite's date('now', '-1 month'), so the window is 30 days in one case
    	// and one month in the other.
    	if(UserPreferences.liveData)
    		where += " AND DATE(cases.date_entered) >= date_sub(current_date(), interval 30 day)";
    	else
    		where += " AND cases.date_entered >= date('now', '-1 month')";
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		this.unregisterReceiver(messageReceiver);
	}	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// A new receiver on each resume, paired with the unregister in onPause.
		messageReceiver = new MessageReceiver();
		IntentFilter intentFilter = new IntentFilter("com.alraLor.MESSAGE_TO_CHILD");
		registerReceiver(messageReceiver, intentFilter);
	}
	
	//handling result from case edit view
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// Only a successful return from the editor started with code 2
		// reloads the counts; any other result goes to the superclass.
		if(requestCode == 2 && resultCode == RESULT_OK)
		{
			// Replaces the dialog field, so onDestroy and the posted runnable act on this new
			// dialog.
			dialog = ProgressDialog.show(this, null,  "Please Wait...");
			
			if(ConnectionHelper.isConnectionAvailable(getApplicationContext()))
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
				AlertHelper.showAlert(this, "No Connectivity Found", null, false);
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
    }	
}
