/*
 * Shows one module's records as a paged list for the MyDay tabs. The module, a where clause and a
 * "Showing X of Y" message come from the intent extras; getList fetches 20 records at a time from
 * offset, appends them to beans and posts a rebuilt adapter, the message and the scroll position
 * to the UI thread. Pull-to-refresh runs GetMoreResult, which moves offset past the rows held and calls
 * getList again. Tapping a row puts the chosen bean in a static field of its detail activity and
 * opens it. Back switches the parent tab host so another tab is shown.
 */
package alraLor.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import alraLor.bean.Appointment;
import alraLor.bean.Call;
import alraLor.bean.CallTracking;
import alraLor.bean.Case;
import alraLor.bean.Opportunity;
import alraLor.bean.SugarBean;
import alraLor.helper.AlertHelper;
import alraLor.helper.DateHelper;
import alraLor.helper.HtmlHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.MydayHelper;
import alraLor.pulltorefresh.library.PullToRefreshBase;
import alraLor.pulltorefresh.library.PullToRefreshListView;

public class NewMyDayListView extends ListActivity implements
		AdapterView.OnItemClickListener {
	private ProgressDialog dialog;
	private MyDayListAdapter adapter;
	private Handler handler = new Handler();
	private String module;
	private String where;
	/**
	 * Index of the first record of the latest page; it grows by 20 for each pull-to-refresh.
	 */
	private int offset = 0;
	private SugarBean[] beans;
	private PullToRefreshListView listTable;
	private String countMsg;
	/**
	 * The number in the message that is currently shown, replaced with the new total after each
	 * page is appended.
	 */
	private String previousCount;
	/**
	 * Set once the first pull-to-refresh happens, so later pages scroll to offset-4 and not to
	 * offset.
	 */
	private boolean refreshed;
	private TextView recordsCountText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myday_listview);
		Bundle extras = getIntent().getExtras();
		module = extras.getString("module");
		where = extras.getString("whereClause");
		countMsg = extras.getString("message");
		// Starts from MydayHelper's currCount, which the "X of" part of the incoming message is
		// expected to contain.
		previousCount = MydayHelper.currCount;
		listTable = (PullToRefreshListView) findViewById(R.id.myday_list_view);
		listTable.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {						
			public void onRefresh() {
				refreshed = true;
				new GetMoreResult().execute();
			}
		});
		recordsCountText = (TextView) findViewById(R.id.myDayListDetail);
		// Uses the parent activity as the dialog's context; only getList's posted runnables
		// dismiss it.
		dialog = ProgressDialog.show(getParent(), null , "Please Wait...");
		new Thread(new Runnable() {
			public void run() {
				getList();
			}
		}).start();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
	
	/**
	 * Runs off the UI thread, from onCreate's thread or from GetMoreResult. Every path ends by
	 * posting a new adapter built over the current beans array. Since the appended results go into
	 * a fresh array, an existing adapter never sees them.
	 */
	public void getList() {
		SugarBean bean = getBean(module);		
		try {
			// Meetings and Calls are sorted by start date and other modules by entry date, newest
			// first; getView picks its date field the same way.
			String orderBy = "date_entered";
			if(module.equalsIgnoreCase("Meetings")){
				orderBy = "date_start";
			}else if(module.equalsIgnoreCase("Calls")){
				orderBy = "date_start";
			}
			// Fetches at most 20 rows starting at offset.
			SugarBean[] newBeans = bean.retrieveAll(this.where, orderBy+" desc", offset, 20);	
			if(beans == null){
				beans = newBeans;
			}
			else if(newBeans.length > 0){
				// Merges the old and new pages into a new array of the summed length, old records
				// first.
				SugarBean []merged=new SugarBean[beans.length + newBeans.length];
		        System.arraycopy(beans, 0, merged, 0, beans.length);
		        System.arraycopy(newBeans, 0, merged, beans.length, newBeans.length);
		        beans = merged;
			}				
			if(newBeans.length > 0){
				// Example: previousCount "20", offset 20, 15 new rows gives 35, so "Showing 20 of
				// 57" becomes "Showing 35 of 57" and previousCount becomes "35".
				int newCount = offset + newBeans.length;
				this.countMsg = this.countMsg.replace(previousCount+" of", newCount+" of");
				previousCount = newCount+"";
			}
		} catch (final Exception e){				
			handler.post(new Runnable(){
				public void run() {
					AlertHelper.showAlert(NewMyDayListView.this, e.getClass().getCanonicalName(), e.getMessage(), true);
					adapter = new MyDayListAdapter(NewMyDayListView.this, R.layout.myday_list_cell, beans);
					NewMyDayListView.this.setListAdapter(adapter);
					recordsCountText.setText(countMsg);
					if(refreshed){
						setSelection(offset-4);
					} else{
						setSelection(offset);
					}
					dialog.dismiss();
				}				
			});	
			// The pages loaded earlier stay (an empty array when none was).
			if(beans == null){
				beans = new SugarBean[0];
			}
		}
		
		handler.post(new Runnable(){
			public void run() {				
				adapter = new MyDayListAdapter(NewMyDayListView.this, R.layout.myday_list_cell, beans);					
				NewMyDayListView.this.setListAdapter(adapter);
				recordsCountText.setText(countMsg);
				// After a refresh, offset-4 keeps a few rows of the earlier page in view; with
				// offset 40 the selection is row 36.
				if(refreshed){
					setSelection(offset-4);
				} else{
					setSelection(offset);
				}
				dialog.dismiss();
			}			
		});
	}

	/**
	 * Maps a module name to an empty bean to query; an unrecognised name gives null.
	 */
	private SugarBean getBean(final String module) {
		if (module.equalsIgnoreCase("Opportunities")) {
			return new Opportunity(getApplicationContext());
		} else if (module.equalsIgnoreCase("Meetings")) {
			return new Appointment(getApplicationContext());
		} else if (module.equalsIgnoreCase("Calls")) {
			return new Call(getApplicationContext());
		}else if (module.equalsIgnoreCase("Cases")) {
			return new Case(getApplicationContext());
		}else if (module.equalsIgnoreCase("Call_Tracking")) {
			return new CallTracking(getApplicationContext());
		}
		
		return null;		
	}

	/**
	 * The row's tag holds its position as a string, set in getView.
	 */
	public void onItemClick(AdapterView<?> listView, View view, int position,long id) {		
		this.loadDetail(Integer.parseInt((String)view.getTag()));

	}
	/**
	 * The detail activities read their bean from a static field, so it is set before the intent
	 * starts. Call_Tracking has no branch, so its rows open nothing.
	 */
	private void loadDetail(int index){
		Intent intent = null;
		if (module.equalsIgnoreCase("Opportunities")) {
			OppDetailView.opp = (Opportunity) beans[index];						
			intent = new Intent(NewMyDayListView.this, OppDetailView.class);										
		}else if (module.equalsIgnoreCase("Meetings")) {
			ApptDetailView.appt = (Appointment) beans[index];						
			intent = new Intent(NewMyDayListView.this, ApptDetailView.class);										
		}else if (module.equalsIgnoreCase("Calls")) {
			CallDetailView.call = (Call) beans[index];						
			intent = new Intent(NewMyDayListView.this, CallDetailView.class);										
		}else if (module.equalsIgnoreCase("Cases")) {
			CaseDetailView.caseObj = (Case) beans[index];						
			intent = new Intent(NewMyDayListView.this, CaseDetailView.class);										
		}
		
		if(intent != null){
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	/**
	 * A tab host does nothing when asked for the tab it already shows, so it is first moved to
	 * another tab and then to the target one. Static flags on the other tab classes are set before
	 * that first switch.
	 */
	public void onBackPressed() {	
		TabHost tabHost = NewMyDay.GetMyDayTabHost();
		if(module.equalsIgnoreCase("Opportunities")){
			NewMyDayCalls.doNotLoad = true;
			NewMyDayNewLeads.loadNotResponded = false;
			tabHost.setCurrentTab(1);
			tabHost.setCurrentTab(0);			
		} else if(module.equalsIgnoreCase("Calls") || module.equalsIgnoreCase("Call_Tracking")){
			NewMyDayNewLeads.doNotLoad = true;
			tabHost.setCurrentTab(0);
			tabHost.setCurrentTab(1);
		} else if(module.equalsIgnoreCase("Meetings")){
			NewMyDayNewLeads.doNotLoad = true;
			tabHost.setCurrentTab(0);
			tabHost.setCurrentTab(2);			
		}else if(module.equalsIgnoreCase("Cases")){
			NewMyDayNewLeads.doNotLoad = true;
			tabHost.setCurrentTab(0);
			tabHost.setCurrentTab(3);			
		}
	}
	
	
	public boolean onCreateOptionsMenu(Menu menu) {	    
	    MenuInflater inflater = getMenuInflater();	    
	    inflater.inflate(R.menu.refresh_menu, menu);	    
	    return true;
	}	
	
	/**
	 * Rebuilds the adapter from the current beans and returns to one row past the first visible
	 * one, e.g. from 5 to 6.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int position;
	    switch (item.getItemId()) {	        
	        case R.id.refresh_menu:
	        	position = getListView().getFirstVisiblePosition();
	        	loadAdapter();
	        	setSelection(position + 1);
	            break;	        
	    }
	    return true;
	}
	
	private void loadAdapter(){
		setListAdapter(new MyDayListAdapter(this, R.layout.myday_list_cell, beans));
	}
	
	// this will load more result
	private class GetMoreResult extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {				
				offset = beans.length;
				getList();
			} catch (Exception e) {
				AlertHelper.logError(e.getClass().getCanonicalName(),
						e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// refresh list view after done loading more records
			adapter.notifyDataSetChanged();
			// update ListView
			listTable.onRefreshComplete();
			super.onPostExecute(result);
		}

	}
	

	/**
	 * Shares the array it was built with, so each newly built beans array needs a new adapter.
	 */
	private class MyDayListAdapter extends ArrayAdapter<SugarBean> {

		private SugarBean[] items;
		private int textViewResourceId;

		public MyDayListAdapter(Context context, int textViewResourceId,
				SugarBean[] items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.textViewResourceId = textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final SugarBean beanObject = items[position];

			// Inflates a cell only when there is no recycled view to reuse.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(textViewResourceId, null);
			}
			beanObject.getFieldValue("name");
			final RelativeLayout row = (RelativeLayout) v.findViewById(R.id.tableRow);

			if (beanObject != null) {
				TextView title = (TextView) v.findViewById(R.id.title_text);
				TextView detail = (TextView) v.findViewById(R.id.detail_text);				

				if (title != null) {
					// The name field passes through HtmlHelper and is reduced to plain text.
					title.setText(HtmlHelper.spannedString(beanObject.fields.get("name").value).toString());
				}

				if (detail != null) {
					String displayDate="date_entered";
					if(module.equalsIgnoreCase("Meetings") || module.equalsIgnoreCase("Calls")){
						displayDate="date_start";
					}
					detail.setText(DateHelper.toDisplay(beanObject.fields.get(displayDate).value));
				}				

				// The tag stores the position so both the row listener and onItemClick can find
				// the bean in beans.
				v.setTag(""+position);
				row.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						loadDetail(Integer.parseInt((String)v.getTag()));						
					}					
				});
			}
			return v;
		}

	}


}
