/*
 * Lists appointments 20 at a time, newest start date first, with an optional search filter.
 * generateList finishes the where clause and runs fetchBeans on a worker thread; fetchBeans
 * appends each page to beans and posts loadAdapter to the UI thread, while a pull-to-refresh
 * gesture fetches the next page through GetMoreResult. Tapping a row puts that record into the
 * static ApptDetailView.appt and opens the detail screen; on return the row is redrawn, or the
 * whole list reloaded after a new record was saved. beans, offset and where are shared by all
 * these steps.
 */
package alraLor.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.bean.Appointment;
import alraLor.bean.SugarBean;
import alraLor.bean.User;
import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.DateHelper;
import alraLor.helper.HtmlHelper;
import alraLor.helper.MemoryHelper;
import alraLor.pulltorefresh.library.PullToRefreshBase;
import alraLor.pulltorefresh.library.PullToRefreshListView;

/**
 * This activity displays all appts in a list view. It generates a Appointments list view,
 * and each list item is displayed in its own cell view.
 * 
 */
public class ApptListView extends ListActivity implements AdapterView.OnItemClickListener {
   
    /**Appointment bean used to query records*/
	private Appointment bean;

    /**List of Opportunity/Appointments*/
	private SugarBean beans[];

	/**Appointment/Opportunity list Generic Adapter*/
	private ApptListAdapter adapter;
	
	/**Relative layout is the top level layout for no record message*/
	private RelativeLayout noRecords;

    /**Row view of the currently selected record*/
    private View selectedRow = null;
    
    /**Pull to refresh List View is used to display the list of appointments*/
    private PullToRefreshListView listTable;

    /**
     * Index into beans of the record last opened; with selectedRow it lets refreshSelectedRecord
     * redraw just that row.
     */
    private int selectedRec;

    /**The paging limit is 20 records*/
	private int offset = 0;
	
	/**Filter string for search functionality*/
	private String where =  null;

	/**Mind the Thread*/
	private Handler handler = new Handler();
	
	/**Progress dialog shown while loading records*/
	private ProgressDialog dialog;
	
	/**Search field and search button*/
    private EditText searchEdit;
    private Button searchButton;

    
    /**
     * Set by the first pull-to-refresh and never cleared; while true, loadAdapter scrolls three
     * rows above the newest page.
     */
    private boolean refreshed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appt_list_view);
        
        //Get an apppt bean object to allow interaction with database
        bean 		= new Appointment(getApplicationContext());
        
        //set title bar font
        TextView title = (TextView)findViewById(R.id.title);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
        
        
        listTable = (PullToRefreshListView) findViewById(R.id.appt_list_view);
	    // The pull gesture loads the next page rather than reloading the first one.
	    listTable.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() {
				refreshed = true;
			    new GetMoreResult().execute();
			}
		});
        
        noRecords 	= (RelativeLayout)findViewById(R.id.no_record);
        
        //set search field and button fields
		searchEdit = (EditText)findViewById(R.id.search_edit);
		searchButton = (Button)findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performSearch();
				ClickHelper.hideKeypad(ApptListView.this,searchEdit);
			}
		});
		
        // now populate the activity with list of appts
        generateList();
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		//clean up memory from this activity
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}

    //user has requested for a search query...
	public void performSearch(){
		//if search field is not blank
		if(!searchEdit.getText().toString().trim().equalsIgnoreCase("")){
			//escape the search text for use inside SQL string literals
			String search = searchEdit.getText().toString().trim();
			// Backslashes are doubled only for liveData, and single quotes are doubled in both
			// modes so the text stays inside the '...' literals; e.g. O'Neil becomes O''Neil.
			if(UserPreferences.liveData)
				search = search.replace("\\", "\\\\");
			search = search.replace("'", "''");
			
			//create filter string
			where = "(meetings.name like '%"+search+"%' OR ";
			where += "meetings_cstm.contact_id_c IN (Select id from contacts where ";		
			// liveData builds the full name with CONCAT, the local database with the || operator;
			// either way searching "ann" matches a contact "Ann Lee" through first name, space,
			// last name.
			if(UserPreferences.liveData)
				where += "CONCAT(first_name, ' ', last_name)";
	    	else
	    		where += "first_name||' '||last_name";
			where += " like '%"+search+"%'))";
			
			//restart list from first record
			offset = 0;
			// Clearing beans makes fetchBeans start a new list instead of appending to the earlier
			// results.
			beans = null;
			selectedRow = null;
			
			//fetch records to re-load the list view
			generateList();	
		}
	}
	
    /**
     * This function lets you populate the view with list of Appointment.
     * If there are no Appointments, then it will show no record message, 
     * else it will load each record instance in a cell view of the list and display 
     * the records.
     */
	public void generateList(){
		//Pull in the required Data for the List and pass it into a new Adapter instance
		//each cell can then access items individually
		dialog = ProgressDialog.show(this,null,"Please Wait...");
		
		//execute a search thread
		new Thread(new Runnable() {
			// where is modified in place: null becomes just the name clause, while a search filter
			// gets " AND " plus that clause, e.g. "(meetings.name like '%x%' OR ...) AND
			// (meetings.name IS NOT NULL ...)". GetMoreResult calls fetchBeans directly, so the
			// clause is added once per new list.
			public void run() {
			  //set search filter
			  if(where == null)
				where = "";
			  else{
				where += " AND ";
			  }
			  
			  //only list appointments that have a name
			  where += "(meetings.name IS NOT NULL AND meetings.name!='(null)' AND meetings.name!='')";
							    	
			  //now fetch records with search filter
			  fetchBeans();	
			}
		}).start();
	}
 
	//this function retrieves the next page of records
	public void fetchBeans(){
		try{
			SugarBean[] newBeans = bean.retrieveAll(where,"date_start desc",offset,20);
	
			// An empty page leaves beans unchanged; otherwise pages are joined, e.g. 20 held plus
			// 5 fetched gives 25 entries with the new ones at 20 to 24.
			if(newBeans.length > 0){
				//if this is new search, instantiate the list, else merge the fetched list
				//with older list
				if(beans == null)
					beans = newBeans;
				else{
					SugarBean[] merged = new SugarBean[beans.length+newBeans.length];
					System.arraycopy(beans, 0, merged, 0, beans.length);
					System.arraycopy(newBeans, 0, merged, beans.length, newBeans.length);
					beans = merged;
				}
			}
		}catch(final Exception e){
			// After the alert is posted, execution continues below, so the dialog is still
			// dismissed and the list shows earlier rows or the no-records view.
			handler.post(new Runnable() {
				public void run() {
		    		AlertHelper.showAlert(ApptListView.this, e.getClass().getCanonicalName(), e.getMessage(), true);
		    		//show special alert for database debug.
		    		if(!UserPreferences.liveData)
		    			AlertHelper.showAlert(ApptListView.this, "Database Not Found!", "Please Download database from Settings module.", false);
				}
			});			
		}
		
		// Guarantees loadAdapter an array, so a failed first fetch shows the empty state.
		if(beans == null)
			beans = new SugarBean[0];
		
		//now update UI
		handler.post(new Runnable() {
			public void run() {
				loadAdapter();
				dialog.dismiss();
			}
		});
    }
    
    private void loadAdapter(){
		adapter = new ApptListAdapter(this, R.layout.appt_list_cell, beans);	
		setListAdapter(adapter);
		
		// Example: after two pulls offset is 40, so the list scrolls to row 37, keeping three
		// earlier rows visible above the new page.
		if(refreshed)
			this.setSelection(offset-3);
		else
			this.setSelection(offset);
		
		if(beans.length == 0){
			 noRecords.setVisibility(RelativeLayout.VISIBLE);
			 listTable.setVisibility(RelativeLayout.GONE);
			 
			 //hide search button if there is no record found....
			 if(searchEdit.getVisibility() != RelativeLayout.VISIBLE)
				 searchButton.setVisibility(RelativeLayout.GONE);
		}
		else{
			 noRecords.setVisibility(RelativeLayout.GONE);
			 listTable.setVisibility(RelativeLayout.VISIBLE);
			 searchButton.setVisibility(RelativeLayout.VISIBLE);
		}
    }
       
    /**
     * Click listener for each of the items in the list.
     * Loads the detail view for the clicked appointment.
    * <p/>
    * 
    */
   public void onItemClick(AdapterView<?> listView, View view, int rec, long id) {
	   // The tag is the row position as a string, set in getView, and indexes beans.
	   loadDetail(Integer.parseInt((String)view.getTag()),view);
   }
   
   /**This function load detail view for the selected record*/
   private void loadDetail(int rec,View view){
	   //set selected object and load detail view
	   ApptDetailView.appt = (Appointment) beans[rec];
	   selectedRec = rec;
	   selectedRow = view;
	   
	   Intent i = new Intent(this, ApptDetailView.class);
	   i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   startActivityForResult(i,0);	   
   }
   
   //Functions to add options in a menu.
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.appt_list_menu, menu);
      return true;
   }
   
   //Handle selection of an option, usually identified by its menu id.
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.refresh_menu:
        	 refreshListView();
            break;
         case R.id.add:
	         // A new empty Appointment in the shared slot makes ApptEditView create a record;
	         // request code 2 lets onActivityResult reload the list after a save.
	         ApptDetailView.appt = new Appointment(getApplicationContext());
	      	 Intent i = new Intent(this, ApptEditView.class);
	      	 i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 startActivityForResult(i,2);
	         break;
         case R.id.clear_search:
        	 // Once generateList has run, where holds at least the name clause, so this resets the
        	 // filter and beans for an unfiltered list.
        	 if(where != null){
        		 where = null;
 			 	 beans = null;
 			 	 selectedRow = null;
 			 	 offset = 0;
 			 	 searchEdit.setText("");
 			 	 generateList();
        	 }
        		 
            break;
      }
      return true;
   }      
   
  //when user chooses to edit the detail fields return from Edit module
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
    	//check if its new record creation, if yes, re-load the entire list
    	//else simply refresh the selected row record
    	if(requestCode == 2 && resultCode == RESULT_OK){
    		 // Restarting from the first page with no filter puts the new record at its place in
    		 // date order.
    		 beans = null;
    		 selectedRow = null;
			 offset = 0;
			 where =  null;
    		 generateList();
    	}else
    		refreshSelectedRecord();
	}
    
    /**menu action to refresh the list view*/
	private void refreshListView(){
		int position = this.getListView().getFirstVisiblePosition();
		loadAdapter();		
		setSelection(position);
	}
	
	//this function refreshes the selected row while its view still shows that record (the list
	//reuses row views as it scrolls; getView draws the record when it scrolls back in).
	private void refreshSelectedRecord(){
		//if a row should be updated, then refresh that row only
		if(selectedRow != null && (""+selectedRec).equals(selectedRow.getTag())){
			//refresh only this one record
			SugarBean beanObject = beans[selectedRec];
			
			//now re-set the line item on the list
			if(beanObject != null)
				populateListeItem(selectedRow,beanObject);
		}
	}
	
	//this method helps populate the list item
	private void populateListeItem(View view,SugarBean apptBean){
		TextView nameView 		= (TextView) view.findViewById(R.id.appt_name);
		TextView detailView 	= (TextView) view.findViewById(R.id.detail_text);
		TextView contactView 	= (TextView) view.findViewById(R.id.contact_name);
		
		if(nameView != null){
			nameView.setText(HtmlHelper.spannedString(apptBean.fields.get("name").value).toString());
		}
		if(detailView != null){
			String user 	= apptBean.getFieldValue("assigned_user_name");
			// When a row has a user id but no cached name, the name is looked up, stored in the
			// bean and saved, so later redraws skip the lookup; this runs on the UI thread while
			// the row is drawn. On failure the error is logged and the row shows an empty user.
			if(user.equalsIgnoreCase("") && !apptBean.getFieldValue("assigned_user_id").equalsIgnoreCase("")){
				//fetch user object and load user name in appt object
				User userObject = new User(this);
				try{
					userObject.retrieve(apptBean.getFieldValue("assigned_user_id"));
					// E.g. "Ann" and "Lee" give "Ann Lee"; trim drops the space when either part
					// is empty.
					user 	= userObject.getFieldValue("first_name")+" "+userObject.getFieldValue("last_name");
					apptBean.updateFieldValue("assigned_user_name", user.trim());
					apptBean.save(false);
				}catch(Exception e){
					AlertHelper.logError(e);
				}
			}
			detailView.setText("User: "+user+"\n"+DateHelper.toDisplay(apptBean.fields.get("date_start").value));
		}
		if(contactView != null){
			contactView.setText(apptBean.fields.get("contact_name").value);
		}
	}

	/**
     * This class enhances the ArrayAdapter to be more generic in that we can populate it with anything in the row
     * cell as we see fit.
     */
    private class ApptListAdapter extends ArrayAdapter<SugarBean> {

        private SugarBean[] items;
        private int textViewResourceId;

        public ApptListAdapter(Context context, int textViewResourceId, SugarBean[] items) {
                super(context, textViewResourceId, items);
                this.items 				= items;
                this.textViewResourceId	= textViewResourceId;
        }
       
        public View getView(int position, View convertView, ViewGroup parent) {
        	SugarBean beanObject = items[position];
            View v = convertView;
            
            // Reuses a recycled row view when the list offers one and inflates the cell layout
            // otherwise.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(textViewResourceId, null);
            }
            
            //set table row click listener
            RelativeLayout row 		= (RelativeLayout) v.findViewById(R.id.tableRow);
           
            if (beanObject != null) {
            	populateListeItem(v,beanObject);
            	
            	//set Tag to identify the selected item
            	v.setTag(""+position);

            	//now add onClick listener on row
                row.setOnClickListener(new View.OnClickListener() {
    				
    				public void onClick(View v) {
    					loadDetail(Integer.parseInt((String)v.getTag()),v);
    				}
    			});

            }
            
            //make the search view and its button visible since now there should be some records to show
            searchEdit.setVisibility(RelativeLayout.VISIBLE);
            searchButton.requestFocus();
            
            return v;
        }
    }
    
    /**
     * This inner class fetches the next page of results concurrently.
     */
    private class GetMoreResult extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try{
				// The next page starts after the rows already held, so after a failed or empty fetch
				// a pull asks for that page again; fetchBeans appends the rows and posts its own
				// loadAdapter.
				offset = beans.length;
				fetchBeans();
			}catch(Exception e){
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}
			return null;
		}
	    @Override
	    protected void onPostExecute(Void result) {
			// Runs on the UI thread after the fetch, notifying the adapter and ending the
			// pull-to-refresh indicator.
			adapter.notifyDataSetChanged();
	    	listTable.onRefreshComplete();
			super.onPostExecute(result);
	    }
	}

}
