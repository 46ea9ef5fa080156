package alraLor.activities;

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
import android.widget.TabHost;
import android.widget.TextView;

import alraLor.bean.Case;
import alraLor.bean.Opportunity;
import alraLor.helper.AlertHelper;
import alraLor.helper.HtmlHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.TabHelper;

/**
 * Hosts two child tabs that read the static caseObj and opp directly, so caseObj must be set
 * before this activity starts and opp is filled in here before any tab is created.
 */
public class CaseDetailView extends TabActivity implements TabHost.OnTabChangeListener{
	public static Case caseObj;
	private TabHost tabHost;
	public static Opportunity opp;
	private TextView status;
	private MessageReceiver messageReceiver;
	
	private ProgressDialog dialog;
	private Handler handler=new Handler();
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.case_detail_view);
	    //Typeface
	    TextView title=(TextView)findViewById(R.id.title);
		title.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
 
		// start Loading
		dialog = ProgressDialog.show(this, null, "Loading...");
		// An empty id means there is no record to show; then no tabs are built, no receiver is
		// registered, and the loading dialog gives way to the alert.
		if(caseObj!=null && !caseObj.fields.get("id").value.equalsIgnoreCase("")){
			TextView name=(TextView)findViewById(R.id.case_name);
			TextView user=(TextView)findViewById(R.id.case_username);
			status=(TextView)findViewById(R.id.case_status);
			
			if(name!=null){
				name.setText(HtmlHelper.spannedString(caseObj.fields.get("name").value).toString());
			}
			if(status!=null){
				status.setTypeface(Typeface.createFromAsset(getAssets(), "georgia.ttf"));
				status.setText(caseObj.fields.get("status").value+"  ");
			}
			if(user!=null){
				user.setText(caseObj.fields.get("assigned_user_name").value+"  ");
			}
			
			// The related opportunity is fetched off the UI thread; tabs are only created after it
			// returns, because both child activities read opp in their onCreate.
			new Thread(new Runnable(){
				@Override
				public void run() {
					
					//Get Cases Related Opportunity
					opp=caseObj.getRelatedOpportunity();
					// Tab creation and dismissing the dialog must run on the UI thread, so they
					// are posted back through the handler created on it.
					handler.post(new Runnable(){
						@Override
						public void run() {
							// A screen destroyed meanwhile (onDestroy closed the dialog) builds nothing.
							if(!dialog.isShowing())
								return;
							setTabs();
							dialog.dismiss();
						}
					});
				}
			}).start();
			
			//Listen to events coming from child activities
			messageReceiver= new MessageReceiver();
			// The action string must match the one the child tabs broadcast with, or status
			// updates such as a resolve never reach the header.
			IntentFilter filter=new IntentFilter("com.alraLor.MESSAGE_TO_PARENT");
			registerReceiver(messageReceiver, filter);
		}else{
			dialog.dismiss();
			AlertHelper.showAlert(this, "Error!", "Unable to Find record.", false);
		}
	} 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
		// The receiver is only registered when a record was found, hence the null check; it is
		// released here however the screen ends (back, refreshViews or the system).
		if(messageReceiver!=null){
			unregisterReceiver(messageReceiver);
		}
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
	
	//Sets the tabs for this Activity.
	private void setTabs(){
		tabHost= getTabHost();
		
		Intent intent;
		TabHost.TabSpec spec;
		
		// tab select by default
		intent = new Intent().setClass(this, CaseDetailViewDetails.class);
      	// CLEAR_TOP is set on each tab intent, as it is for the refresh intent in refreshViews.
      	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("details").setIndicator(" ").setContent(intent);
		tabHost.addTab(spec);
		
		// tab
		intent = new Intent().setClass(this, CaseDetailViewRelatedOpp.class);
      	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("related_opp").setIndicator(" ").setContent(intent);
		tabHost.addTab(spec);
		
		tabHost.setCurrentTab(0);
		TabHelper.setTabLayout(tabHost);
		// Called once by hand so tab 0 shows its selected background before any real tab change
		// fires.
		onTabChanged(null);
		TabHelper.RemoveBottomStrip(tabHost);
		
		// The listener is attached last, after the tabs and layout exist, because onTabChanged
		// reads child 0 and 1 of the tab widget.
		tabHost.setOnTabChangedListener(this);
		
	}
	
	//TabEvent
	public void onTabChanged(String tabId) { 
		//reset all tabs
		tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.details_tab_def));
		// Both tabs are reset to their default drawable first, so only the current one ends up
		// selected; this assumes exactly two tabs.
		tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.related_opp_tab_def));

		switch(tabHost.getCurrentTab()) { 
			case 0: 
				tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.details_tab_selected));
	         	break; 
	        case 1: 
	        	tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.related_opp_tab_selected));
	         	 break; 
		} 
		
	} 
	
	//Activity Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.appt_detail_menu, menu);
		return true;
	}
	
	
	//Menu Item Clicked
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true; //return of this method this basically is to consume the event
		Intent intent=null;
		
		switch(item.getItemId()) {
			case R.id.edit:		
				intent=new Intent(this,CaseEditView.class);		
				break;
			case R.id.link_to:
				intent=new Intent(this,OppListView.class);
				intent.putExtra("returnID", true);
				break;
			default:
				break;
		}
		if(intent!=null){
			// Request code 1 is shared by edit and link_to; onActivityResult does not tell them
			// apart.
			startActivityForResult(intent, 1);
		}else{
			result=super.onOptionsItemSelected(item);
		}
		return result;

	}
	
	// Updated linked Opportunity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results that carry an oppID change the record; any other OK result with code 1 just
		// rebuilds the screen.
		if (1 == requestCode && RESULT_OK == resultCode){
			String pid=data.getStringExtra("oppID");
			String contactName=data.getStringExtra("contactName");
			if(pid!=null){
				caseObj.updateFieldValue("opportunity_id_c", pid);
				// The id is written back to itself, alongside the other fields, before the save.
				caseObj.updateFieldValue("id", caseObj.fields.get("id").value);
				caseObj.updateFieldValue("contactname_c", contactName);
				caseObj.updateFieldValue("contact_id_c", data.getStringExtra("contact_id4_c"));
				try{
					// save returns "-1" on failure; in that case the screen is not refreshed so
					// the alert stays visible.
					if(caseObj.save(false).equalsIgnoreCase("-1")){ // -1 if failed
						AlertHelper.showAlert(this, "Unable to Link Opportunity.", null, false);
						return;
					}
				}catch(Exception e){
					// As on "-1": the alert stays and the screen is not refreshed.
					AlertHelper.showAlert(this, e.getClass().getCanonicalName(), e.getMessage(), false);
					return;
				}
			}//END if(pid!=null){
			refreshViews();
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	
	}
	
	/**
	 * Restarts this activity so the header and both tabs are rebuilt from the updated static
	 * caseObj and a fresh opp lookup.
	 */
	public void refreshViews(){
	        final Intent intent = new Intent(this, CaseDetailView.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        finish();
	        startActivity(intent);
	}
	@Override
	public void onBackPressed() {
		// The statics are cleared here, not in onDestroy, so refreshViews keeps caseObj across the
		// restart while leaving the screen drops it.
		caseObj=null;
		opp=null;
		super.onBackPressed();
	}
	
	//get messages from child activities
	private class MessageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String statusVal=intent.getStringExtra("status");
						
			if(statusVal!=null){
				// Two trailing spaces match the padding set on the status text in onCreate.
				status.setText(statusVal+"  ");

			}
		}
	}
}
