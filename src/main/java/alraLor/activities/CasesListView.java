/*
 * Lists cases newest first in a pull-to-refresh list, fetched in pages of 20 by a background fetch
 * that appends each page to beans and rebuilds the adapter on the UI thread. A search turns the
 * entered text into a SQL where clause and restarts paging, and pulling the list fetches the next
 * page. Tapping a row stores that bean in CaseDetailView.caseObj and opens the detail screen,
 * while the add menu opens CaseEditView with a new Case. When an activity returns, a successful
 * add reloads from the start, and any other return redraws only the row that was opened.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.bean.Case;
import alraLor.bean.SugarBean;
import alraLor.bean.User;
import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.HtmlHelper;
import alraLor.helper.MemoryHelper;
import alraLor.pulltorefresh.library.PullToRefreshBase;
import alraLor.pulltorefresh.library.PullToRefreshListView;

/**
 * UI to list all Case records. Capable of Adding a new record.
 * 
 */

public class CasesListView extends ListActivity implements
		OnItemClickListener {

	private CaseListAdapter adapter;
	private Case bean;
	/**
	 * All pages loaded so far, in fetch order; row tags are indexes into this array. Null means
	 * the next fetch starts a new list.
	 */
	private SugarBean[] beans;
	private Handler handler = new Handler();
	/**
	 * selectedRow and selectedRec record the row view and index last opened, so
	 * refreshSelectedRecord can redraw it on return.
	 */
	private View selectedRow = null;
	private int selectedRec;
	private ProgressDialog dialog;
	/**
	 * First row of the next retrieveAll page; GetMoreResult sets it to beans.length, and a new
	 * search, a cleared search or an add resets it to 0.
	 */
	private int offset = 0;
	/**
	 * SQL filter for retrieveAll; null means no filter.
	 */
	private String where = null;
	private RelativeLayout noRecords;
	private PullToRefreshListView listTable;
	private EditText searchEdit;
	private Button searchButton;
	/**
	 * Set by pull-to-refresh and not reset anywhere in this class, so every later loadAdapter
	 * positions the list at offset - 3.
	 */
	private boolean refreshed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.case_list_view);
		bean = new Case(getApplicationContext());

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(Typeface.createFromAsset(getAssets(),
				"Swiss721SWA.ttf"));

		listTable = (PullToRefreshListView) findViewById(R.id.case_list_view);
		listTable
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					public void onRefresh() {
						refreshed = true;
						new GetMoreResult().execute();
					}
				});

		noRecords = (RelativeLayout) findViewById(R.id.no_record);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchButton = (Button) findViewById(R.id.search_button);
		searchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				performSearch();
				ClickHelper.hideKeypad(CasesListView.this, searchEdit);
			}
		});

		generateList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));

	}

	/**
	 * Blank text does nothing. Otherwise the filter matches the case name or the full name of a
	 * linked contact, e.g. input O'Brien becomes O''Brien inside the literal.
	 */
	public void performSearch() {
		if (!searchEdit.getText().toString().trim().equalsIgnoreCase("")) {
			// Backslashes (live MySQL data) and single quotes are escaped so the
			// search text stays inside the SQL literal
			String searchText = searchEdit.getText().toString().trim();
			if (UserPreferences.liveData) {
				searchText = searchText.replace("\\", "\\\\");
			}
			searchText = searchText.replace("'", "''");
			where = "(cases.name like '%"
					+ searchText + "%' OR ";
			where += "cases_cstm.contact_id_c IN (Select id from contacts where ";

			// Live data joins the names with CONCAT; otherwise the || concatenation operator is
			// used.
			if (UserPreferences.liveData) {
				where += "CONCAT(first_name, ' ', last_name)";
			} else {
				where += "first_name||' '||last_name";
			}

			where += " like '%"
					+ searchText
					+ "%'))";
			// Resets paging so the filtered results replace the current list rather than being
			// appended to it.
			offset = 0;
			beans = null;
			selectedRow = null;
			generateList();
		}
	}

	/**
	 * The dialog is dismissed by the runnable that fetchBeans posts when it finishes.
	 */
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

			// Fetches at most 20 rows starting at offset, ordered by date_entered, newest first.
			SugarBean[] newBeans = bean.retrieveAll(where, "date_entered desc",
					offset, 20);

			// An empty page leaves beans as it was. Otherwise pages are appended: 20 loaded plus 7
			// new gives 27, with the new rows at indexes 20 to 26.
			if (newBeans.length > 0) {
				if (beans == null) {
					beans = newBeans;
				} else {
					SugarBean[] merged = new SugarBean[beans.length
							+ newBeans.length];
					System.arraycopy(beans, 0, merged, 0, beans.length);
					System.arraycopy(newBeans, 0, merged, beans.length,
							newBeans.length);
					beans = merged;
				}
			}

		} catch (final Exception e) {
			handler.post(new Runnable() {
				public void run() {
					// The error alert is followed, when not using live data, by a second alert
					// asking the user to download the database.
					AlertHelper.showAlert(CasesListView.this, e.getClass()
							.getCanonicalName(), e.getMessage(), true);
					if (!UserPreferences.liveData) {
						AlertHelper
								.showAlert(
										CasesListView.this,
										"Database Not Found!",
										"Please Download database from Settings module.",
										false);
					}
				}
			});

		}

		// Guarantees loadAdapter and getView get an array, even after a failed first fetch.
		if (beans == null) {
			beans = new SugarBean[0];
		}

		// Runs for both the first load and GetMoreResult; the adapter is always rebuilt on the UI
		// thread.
		handler.post(new Runnable() {
			public void run() {
				loadAdapter();
				dialog.dismiss();
			}
		});
	}

	/**
	 * Builds a new adapter over the whole beans array each time. After a pull it selects offset -
	 * 3, so with offset 20 row 17 is shown, keeping a few earlier rows above the new page.
	 */
	private void loadAdapter() {
		adapter = new CaseListAdapter(this, R.layout.case_list_cell, beans);
		setListAdapter(adapter);

		if (refreshed) {
			setSelection(offset - 3);
		} else {
			setSelection(offset);
		}

		if (beans.length == 0) {
			noRecords.setVisibility(View.VISIBLE);
			listTable.setVisibility(View.GONE);
			// The search field turns visible once getView draws a row, so a search that finds
			// nothing still leaves the search button available.
			if (searchEdit.getVisibility() != View.VISIBLE) {
				searchButton.setVisibility(View.GONE);
			}
		} else {
			noRecords.setVisibility(View.GONE);
			listTable.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
		}
	}

	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {
		// The view's tag is the position string set in getView.
		loadDetail(Integer.parseInt(((String) view.getTag())), view);
	}

	private void loadDetail(int index, View view) {
		// The detail and edit screens both read this shared static field.
		CaseDetailView.caseObj = (Case) beans[index];
		selectedRec = index;
		selectedRow = view;

		Intent i = new Intent(this, CaseDetailView.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.appt_list_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add:
			// Request code 2 lets onActivityResult tell a completed add apart from a return from
			// the detail screen.
			CaseDetailView.caseObj = new Case(getApplicationContext());
			Intent i = new Intent(this, CaseEditView.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i, 2);
			break;

		case R.id.clear_search:
			searchEdit.setText("");

			// Reloads only if a filter was active; clearing an empty search keeps the current
			// list.
			if (where != null) {
				where = null;
				beans = null;
				selectedRow = null;
				offset = 0;
				generateList();
			}
			break;

		case R.id.refresh_menu:
			refreshListView();
			break;
		}
		return true;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2 && resultCode == RESULT_OK) {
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

		// Rebuilds the adapter without fetching again, then restores the first visible row,
		// overriding the selection that loadAdapter made.
		int position = this.getListView().getFirstVisiblePosition();
		loadAdapter();
		setSelection(position);
	}

	private void refreshSelectedRecord() {
		// Only while the kept view still shows the opened record; scrolling reuses row views.
		if (selectedRow != null && (selectedRec + "").equals(selectedRow.getTag())) {
			SugarBean beanObject = beans[selectedRec];

			if (beanObject != null) {
				populateListeItem(selectedRow, beanObject);
			}
		}
	}

	/**
	 * Fills a row's name, assigned user and status. If assigned_user_name is empty but an id is
	 * present, the user is looked up and "first last" is stored, trimmed, and saved on the bean,
	 * so the lookup is not repeated. A failed lookup is only logged, and the row still shows the
	 * name held so far.
	 */
	private void populateListeItem(View row, SugarBean beanObject) {
		TextView name = (TextView) row.findViewById(R.id.case_name);
		TextView detail = (TextView) row.findViewById(R.id.detail_text);
		TextView status = (TextView) row.findViewById(R.id.status);
		if (name != null) {
			name.setText(HtmlHelper.spannedString(
					beanObject.fields.get("name").value).toString());
		}

		if (detail != null) {
			String assignedUserName = beanObject
					.getFieldValue("assigned_user_name");
			if (assignedUserName.equalsIgnoreCase("")
					&& !beanObject.getFieldValue("assigned_user_id")
							.equalsIgnoreCase("")) {
				User user = new User(this);
				try {
					user.retrieve(beanObject.getFieldValue("assigned_user_id"));
					assignedUserName = user.getFieldValue("first_name") + " "
							+ user.getFieldValue("last_name");
					beanObject.updateFieldValue("assigned_user_name",
							assignedUserName.trim());
					beanObject.save(false);
				} catch (Exception e) {
					AlertHelper.logError(e);
				}
			}

			detail.setText("User: " + assignedUserName);
		}

		if (status != null) {
			status.setText(beanObject.fields.get("status").value);
		}
	}

	/**
	 * The adapter class which is used to create and manage the views for the
	 * list showed
	 */
	private class CaseListAdapter extends ArrayAdapter<SugarBean> {

		private SugarBean[] items;
		private int textViewResourceId;

		public CaseListAdapter(Context context, int textViewResourceId,
				SugarBean[] items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.textViewResourceId = textViewResourceId;
		}

		/**
		 * Reuses convertView when one is given; the position tag written here is what loadDetail
		 * and refreshSelectedRecord rely on.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			SugarBean beanObject = items[position];

			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, null);
			}

			RelativeLayout row = (RelativeLayout) v.findViewById(R.id.tableRow);
			if (beanObject != null) {
				populateListeItem(v, beanObject);
				v.setTag(position + "");
				row.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						loadDetail(Integer.parseInt(((String) v.getTag())), v);
					}
				});
			}
			searchEdit.setVisibility(View.VISIBLE);
			searchButton.requestFocus();
			return v;
		}

	}

	/**
	 * Loads the next page when the list is pulled. doInBackground sets offset to the number of
	 * rows held, so fetchBeans appends the new page. onPostExecute notifies the adapter and ends
	 * the pull indicator.
	 */
	private class GetMoreResult extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				offset = beans.length;
				fetchBeans();
			} catch (Exception e) {
				AlertHelper.logError(e.getClass().getCanonicalName(),
						e.getMessage());
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			adapter.notifyDataSetChanged();

			listTable.onRefreshComplete();
			super.onPostExecute(result);
		}

	}
}
