/*
 * Shows a paged, searchable list of opportunity records and lets the user open one or hand one
 * back to the calling screen. onCreate builds the views and calls generateList, which shows a
 * progress dialog and runs fetchBeans on a worker thread. fetchBeans loads 20 records at the
 * current offset, appends them to the shared beans array, and posts loadAdapter back to the UI
 * thread through handler. Pull-to-refresh moves offset past the rows held and appends the next
 * page through GetMoreResult. A search or a newly saved record resets offset, beans and the where
 * filter before reloading.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.bean.Opportunity;
import alraLor.bean.SugarBean;
import alraLor.bean.User;
import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.DateHelper;
import alraLor.helper.MemoryHelper;
import alraLor.pulltorefresh.library.PullToRefreshBase;
import alraLor.pulltorefresh.library.PullToRefreshListView;

public class OppListView extends ListActivity implements AdapterView.OnItemClickListener {

	private Opportunity bean;
	/**
	 * Every record loaded so far, in display order; null means the next fetch starts a fresh list,
	 * and fetchBeans turns a null into an empty array so loadAdapter can always read its length.
	 */
	private SugarBean[] beans;
	private View selectedRow = null;
	/**
	 * offset is the start index of the latest page requested, the number of rows held; selectedRec
	 * is the index into beans of the row last opened in the detail screen.
	 */
	private int offset = 0,selectedRec;
	/**
	 * SQL filter built by performSearch; null lists every record.
	 */
	private String where = null;
	private RelativeLayout noRecords;
	private Button searchButton;
	private PullToRefreshListView listTable;
	private OppListAdapter adapter;
	/**
	 * refreshed is set once a pull-to-refresh has run and changes the scroll position
	 * loadAdapter picks; returnID makes a tap return the record to the caller instead of opening
	 * its detail.
	 */
	private boolean refreshed = false, returnID;
	private EditText searchEdit;
	/**
	 * Created on the UI thread with the activity, so runnables posted to it from the worker thread
	 * run on the UI thread.
	 */
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opp_list_view);	
		bean = new Opportunity(getApplicationContext());
		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
		// With no extras, getExtras returns null and the NullPointerException leads to returnID
		// false; extras without the key give true.
		try {
			returnID = getIntent().getExtras().getBoolean("returnID", true);
		} catch (Exception e) {
			returnID = false;
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		listTable = (PullToRefreshListView) findViewById(R.id.opp_lists_view);
		listTable.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Makes loadAdapter keep the view near the end of the earlier page after the next
				// page is appended.
				refreshed = true;
				new GetMoreResult().execute();
			}
		});
		
		
		noRecords = (RelativeLayout) findViewById(R.id.no_record);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchButton = (Button) findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				performSearch();
				ClickHelper.hideKeypad(OppListView.this, searchEdit);
			}
		});
		
		generateList();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}

	public void performSearch() {
		// Blank text does nothing, so the current filter and list stay as they are.
		if (!searchEdit.getText().toString().trim().equalsIgnoreCase("")) {
			if (!UserPreferences.loaded)
				UserPreferences.loadPrefernces(getApplicationContext());
			// Quotes are doubled (and, for live data, backslashes escaped) so the search text stays inside the SQL literal
			String searchText = searchEdit.getText().toString().trim();
			if (UserPreferences.liveData)
				searchText = searchText.replace("\\", "\\\\");
			searchText = searchText.replace("'", "''");
			where = "(opportunities.name like '%" + searchText + "%' OR ";
			// Live data joins first and last name with CONCAT, while the local database uses the
			// || operator.
			if(UserPreferences.liveData)
				where+="CONCAT(opportunities_cstm.firstname_c, ' ', opportunities_cstm.lastname_c)";
			else
				where+="opportunities_cstm.firstname_c||' '||opportunities_cstm.lastname_c";
			where+=" like '%" + searchText + "%' OR " +
				   "opportunities_cstm.companyname_c like '%" + searchText + "%' OR " +
				   "opportunities_cstm.email_c like '%" + searchText + "%')";
			// A new search always restarts from the first page with an empty list.
			offset = 0;
			beans = null;
			selectedRow = null;
			generateList();
		}
	}
	
	public void generateList() {
		// The dialog field is dismissed later by the runnable that fetchBeans posts.
		dialog = ProgressDialog.show(this, null, "Please Wait...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchBeans();
			}
		}).start();
	}
	
	public void fetchBeans() {
		try {
			// Asks for 20 records, newest first, starting at offset and filtered by where.
			SugarBean[] newBeans = bean.retrieveAll(where, "date_entered desc",offset, 20);
			// An empty page leaves beans unchanged, so pulling past the last record only redraws
			// the list.
			if (newBeans.length > 0) {
				if (beans == null) {
					beans = newBeans;
				} else {
					SugarBean[] merged = null;
					// Example: 20 records loaded plus 20 new gives an array of 40, with the old
					// ones at 0–19 and the new ones at 20–39.
					merged = new SugarBean[this.beans.length + newBeans.length];
					System.arraycopy(this.beans, 0, merged, 0, this.beans.length);
					System.arraycopy(newBeans, 0, merged, this.beans.length, newBeans.length);
					beans = merged;
				}
			}
		} catch (final Exception e) {
			// The alerts must be shown on the UI thread; for local data a second alert points the
			// user to downloading the database.
			handler.post(new Runnable() {
				@Override
				public void run() {
					AlertHelper.showAlert(OppListView.this,	e.getClass().getCanonicalName(), e.getMessage(), true);
					if (!UserPreferences.liveData) {
						AlertHelper.showAlert(
								OppListView.this,	"Database Not Found!","Please Download database from Settings module.", false);
					}
				}
			});
		}
		if (beans == null) {
			beans = new SugarBean[0];
		}
		// Posted even after a failure, so the adapter is rebuilt and the dialog is always
		// dismissed.
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadAdapter();
				dialog.dismiss();
			}
		});
	}
	
	private void loadAdapter() {
		// A new adapter is built over the whole array each time rather than adding to the old one.
		adapter = new OppListAdapter(OppListView.this, R.layout.opp_list_cell,beans);
		setListAdapter(adapter);
		// Example: after the second page offset is 20, so the selection is 17 and the last rows of
		// the earlier page stay in view; on first load the selection is 0.
		if (refreshed)
			setSelection(this.offset - 3);
		else
			setSelection(this.offset);
		if (beans.length == 0) {
			noRecords.setVisibility(View.VISIBLE);
			listTable.setVisibility(View.GONE);
			// The search button is hidden only if the search box was never shown; getView shows
			// the box once any row is drawn.
			if(searchEdit.getVisibility() != View.VISIBLE)
				searchButton.setVisibility(View.GONE);
		} else {
			noRecords.setVisibility(View.GONE);
			listTable.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position,long id) {
		// The tag set in getView holds the row's position in beans as a string.
		loadDetail(Integer.parseInt((String) view.getTag()), view);
	}
	
	private void loadDetail(int index, View view) {
		if (returnID) {
			Intent intent = new Intent();
			// These extras are what the calling activity receives with RESULT_OK.
			intent.putExtra("oppID",
					beans[index].fields.get("id").value);
			intent.putExtra("contactName",beans[index].fields.get("firstname_c").value + " "+ beans[index].fields.get("lastname_c").value);
			intent.putExtra("contact_id4_c",beans[index].fields.get("contact_id4_c").value);
			this.setResult(RESULT_OK, intent);
			this.finish();
		} else {
			// Hands the record to OppDetailView through a static field, which onActivityResult
			// clears.
			OppDetailView.opp = (Opportunity)beans[index];
			// Remembered so that refreshSelectedRecord can redraw this row when the detail screen
			// returns.
			this.selectedRec = index;
			this.selectedRow = view;
			Intent i = new Intent(OppListView.this, OppDetailView.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i, 0);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.appt_list_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add:
			Intent i = new Intent(OppListView.this, OppWizStep1.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 2 marks record creation in onActivityResult.
			startActivityForResult(i, 2);
			overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
			break;
		case R.id.refresh_menu:
			// Redraws from the records already loaded without fetching, and keeps the first
			// visible position.
			refreshListView();
			break;
		case R.id.clear_search:
			searchEdit.setText("");
			// A reload happens only when a filter was active; otherwise the list already shows
			// every record.
			if (where != null) {
				where = null;
				beans = null;
				selectedRow = null;
				offset = 0;
				generateList();
			}
			break;
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		OppDetailView.opp = null;
		// After a new record is saved, the list reloads unfiltered from the first page; the alert
		// text depends on saveSync and liveData.
		if (reqCode == 2	&& resultCode == RESULT_OK) {
			beans = null;
			selectedRow = null;
			offset = 0;
			where = null;
			generateList();
			if(!UserPreferences.saveSync && !UserPreferences.liveData)
				AlertHelper.showAlert(this, "Saved Locally", "Opportunity saved in local database. It will be saved to the server when sync is performed.", false);
			else
				AlertHelper.showAlert(this, "", "Opportunity Saved", false);
		} else
			refreshSelectedRecord();
	}
	
	private void refreshListView() {
		int position = getListView().getFirstVisiblePosition();
		loadAdapter();
		setSelection(position);
	}
	
	private void refreshSelectedRecord() {
		// selectedRow is null until a record has been opened in the detail screen; once scrolling
		// has reused its view for another row, getView draws the record instead.
		if (selectedRow!=null && ("" + selectedRec).equals(selectedRow.getTag())) {
			SugarBean beanObject = beans[selectedRec];
			if (beanObject != null) {
				populateListeItem(selectedRow, beanObject);
			}
		}
	}
	/**
	 * Fills one list row from a record; used both by the adapter and when a single row is redrawn.
	 */
	private void populateListeItem(View row, SugarBean beanObject) {
		TextView title = (TextView) row.findViewById(R.id.title_text);
		TextView detail = (TextView) row.findViewById(R.id.detail_text);
		TextView contact = (TextView) row.findViewById(R.id.user_text);
		ImageView icon = (ImageView) row.findViewById(R.id.icon_image);
		if (title != null) {
			title.setText(beanObject.fields.get("name").value);
		}
		if (detail != null) {
			String assignedUserName = beanObject.getFieldValue("assigned_user_name");
			// With no stored assigned user name but an assigned user id, the name is looked up
			// from User, written to the record and saved; on failure the error is logged and the
			// row shows an empty name.
			if(assignedUserName.equalsIgnoreCase("")){
				if(!beanObject.getFieldValue("assigned_user_id").equalsIgnoreCase("")){
					User user = new User(this);
					
					try {
						user.retrieve(beanObject.getFieldValue("assigned_user_id"));
						assignedUserName = user.getFieldValue("first_name") + " " + user.getFieldValue("last_name");
						beanObject.updateFieldValue("assigned_user_name", assignedUserName.trim());
						beanObject.save(false);
					} catch (Exception e) {
						AlertHelper.logError(e);
					}
				}
			}
			detail.setText("User: "	+ assignedUserName+ "\n" + DateHelper.toDisplay(beanObject.fields.get("date_entered").value));
		}
		if(contact!=null){	
			// Shows first plus last name when a last name exists, otherwise contactname_c; if both
			// are blank the view's text is left unchanged.
			if(!beanObject.fields.get("lastname_c").value.trim().equalsIgnoreCase("")) {
				contact.setText(beanObject.fields.get("firstname_c").value + " " +beanObject.fields.get("lastname_c").value);
			} else if(!beanObject.fields.get("contactname_c").value.trim().equalsIgnoreCase("")){
				contact.setText(beanObject.fields.get("contactname_c").value);
			}
		}	
		if(icon!=null){
			// The contact type is compared after trimming, ignoring case; any type not listed gets
			// the walk-ins icon.
			String type = beanObject.fields.get("contacttype_c").value;
			if (type.trim().equalsIgnoreCase("Phone Up")) {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.phone_up));
			} else if (type.trim().equalsIgnoreCase("Internet")) {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.internet));
			} else if (type.trim().equalsIgnoreCase("Social Media")) {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.social_media));
			} else if (type.trim().equalsIgnoreCase("Service/Parts")) {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.service_parts));
			} else if (type.trim().equalsIgnoreCase("Initiated")) {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.initiated));
			} else if (type.trim().equalsIgnoreCase("Imported from DMS")) {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.imported_from_dms));
			} else if (type.trim().equalsIgnoreCase("Marketing List")) {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.marketing_list));
			} else {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.walk_ins));
			}
		}
	}
	
	/**
	 * Adapter over the beans array that draws each row with populateListeItem.
	 */
	private class OppListAdapter extends ArrayAdapter<SugarBean> {
		
		private SugarBean[] items;
		private int textViewResourceId;

		public OppListAdapter(Context context, int textViewResourceId,
				SugarBean[] items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SugarBean beanObject = items[position];
			View v = convertView;
			// A recycled row is reused when the list supplies one; otherwise a new one is inflated
			// from the cell layout.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, null);
			}
			RelativeLayout row = (RelativeLayout) v.findViewById(R.id.tableRow);
			if (beanObject != null) {
				populateListeItem(v, beanObject);
				// The tag stores the position so that click handlers can find the record in beans.
				v.setTag("" + position);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadDetail(Integer.parseInt((String) v.getTag()), v);
					}
				});
			}
			// Showing the search box here is what lets loadAdapter know that rows have been drawn
			// at least once.
			searchEdit.setVisibility(View.VISIBLE);
			searchButton.requestFocus();
			return v;
		}
	}
	
	private class GetMoreResult extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Moves to the page after the rows already held before fetching; fetchBeans runs on
				// the background thread and posts its own adapter rebuild.
				offset = beans.length;
				fetchBeans();
			}catch (Exception e) {
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Ends the pull-to-refresh animation once the background fetch has returned.
			adapter.notifyDataSetChanged();
			listTable.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
