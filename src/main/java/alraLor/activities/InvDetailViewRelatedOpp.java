/*
 * Lists the opportunities linked to the inventory record held in InvDetailView.inv, twenty at a
 * time, newest first. onCreate builds a fixed filter from that record's id and calls generateList,
 * which shows a progress dialog and runs fetchBeans on a new thread. fetchBeans adds the retrieved
 * page to beans and posts loadAdapter back to the UI thread through handler. Pulling the list runs
 * GetMoreResult, which moves offset past the rows held and fetches again, while the search button
 * and the clear-search menu item rebuild where and start again from an empty beans. Tapping a row
 * places the chosen bean in OppDetailView.opp before that screen starts.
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
import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.DateHelper;
import alraLor.helper.MemoryHelper;
import alraLor.pulltorefresh.library.PullToRefreshBase;
import alraLor.pulltorefresh.library.PullToRefreshListView;

public class InvDetailViewRelatedOpp extends ListActivity implements
		AdapterView.OnItemClickListener {
	// class variables
	private SugarBean[] beans;
	/**
	 * Results from every page so far are kept in beans; bean is only the Opportunity whose
	 * retrieveAll runs the queries.
	 */
	private Opportunity bean;
	/**
	 * Created with the activity on the UI thread, so runnables posted from the fetch thread run on
	 * the UI thread and can touch views.
	 */
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	private PullToRefreshListView listTable;
	private EditText searchEdit;
	private Button searchButton;
	private RelativeLayout noRecords;

	/**
	 * Row offset of the next page; GetMoreResult sets it to the number of rows held before each
	 * fetch, so the first pull asks for rows 20-39 and the second for rows 40-59.
	 */
	private int offset = 0;
	/**
	 * Null means no search is active; otherwise it holds the search clause that fetchBeans joins
	 * to invWhere.
	 */
	private String where = null;
	private OppListAdapter adapter;

	/**
	 * Limits every query to opportunities whose inv_inventory_id_c equals the current inventory
	 * id.
	 */
	private String invWhere = "";
	/**
	 * Set by the first pull-to-refresh and never cleared; afterwards loadAdapter selects offset -
	 * 3 instead of offset, so with offset 20 it selects row 17 and a few earlier rows stay in
	 * view.
	 */
	private boolean refreshed = false;

	// activity overrides
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opp_list_view);
		bean = new Opportunity(getApplicationContext());

		// InvDetailView.inv must be set before this activity starts; its id is read only once,
		// here.
		invWhere = "opportunities_cstm.inv_inventory_id_c = '"
				+ InvDetailView.inv.fields.get("id").value + "'";

		listTable = (PullToRefreshListView) findViewById(R.id.opp_lists_view);
		listTable
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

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
				ClickHelper.hideKeypad(InvDetailViewRelatedOpp.this, searchEdit);
				performSearch();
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

		// Search text that is blank after trimming is ignored and nothing is fetched again.
		if (!searchEdit.getText().toString().trim().equalsIgnoreCase("")) {

			// Preferences are loaded on demand because liveData picks the string-joining syntax
			// used below: CONCAT for live data, || otherwise.
			if (!UserPreferences.loaded) {
				UserPreferences
						.loadPrefernces(InvDetailViewRelatedOpp.this.getApplicationContext());
			}

			// single quotes in the search text are doubled so they stay inside the SQL literal
			where = "(opportunities.name like '%"
					+ searchEdit.getText().toString().trim().replace("'", "''") + "%' OR ";

			// concatenate fname and lastname here
			if (UserPreferences.liveData) {
				where += "CONCAT(opportunities_cstm.firstname_c, ' ', opportunities_cstm.lastname_c)";
			} else {
				where += "opportunities_cstm.firstname_c||' '||opportunities_cstm.lastname_c";
			}

			where += " like '%" + searchEdit.getText().toString().trim().replace("'", "''")
					+ "%' OR " + "opportunities_cstm.companyname_c like '%"
					+ searchEdit.getText().toString().trim().replace("'", "''") + "%' OR "
					+ "opportunities_cstm.email_c like '%"
					+ searchEdit.getText().toString().trim().replace("'", "''") + "%')";

			// Clearing beans makes fetchBeans replace the list instead of appending, so search
			// results are not mixed with earlier rows.
			offset = 0;
			beans = null;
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
			// A null where gives the inventory filter alone; a search clause is joined to it
			// with AND, e.g. invWhere + " AND (opportunities.name like '%x%' OR ...)".
			String filter;
			if (where == null)
				filter = invWhere;
			else
				filter = invWhere + " AND " + where;

			SugarBean[] newBeans = bean.retrieveAll(filter, "date_entered desc",
					offset, 20);

			// An empty page leaves beans unchanged, so a pull past the last record just shows the
			// same rows again.
			if (newBeans.length > 0) {

				if (beans == null) {
					beans = newBeans;
				} else {
					// Appends the new page: with 20 rows held and 5 fetched, allBeans has 25 entries
					// and the new rows sit at indices 20-24.
					final SugarBean[] allBeans = new SugarBean[beans.length
							+ newBeans.length];
					System.arraycopy(beans, 0, allBeans, 0, beans.length);
					System.arraycopy(newBeans, 0, allBeans, beans.length,
							newBeans.length);
					beans = allBeans;
				}
			}

		} catch (Exception e) {

			// A failed fetch is only logged; whatever beans already held is still shown.
			AlertHelper.logError(e.getClass().getCanonicalName(),
					e.getMessage());

		}

		// Ensures a non-null array for the adapter; zero length makes loadAdapter show the
		// no-records panel.
		if (beans == null)
			beans = new SugarBean[0];

		// update UI for fetched records
		handler.post(new Runnable() {

			@Override
			public void run() {
				loadAdapter();

				dialog.dismiss();

			}
		});
	}

	/**
	 * Builds a fresh adapter over the current beans array, because appending replaces that array
	 * with a new one.
	 */
	private void loadAdapter() {

		adapter = new OppListAdapter(InvDetailViewRelatedOpp.this,
				R.layout.opp_list_cell, beans);
		setListAdapter(adapter);
		if (refreshed)
			setSelection(offset - 3);
		else
			setSelection(offset);

		if (beans.length == 0) {
			noRecords.setVisibility(View.VISIBLE);
			listTable.setVisibility(View.GONE);
			// The search button is hidden only while the search field is still hidden; getView
			// reveals the field once any row is drawn, so an empty search result keeps the button.
			if (searchEdit.getVisibility() != View.VISIBLE) {
				searchButton.setVisibility(View.GONE);
			}
		} else {
			noRecords.setVisibility(View.GONE);
			listTable.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
		}

	}

	// list view listeners and loaders
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {
		// getView tags each row with its position as a String, and that number indexes beans.
		loadDetail(Integer.parseInt((String) view.getTag()));
	}

	private void loadDetail(int index) {

		// The bean reaches OppDetailView through a static field; the result sent back to
		// onActivityResult refreshes this list.
		OppDetailView.opp = (Opportunity) beans[index];
		Intent i = new Intent(InvDetailViewRelatedOpp.this, OppDetailView.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, 0);

	}

	// listener functions
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.opp_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.clear_search:
			// The list is fetched again only if a search was active; otherwise the field is just
			// emptied.
			searchEdit.setText("");
			if (where != null) {
				where = null;
				offset = 0;
				beans = null;
				generateList();
			}
			break;
		case R.id.refresh_menu:
			refreshListView();
			break;
		default:
			break;

		}

		return true;
	}

	/*
	 * Adapter class
	 */
	private class OppListAdapter extends ArrayAdapter<SugarBean> {

		/**
		 * The array the adapter was built with; getView indexes it by position.
		 */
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

			View v = convertView;

			SugarBean beanObject = items[position];

			// A new row is inflated only when no recycled view is passed in.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, null);

			}

			RelativeLayout row = (RelativeLayout) v
					.findViewById(R.id.tableRow);

			if (beanObject != null) {

				TextView title = (TextView) v.findViewById(R.id.title_text);
				TextView detail = (TextView) v.findViewById(R.id.detail_text);
				TextView contact = (TextView) v.findViewById(R.id.user_text);
				ImageView icon = (ImageView) v.findViewById(R.id.icon_image);

				if (title != null) {
					title.setText(beanObject.fields.get("name").value);
				}

				if (detail != null) {
					detail.setText("User: "
							+ beanObject.fields.get("assigned_user_name").value
							+ "\n"
							+ DateHelper.toDisplay(beanObject.fields.get(
									"date_entered").value));
				}

				if (contact != null) {

					// contactname_c is shown when it is not blank; otherwise the row shows
					// firstname_c and lastname_c joined by a space.
					if (!beanObject.fields.get("contactname_c").value.trim()
							.equalsIgnoreCase("")) {
						contact.setText(beanObject.fields.get("contactname_c").value);
					} else {
						contact.setText(beanObject.fields.get("firstname_c").value
								+ " "
								+ beanObject.fields.get("lastname_c").value);
					}

				}

				if (icon != null) {
					String type = beanObject.fields.get(
							"contacttype_c").value;

					// The icon follows contacttype_c, ignoring case and outer spaces: any value
					// other than Phone Up or Internet gets walk_ins.
					if (type.trim().equalsIgnoreCase("Phone Up")) {

						icon.setImageDrawable(getResources().getDrawable(
								R.drawable.phone));

					} else if (type.trim().equalsIgnoreCase("Internet")) {

						icon.setImageDrawable(getResources().getDrawable(
								R.drawable.internet));

					} else {

						icon.setImageDrawable(getResources().getDrawable(
								R.drawable.walk_ins));
					}
				}

				// The click listener and onItemClick read this tag back to find the bean.
				v.setTag("" + position);
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loadDetail(Integer.parseInt((String) v.getTag()));

					}

				});

			}

			// The search field becomes visible as soon as any row is drawn.
			searchEdit.setVisibility(View.VISIBLE);
			searchButton.requestFocus();

			return v;
		}
	}

	/**
	 * Loads the next page in the background; fetchBeans posts its own adapter rebuild, and
	 * onPostExecute stops the pull-to-refresh spinner.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the detail screen, whatever its result code, rebuilds the list from
		// beans without fetching again.
		refreshListView();
	}

	private void refreshListView() {
		// Keeps the scroll near where it was: if the first visible row is 12, row 13 is selected
		// after the rebuild.
		int position = getListView().getFirstVisiblePosition();
		loadAdapter();
		setSelection(position + 1);
	}

}
