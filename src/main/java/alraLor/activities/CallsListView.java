/*
 * Shows calls in a pull-to-refresh list paged 20 at a time, newest date_start first, with an
 * optional search on call name or contact name. generateList starts a thread running fetchBeans,
 * which appends the next page to beans and posts loadAdapter back through handler; GetMoreResult
 * does the same for a pull after moving offset on by 20. Opening a row puts that bean in the
 * static CallDetailView.call, so edits made by the detail and edit screens change the same object
 * kept in beans. onActivityResult either redraws that row or reloads everything after an add.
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

import alraLor.bean.Call;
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

public class CallsListView extends ListActivity implements AdapterView.OnItemClickListener {
	private Handler handler = new Handler();
	private CallListAdapter adapter;
	/**
	 * Used only to run queries; the loaded rows live in beans.
	 */
	private Call bean;
	/**
	 * All pages fetched so far; null means nothing is loaded yet, and fetchBeans replaces null
	 * with an empty array once a fetch finishes.
	 */
	private SugarBean[] beans;
	private RelativeLayout noRecords;
	/**
	 * Index into beans and view of the row last opened, used to redraw that row when the detail
	 * screen returns.
	 */
	private int selectedRec;
	private EditText searchEdit;
	private Button searchButton;
	private ProgressDialog dialog;
	/**
	 * Row offset of the next page request; each pull sets it to the number of rows held, and it
	 * returns to 0 on a new search, a cleared search or after an add.
	 */
	private int offset = 0;
	private PullToRefreshListView listTable;
	/**
	 * SQL condition passed to retrieveAll; null means no filter.
	 */
	private String where = null;
	private View selectedRow = null;
	/**
	 * Set by the first pull-to-refresh; from then on loadAdapter scrolls three rows above offset.
	 */
	private boolean refreshed = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_list_view);

		bean = new Call(getApplicationContext());

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
		listTable = (PullToRefreshListView) findViewById(R.id.call_list_view);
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
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch();
				ClickHelper.hideKeypad(CallsListView.this, searchEdit);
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
		// An empty or whitespace-only search does nothing and keeps the current list.
		if (!searchEdit.getText().toString().trim().equalsIgnoreCase("")) {
			// quotes are doubled so the search text stays inside the SQL literal
			String searchText = searchEdit.getText().toString().trim().replace("'", "''");
			where = "(calls.name like '%" + searchText + "%' OR ";
			where += "calls_cstm.contact_id_c IN (Select id from contacts where ";
			// With liveData the names are joined with CONCAT; otherwise the || operator is used,
			// for the local database that the Settings module downloads.
			if (UserPreferences.liveData)
				where += "CONCAT(first_name, ' ', last_name)";
			else
				where += "first_name||' '||last_name";
			where += " like '%" + searchText + "%'))";
			// A new search starts from the first page and drops earlier rows so fetchBeans doesn't
			// append to them.
			offset = 0;
			beans = null;
			selectedRow = null;
			generateList();
		}
	}

	public void generateList() {
		// Dismissed by the runnable fetchBeans posts when it finishes.
		dialog = ProgressDialog.show(CallsListView.this, null, "Please Wait...");
		new Thread(new Runnable() {
			public void run() {
				fetchBeans();
			}
		}).start();
	}

	public void fetchBeans() {

		try {
			// Fetches 20 rows starting at offset; e.g. with 40 rows loaded and offset 40, the 20
			// new rows are copied after the old ones into a 60-slot array.
			SugarBean[] newBeans = bean.retrieveAll(where, "date_start desc", offset, 20);							
			// An empty page leaves beans as it was.
			if (newBeans.length > 0) {
				if (beans == null) {
					beans = newBeans;
				} else {
					SugarBean[] merged = new SugarBean[beans.length + newBeans.length];
					System.arraycopy(beans, 0, merged, 0, beans.length);
					System.arraycopy(newBeans, 0, merged, beans.length, newBeans.length);
					beans = merged;
				}
			}
		} catch (final Exception e) {
			// Errors are shown on the UI thread; when not on live data a second alert points to
			// downloading the database.
			handler.post(new Runnable() {
				public void run() {
					AlertHelper.showAlert(CallsListView.this, e.getClass().getCanonicalName(), e.getMessage(), true);
					if (!UserPreferences.liveData) {
						AlertHelper.showAlert(CallsListView.this, "Database Not Found!",
								"Please Download database from Settings module.", false);
					}
				}
			});
		}

		// Gives loadAdapter and getView a non-null array even after a failed first fetch.
		if (beans == null)
			beans = new SugarBean[0];

		// Posted whether or not the fetch failed, so loadAdapter always runs and the current
		// dialog is dismissed.
		handler.post(new Runnable() {
			public void run() {
				loadAdapter();
				dialog.dismiss();
			}
		});
	}

	private void loadAdapter() {
		// A new adapter over the whole array is built each time, since fetchBeans replaces beans
		// rather than growing it in place.
		adapter = new CallListAdapter(this, R.layout.call_list_cell, beans);		
		setListAdapter(adapter);
		// After a pull, offset 20 selects row 17 so the last three rows of the previous page stay
		// in view; otherwise the first row of the newest page is selected.
		if(refreshed)
			setSelection(offset - 3);
		else 
			setSelection(offset);
		
		if (beans.length == 0) {
			noRecords.setVisibility(RelativeLayout.VISIBLE);
			listTable.setVisibility(RelativeLayout.GONE);
			// getView makes the search box visible once any row is drawn, so on an empty result
			// the search button is hidden only if no rows were ever shown.
			if (searchEdit.getVisibility() != View.VISIBLE)
				searchButton.setVisibility(View.GONE);
		} else {
			noRecords.setVisibility(RelativeLayout.GONE);
			listTable.setVisibility(RelativeLayout.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
		}

	}

	private class CallListAdapter extends ArrayAdapter<SugarBean> {
		private SugarBean[] items;
		private int textViewResourceId;

		public CallListAdapter(Context context, int textViewResourceId, SugarBean[] items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.textViewResourceId = textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			SugarBean beanObject = items[position];
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, null);
			}
			RelativeLayout row = (RelativeLayout) v.findViewById(R.id.tableRow);
			if (beanObject != null) {
				populateListeItem(v, beanObject);
				// The position is kept as a string tag and parsed back into an index into beans by
				// loadDetail.
				v.setTag("" + position);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadDetail(Integer.parseInt((String) v.getTag()), v);
					}
				});
			}
			// Any drawn row reveals the search box; loadAdapter relies on this visibility when the
			// list is empty.
			searchEdit.setVisibility(View.VISIBLE);
			searchButton.requestFocus();
			return v;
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
		case R.id.clear_search:
			// The list is reloaded only if a filter was active; otherwise clearing just empties
			// the box.
			searchEdit.setText("");
			if (where != null) {
				where = null;
				beans = null;
				selectedRow = null;
				offset = 0;
				generateList();
			}
			break;
		case R.id.refresh_menu:
			// Refreshes the list without changing any values.
			refreshListView();
			break;
		case R.id.add:
			// A fresh Call in the shared slot gives CallEditView a new record to fill; request
			// code 2 marks this path in onActivityResult.
			CallDetailView.call = new Call(getApplicationContext());
			Intent i = new Intent(this, CallEditView.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i, 2);
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A saved new call resets paging and filter and reloads from the first page; any other
		// return, including from the detail screen, only redraws the last opened row while its view
		// still shows it.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			beans = null;
			selectedRow = null;
			offset = 0;
			where = null;
			generateList();
		} else
			refreshSelectedRecord();
	}

	/**
	 * Rebuilds the adapter from the rows already in beans, fetching nothing, and restores the
	 * first visible position.
	 */
	private void refreshListView() {
		int position = getListView().getFirstVisiblePosition();
		loadAdapter();
		setSelection(position);
	}

	private void refreshSelectedRecord() {
		// Repopulates the row last opened, if any, while its view still shows that record; a view
		// reused for another row by scrolling is left to getView.
		if (null != selectedRow && ("" + selectedRec).equals(selectedRow.getTag())) {
			// beans[selectedRec] is the same object the detail screen edited through
			// CallDetailView.call, so redrawing it shows those edits.
			SugarBean beanObject = beans[selectedRec];
			if (beanObject != null) {
				populateListeItem(selectedRow, beanObject);
			}
		}
	}

	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		loadDetail(Integer.parseInt((String) view.getTag()), view);
	}

	private void loadDetail(int index, View view) {
		CallDetailView.call = (Call) beans[index];
		selectedRec = index;
		selectedRow = view;
		Intent i = new Intent(this, CallDetailView.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 1 falls into the redraw branch of onActivityResult.
		startActivityForResult(i, 1);
	}

	private void populateListeItem(View row, SugarBean beanObject) {
		TextView name = (TextView) row.findViewById(R.id.call_name);
		TextView detail = (TextView) row.findViewById(R.id.detail_text);
		TextView contact = (TextView) row.findViewById(R.id.contact_name);

		if (name != null)
			name.setText(HtmlHelper.spannedString(beanObject.fields.get("name").value).toString());
		if (detail != null) {
			String assignedUserName = beanObject.getFieldValue("assigned_user_name");
			// When only the assigned user id is stored, the user is looked up, the full name is
			// written into the bean and the bean is saved, so later draws skip the lookup;
			// failures are logged and the row shows an empty user name.
			if (assignedUserName.equalsIgnoreCase("") && !beanObject.getFieldValue("assigned_user_id").equalsIgnoreCase("")) {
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
			// Shows e.g. "User: Ann Lee" with the formatted start date on the next line.
			detail.setText("User: " + assignedUserName + "\n" + DateHelper.toDisplay(beanObject.fields.get("date_start").value));
		}
		if (contact != null)
			contact.setText(beanObject.fields.get("contact_name").value);
	}

	private class GetMoreResult extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// offset is set before fetching so the new page follows the rows already loaded,
				// also after a failed fetch; fetchBeans runs synchronously on this background thread.
				offset = beans.length;
				fetchBeans();
			} catch (Exception e) {
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// fetchBeans has already posted a loadAdapter call with the grown array; this notifies
			// whichever adapter is current.
			adapter.notifyDataSetChanged();

			// Call onRefreshComplete when the list has been refreshed.
			listTable.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

}
