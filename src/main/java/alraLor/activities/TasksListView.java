/*
 * Lists tasks 20 at a time in date_due descending order and opens them for viewing or editing.
 * generateList shows a progress dialog and runs fetchBeans on a new thread. fetchBeans appends the
 * fetched page to beans and posts loadAdapter back to the UI thread through the shared handler.
 * Pulling the list runs GetMoreResult, which advances offset and fetches again, while a search
 * rebuilds where and restarts from offset zero. Opening a row puts its Task into
 * TaskDetailView.task, and results coming back either reload everything or redraw the last opened
 * row.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.bean.SugarBean;
import alraLor.bean.Task;
import alraLor.bean.User;
import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.HtmlHelper;
import alraLor.helper.MemoryHelper;
import alraLor.pulltorefresh.library.PullToRefreshBase;
import alraLor.pulltorefresh.library.PullToRefreshListView;

public class TasksListView extends ListActivity implements AdapterView.OnItemClickListener {
	private PullToRefreshListView listTable;
	private RelativeLayout noRecords;
	private EditText searchEdit;
	private Button searchButton;
	private TaskListAdapter adapter;
	private ProgressDialog dialog;
	/**
	 * Serves only as the query object for retrieveAll; the rows fetched come back as separate
	 * beans.
	 */
	private Task bean;
	/**
	 * Rows gathered across pages. Null means start over, so the next fetch replaces the array
	 * instead of appending to it.
	 */
	private SugarBean[] beans;
	private int selectedRec;
	/**
	 * Together with selectedRec, this remembers the last opened row so refreshSelectedRecord can
	 * redraw it on return.
	 */
	private View selectedRow = null;
	/**
	 * Set by the first pull refresh and never reset, after which loadAdapter positions the list
	 * two rows earlier.
	 */
	private boolean refreshed = false;
	private Handler handler = new Handler();
	/**
	 * Start row of the next page; it grows by 20 with each pull.
	 */
	private int offset = 0;
	/**
	 * SQL condition passed to retrieveAll. Null lists all tasks.
	 */
	private String where = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tasks_list_view);
                
        bean = new Task(getApplicationContext());
        
        TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
        
        listTable = (PullToRefreshListView) findViewById(R.id.task_list_view);
        listTable.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
        	@Override
            public void onRefresh() {
        		refreshed = true;
        		new GetMoreResult().execute();
            }
        });
        
        noRecords = (RelativeLayout) findViewById(R.id.no_record);
                
        searchEdit = (EditText) findViewById(R.id.search_edit);
        
        searchButton = (Button) findViewById(R.id.search_button);
        // Focus goes to the button so the search field is not focused when the screen opens.
        searchButton.requestFocus();
        searchButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				performSearch();
				ClickHelper.hideKeypad(TasksListView.this, searchEdit);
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
		// A blank search does nothing, and any earlier filter stays active.
		if(!searchEdit.getText().toString().trim().equalsIgnoreCase("")) {
			// quotes doubled so the search text stays inside the SQL literal
			String search = searchEdit.getText().toString().trim().replace("'", "''");
			where = "(tasks.name like '%"+search+"%' OR ";
			where += "tasks.contact_id IN (Select id from contacts where ";
			// The concatenation syntax depends on UserPreferences.liveData. For example, "bob"
			// without liveData gives "(tasks.name like '%bob%' OR tasks.contact_id IN (Select id
			// from contacts where first_name||' '||last_name like '%bob%'))".
			if(UserPreferences.liveData)
				where += "CONCAT(first_name, ' ', last_name)";
			else
				where += "first_name||' '||last_name";
			where += " like '%"+search+"%'))";

			// Resetting offset and clearing beans makes the filtered results replace the current
			// list instead of being appended to it.
			offset = 0;
			beans = null;
			selectedRow = null;
			generateList();
		}
	}
	
	public void generateList() {
		dialog = ProgressDialog.show(this, null, "Please Wait...");

		new Thread(new Runnable() {
			public void run() {
				fetchBeans();
			}
		}).start();
	}
	
	public void fetchBeans() {
		
		 try {
			SugarBean[] newBeans = bean.retrieveAll(where, "date_due desc", offset, 20);
			
			// An empty page leaves beans unchanged. A non-empty page is appended, so 20 existing
			// rows plus 20 new ones become a 40-element array in fetch order.
			if(newBeans.length > 0) {
				if(beans == null)
					beans = newBeans;
				else {
					SugarBean[] merged = new SugarBean[beans.length + newBeans.length];
					
					System.arraycopy(beans, 0, merged, 0, beans.length);
					System.arraycopy(newBeans, 0, merged, beans.length, newBeans.length);
					
					beans = merged;
				}
			}
		} catch (final Exception e) {
			handler.post(new Runnable() {
				public void run() {
					AlertHelper.showAlert(TasksListView.this, e.getClass().getCanonicalName(), e.getMessage(), true);
					// Without liveData, a failure is followed by a second alert pointing to the
					// database download in Settings.
					if(!UserPreferences.liveData) {
						AlertHelper.showAlert(TasksListView.this, "Database Not Found!", "Please Download database from Settings module.", false);
					}
				}
			});
		}
		
		// This guarantees loadAdapter never receives null, even after a failed first fetch.
		if(beans == null)
			beans = new SugarBean[0];

		// fetchBeans runs on a worker thread, either from generateList or from GetMoreResult, so
		// the adapter work is posted to the UI thread.
		handler.post(new Runnable() {
			public void run() {
				loadAdapter();
				dialog.dismiss();
			}
		});
	}
	
	private void loadAdapter() {
		adapter = new TaskListAdapter(this, R.layout.tasks_list_cell, beans);
		setListAdapter(adapter);
		
		// After a pull, the selection lands two rows before the first new row, for example at row
		// 18 when offset is 20. Otherwise it goes to offset itself, which is 0 after a new search.
		if(refreshed)
			setSelection(offset - 2);
		else
			setSelection(offset);
		
		if(beans.length == 0) {
			//No Records view
			noRecords.setVisibility(View.VISIBLE);
			listTable.setVisibility(View.GONE);
			// getView reveals the search field once any row is drawn, so the search button stays
			// visible only when searching has already been possible.
			if(searchEdit.getVisibility() != View.VISIBLE) {
				searchButton.setVisibility(View.GONE);
			}
		} else {
			//List view
			noRecords.setVisibility(View.GONE);
			listTable.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		// The tag holds the row's beans index as a string, set in getView.
		loadDetail(Integer.parseInt((String) view.getTag()), view);
	}
	
	private void loadDetail(int index, View view) {
		// The detail screen works on this same Task object, so any edits made there show up in
		// beans without another fetch.
		TaskDetailView.task = (Task) beans[index];
		selectedRec = index;
		selectedRow = view;
		
		Intent i = new Intent(this, TaskDetailView.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, 0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.appt_list_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.add:
			TaskDetailView.task = new Task(getApplicationContext());
			Intent i = new Intent(this, TaskEditView.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 2 marks a new task. onActivityResult reloads the whole list when it
			// returns RESULT_OK.
			startActivityForResult(i, 2);
			break;
		case R.id.refresh_menu:
			refreshListView();
			break;
		case R.id.clear_search:
			searchEdit.setText("");
			// The list is reloaded only if a filter was active; clearing an empty search only
			// empties the field.
			if(where != null) {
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, including returns from the detail screen under code 0, redraws only
		// the last opened row from its possibly edited bean, if its view still shows it.
		if(requestCode == 2 && resultCode == RESULT_OK) {
			beans = null;
			selectedRow = null;
			offset = 0;
			where = null;
			generateList();
		} else {
			refreshSelectedRecord();
		}
	}
	
	private void refreshListView() {
		// Rebuilds the adapter over the rows already held, without fetching, and then restores the
		// first visible position.
		int position = getListView().getFirstVisiblePosition();
		loadAdapter();		
		setSelection(position);
	}
	
	private void refreshSelectedRecord() {
		// Only while the kept view still shows the opened record; scrolling reuses row views.
		if(selectedRow != null && (""+selectedRec).equals(selectedRow.getTag())) {
			SugarBean beanObject = beans[selectedRec];
			if(beanObject != null) {
				populateListeItem(selectedRow, beanObject);
			}
		}
	}
	
	private void populateListeItem(View row, SugarBean beanObject) {
		TextView name = (TextView) row.findViewById(R.id.task_name);
		TextView detail = (TextView) row.findViewById(R.id.detail_text);
		TextView contact = (TextView) row.findViewById(R.id.contact_name);
		
		if(name != null) {
			name.setText(HtmlHelper.spannedString(beanObject.fields.get("name").value).toString());
		}
		if(detail != null) {
			String assignedUserName = beanObject.getFieldValue("assigned_user_name");
			// When the name is empty but an id is present, the user is looked up and "first last"
			// is stored and saved on the bean. This happens on the UI thread while rows are drawn.
			// On failure the error is logged and the label shows an empty name.
			if(assignedUserName.equalsIgnoreCase("") && !beanObject.getFieldValue("assigned_user_id").equalsIgnoreCase("")) {
				User user = new User(TasksListView.this);
				try {
					user.retrieve(beanObject.getFieldValue("assigned_user_id"));
					assignedUserName = user.getFieldValue("first_name")+" "+user.getFieldValue("last_name");
					beanObject.updateFieldValue("assigned_user_name", assignedUserName.trim());
					beanObject.save(false);
				} catch(Exception e) {
					AlertHelper.logError(e);
				}
			}
			detail.setText("User: "+assignedUserName);
		}
		if(contact != null) {
			contact.setText(beanObject.fields.get("contact_name").value);
		}
	}
	
	private class TaskListAdapter extends ArrayAdapter<SugarBean> {
		private SugarBean[] items;
		private int textViewResourceId;

		public TaskListAdapter(Context context, int textViewResourceId, SugarBean[] items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SugarBean beanObject = items[position];
			View v = convertView;
			// A recycled row is reused instead of inflating a new one, so every visible field must
			// be set again in populateListeItem.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, null);
			}
			
			RelativeLayout row = (RelativeLayout) v.findViewById(R.id.tableRow);

			if (beanObject != null) {
				populateListeItem(v, beanObject);
				
				// The position is stored as a string tag so click handlers can recover the index
				// into beans.
				v.setTag(""+position);
				
				row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	loadDetail(Integer.parseInt((String) v.getTag()), v);
                    }
                });
			}
			
			searchEdit.setVisibility(View.VISIBLE);
			searchButton.requestFocus();
			
			return v;
		}
	}
	
	private class GetMoreResult extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The offset moves to the rows already held before fetching, so the next 20 rows are
				// requested. fetchBeans runs here on the AsyncTask's background thread.
				offset = beans.length;
				fetchBeans();
			} catch (Exception e) {
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the fetch and ends the pull-to-refresh indicator.
			adapter.notifyDataSetChanged();
			listTable.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
