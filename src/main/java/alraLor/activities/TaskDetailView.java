/*
 * Displays one task as a header plus two tabs, one for details and one for the related
 * opportunity. It works from the static task and opp fields, which the tab activities read too.
 * onCreate fills the header from the task, then loads the related opportunity on a background
 * thread and builds the tabs on the UI thread once opp is set. A broadcast receiver lets the tabs
 * update the header's due date and status. The edit and link menu items both return with request
 * code 1; an OK result may link the chosen opportunity, then saves the task and restarts this
 * screen. Pressing back clears task and opp.
 */
package alraLor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import alraLor.bean.Opportunity;
import alraLor.bean.Task;
import alraLor.helper.AlertHelper;
import alraLor.helper.DateHelper;
import alraLor.helper.HtmlHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.TabHelper;

public class TaskDetailView extends TabActivity implements TabHost.OnTabChangeListener {
	private Handler handler = new Handler();
	private TabHost tabHost;
	private ProgressDialog dialog;
	
	private MessageReceiver messageReceiver;
	
	//Views
	private TextView status;
	/**
	 * status, dueDate and taskChecked are assigned only when a task is found, which is also the
	 * only branch that registers MessageReceiver.
	 */
	private TextView dueDate;
	private ImageView taskChecked;
	
	//Global Objects
	public static Task task;
	/**
	 * task is set by whatever opens this screen, and opp by the load in onCreate. Both are read by
	 * the tab activities and outlive this instance until onBackPressed clears them.
	 */
	public static Opportunity opp;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.task_detail_view);
        
        //Set title.
        TextView title 	= (TextView) findViewById(R.id.title);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
        
        // Stays open until the opportunity has loaded and the tabs are built, or until the error
        // path below shows its alert.
        dialog = ProgressDialog.show(this, null, "Loading...");
        
        // A missing task, or one whose id field is empty, goes to the error alert in the else
        // branch instead.
        if(task != null && !task.fields.get("id").value.equalsIgnoreCase("")){
        	TextView name 	= (TextView) findViewById(R.id.task_name);
        	TextView user  	= (TextView) findViewById(R.id.task_username);
        	status  		= (TextView) findViewById(R.id.task_status);
        	dueDate			= (TextView) findViewById(R.id.due_date);
        	taskChecked		= (ImageView) findViewById(R.id.task_check_icon);
        	
	    	if(name != null) 
	    		name.setText(HtmlHelper.spannedString(task.fields.get("name").value).toString());
	    	
	    	if(status != null) {
	    		String stat = task.fields.get("status").value;
	    		status.setText(stat + "  ");
	    		status.setTypeface(Typeface.createFromAsset(getAssets(), "georgia.ttf"));
	    		
	    		// The status is compared after trimming and ignoring case, so " completed " also
	    		// shows the check icon.
	    		if(stat.trim().equalsIgnoreCase("Completed"))
	        		taskChecked.setVisibility(View.VISIBLE);
	    	}
	    	
	    	if(user != null)
	    		user.setText(task.fields.get("assigned_user_name").value + "  ");
	    		
	    	if(dueDate != null) 
	        	dueDate.setText(DateHelper.toDisplay(task.fields.get("date_due").value) + "  ");
	    	
	    	//get opportunity
	    	new Thread(new Runnable(){
	    		public void run(){
	    			// Runs off the UI thread. The result reaches the views only through the
	    			// runnable posted to the handler.
	    			opp = task.getRelatedOpportunity();
	    			
	    			handler.post(new Runnable(){
		    			public void run(){
			    			// A screen destroyed meanwhile (onDestroy closed the dialog) builds nothing.
			    			if(!dialog.isShowing())
			    				return;
			    			// The tabs are built only now, after opp is set, because the details
			    			// tab reads TaskDetailView.opp when it is created.
			    			setTabs();
		    				
				    		dialog.dismiss();
		    			}
	    			});
	    		}
	    	}).start();
	    	
	    	messageReceiver = new MessageReceiver();
	    	// Tab messages arrive as broadcasts with this action, and the receiver stays
	    	// registered until onDestroy.
	    	IntentFilter intentFilter = new IntentFilter("com.alraLor.MESSAGE_TO_PARENT");
	    	
	    	registerReceiver(messageReceiver, intentFilter);
        } else {
        	dialog.dismiss();
        	AlertHelper.showAlert(this, "Error!", "Unable to Find record.", false);
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	dialog.dismiss();
    	// Registered only when a task was found; released here however the screen ends (back,
    	// refreshViews or the system).
    	if(messageReceiver != null)
    		unregisterReceiver(messageReceiver);
    	MemoryHelper.cleanMemory(findViewById(R.id.rootView));
    }
    
    /**
     * Adds the details tab at index 0 and the related-opportunity tab at index 1, both with blank
     * labels. Their look comes only from the background drawables that onTabChanged sets.
     */
    private void setTabs(){
	    tabHost = getTabHost();
	    Intent intent;
	    TabHost.TabSpec spec;
	    
	    intent = new Intent().setClass(this, TaskDetailViewDetails.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        spec = tabHost.newTabSpec("details").setIndicator(" ").setContent(intent);
        
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, TaskDetailViewRelatedOpp.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        spec = tabHost.newTabSpec("related_opp").setIndicator(" ").setContent(intent);
        
        tabHost.addTab(spec);
        
        tabHost.setCurrentTab(0);
	    
	    TabHelper.setTabLayout(tabHost);
		// Called directly so the first tab is painted as selected, since the listener is attached
		// only at the end.
		onTabChanged(null);
		
	    TabHelper.RemoveBottomStrip(tabHost);
	    
	    tabHost.setOnTabChangedListener(this);
	}
    
    /**
     * Resets both tabs to their default drawable, then marks the current tab as selected. For
     * example, switching to tab 1 leaves tab 0 on details_tab_def and gives tab 1
     * related_opp_tab_selected. tabId is not read, which is why setTabs can pass null. Tab
     * children 0 and 1 must both exist.
     */
    public void onTabChanged(String tabId) {
    	tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.details_tab_def));
		tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.related_opp_tab_def));
    
		switch(tabHost.getCurrentTab()){
			case 0:
				tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.details_tab_selected));
				break;
			case 1:
				tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.related_opp_tab_selected));
				break;
		}
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.appt_detail_menu, menu);
	    return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Both menu choices share request code 1, so onActivityResult handles a finished edit and
    	// a picked opportunity in one branch.
    	Intent intent = null;
		
    	switch (item.getItemId()) {
			case R.id.edit:
				intent = new Intent(this, TaskEditView.class);
				break;
			case R.id.link_to:
				intent = new Intent(this, OppListView.class);
				// The result of OppListView is read below as the extras oppID, contactName and
				// contact_id4_c.
				intent.putExtra("returnID", true);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
	    
		if(intent != null)
			startActivityForResult(intent, 1);
		
		return true;
	}
    
    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	if(1 == requestCode && Activity.RESULT_OK == resultCode) {
    		String pid = data.getStringExtra("oppID");
    		String contactName = data.getStringExtra("contactName");
    		
    		// Without oppID, for example after an edit, nothing is saved here and the screen is
    		// only refreshed.
    		if(pid != null){
    			// Points the task at the chosen record: the parent becomes that Opportunities id,
    			// and the contact fields take the name and the contact_id4_c value returned with
    			// it.
    			task.updateFieldValue("parent_id", pid);
    			task.updateFieldValue("id", task.fields.get("id").value);
    			task.updateFieldValue("parent_type", "Opportunities");
    			task.updateFieldValue("contact_name", contactName);
    			task.updateFieldValue("contact_id", data.getStringExtra("contact_id4_c"));
    			try{
    				String saveResult = task.save(false);
    				
    				// save returns "-1" on failure. In that case the alert is shown and the screen
    				// is not refreshed.
    				if(saveResult.equalsIgnoreCase("-1")) {
    					AlertHelper.showAlert(this, "Unable to Link Opportunity.", null, false);
    					return;
    				}
    			}
    	    	catch(Exception e){
    	    		// As on "-1": the alert stays and the view is not refreshed.
    	    		AlertHelper.showAlert(this, e.getClass().getCanonicalName(), e.getMessage(), false);
    	    		return;
    	    	}
    		}
    					
    		refreshViews();
    	} else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
	}
    
    /**
     * finish ends this instance and a fresh one is started. The static task and opp survive, so
     * the new instance shows the same task with its updated values.
     */
    public void refreshViews(){
    	Intent intent = new Intent(this, TaskDetailView.class);
    	
    	finish();
    	
		startActivity(intent);
    }
    
    @Override
    public void onBackPressed(){
    	//reset global vars.
    	task = null;
    	opp = null;
    	
    	super.onBackPressed();
    }
    
    /**
     * Updates the header from tab messages, and either extra may be absent. A "date" extra sets
     * the new due date and hides the check icon. A "status" extra sets the status and shows the
     * icon when it equals "Completed" after trimming, ignoring case.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String date = intent.getStringExtra("date");
        	
        	if(date != null){
        		dueDate.setText(date + "  ");
        		taskChecked.setVisibility(View.GONE);
        	}
        	
        	String statusVal = intent.getStringExtra("status");
        	
        	if(statusVal != null){
        		status.setText(statusVal + "  ");
        		
        		if(statusVal.trim().equalsIgnoreCase("Completed"))
	        		taskChecked.setVisibility(View.VISIBLE);
        	}
        	
        }
    }
}
