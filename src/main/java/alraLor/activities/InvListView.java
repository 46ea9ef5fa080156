/*
 * Lists inventory records ten at a time, newest first, with a search across name, VIN, make,
 * model, year and stock type. generateList shows a progress dialog, and fetchBeans runs on a
 * worker thread, adds the page to beans and posts an adapter rebuild to the UI thread.
 * Pull-to-refresh runs GetMoreResult, which moves offset past the rows held and fetches again. If
 * the launching Intent carries the boolean extra "Opp" set to true, tapping a row copies the vehicle's fields
 * into OppDetailView.opp, sets result 1 and finishes. Otherwise tapping a row opens InvDetailView
 * with the record in InvDetailView.inv.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import alraLor.bean.Inventory;
import alraLor.bean.SugarBean;
import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.DateHelper;
import alraLor.helper.MemoryHelper;
import alraLor.lazylist.ImageLoader;
import alraLor.pulltorefresh.library.PullToRefreshBase;
import alraLor.pulltorefresh.library.PullToRefreshListView;

public class InvListView extends ListActivity implements AdapterView.OnItemClickListener {
	// class variables
	private SugarBean[] beans;
	private Inventory bean;
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	private PullToRefreshListView listTable;
	private EditText searchEdit;
	private Button searchButton;
	private RelativeLayout noRecords;

	/**
	 * Row offset of the next page, the number of rows held; a new search resets it to 0.
	 */
	private int offset = 0;
	/**
	 * Passed to retrieveAll as it is; null means no search clause.
	 */
	private String where = null;
	/**
	 * True while the dialog shown by generateList is still open; the posted UI update dismisses it
	 * once and clears the flag.
	 */
	private boolean dialogDismiss = true;
	private InvListAdapter adapter;
	/**
	 * Set by the first pull-to-refresh and never cleared; from then on the list selects offset -
	 * 3, e.g. row 27 for offset 30.
	 */
	private boolean refreshed = false;

	/**
	 * True in picking mode, where a tap fills in the opportunity being edited instead of opening
	 * the detail view.
	 */
	public boolean oppEdit = false;
	/**
	 * The adapter uses this to fill each row's thumbnail.
	 */
	public ImageLoader imageLoader;

	// activity overrides
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = new ImageLoader(getApplicationContext(), this);
		setContentView(R.layout.inv_list_view);
		bean = new Inventory(getApplicationContext());
		
		try {
			// With no extras, getExtras returns null and the call throws; the catch falls back to
			// browse mode and logs the error.
			oppEdit = getIntent().getExtras().getBoolean("Opp");
		} catch (Exception e) {
			oppEdit = false;
			AlertHelper
					.logError(e.getClass().getCanonicalName(), e.getMessage());
		}

		TextView title = (TextView) findViewById(R.id.title);
		// The title uses a typeface loaded from the app's assets.
		title.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));

		listTable = (PullToRefreshListView) findViewById(R.id.inv_list_view);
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
				// The search starts before the keypad is hidden.
				performSearch();
				ClickHelper.hideKeypad(InvListView.this, searchEdit);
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
	 * Blank text is not filtered out here: it yields '%%' patterns, which match any non-null value
	 * in those columns.
	 */
	public void performSearch() {

		// single quotes in the search text are doubled so they stay inside the SQL literal
		where = "(inv_inventory.name like '%"
				+ searchEdit.getText().toString().replace("'", "''")
				+ "%' OR inv_inventory_cstm.vin_c like '%"
				+ searchEdit.getText().toString().replace("'", "''")
				+ "%' OR inv_inventory_cstm.make_c like '%"
				+ searchEdit.getText().toString().replace("'", "''")
				+ "%' OR inv_inventory_cstm.model_c like '%"
				+ searchEdit.getText().toString().replace("'", "''")
				+ "%' OR inv_inventory_cstm.year_c like '%"
				+ searchEdit.getText().toString().replace("'", "''")
				+ "%' OR inv_inventory_cstm.stocktype_c like '%"
				+ searchEdit.getText().toString().replace("'", "''") + "%')";
		// A new search starts from the first page, and clearing beans makes its results replace
		// the old list.
		offset = 0;
		beans = null;
		dialogDismiss = true;
		generateList();
	}

	public void generateList() {

		dialog = ProgressDialog.show(this, null, "Please Wait...");

		new Thread(new Runnable() {
			public void run() {
				fetchBeans();
			}
		}).start();

		// Asks for garbage collection right after the fetch thread starts.
		System.gc();
	}

	public void fetchBeans() {
		try {
			// Page size is 10, ordered by date_entered, newest first.
			SugarBean[] newBeans = bean.retrieveAll(where, "date_entered desc",
					offset, 10);

			if (newBeans.length > 0) {

				if (beans == null) {
					beans = newBeans;
				} else {
					final SugarBean[] merged = new SugarBean[beans.length
							+ newBeans.length];
					System.arraycopy(beans, 0, merged, 0, beans.length);
					System.arraycopy(newBeans, 0, merged, beans.length,
							newBeans.length);
					beans = merged;
				}
			}

		} catch (final Exception e) {
			// Alerts must be shown from the UI thread, so they are posted; when data is not live,
			// a second alert points the user to downloading the database.
			handler.post(new Runnable() {

				@Override
				public void run() {
					AlertHelper.showAlert(InvListView.this, e.getClass()
							.getCanonicalName(), e.getMessage(), true);

					if (!UserPreferences.liveData) {
						AlertHelper
								.showAlert(InvListView.this,
										"Database Not Found!",
										"Please Download database from Settings module.",
										false);
					}
				}
			});
		}
		// Ensures a non-null array, so an empty or failed fetch shows the no-records panel.
		if (beans == null)
			beans = new SugarBean[0];

		// update UI for fetched records
		handler.post(new Runnable() {

			@Override
			public void run() {

				// A new adapter wraps the current beans array, which is a new array after each
				// append.
				adapter = new InvListAdapter(InvListView.this,
						R.layout.inv_list_cell, beans);
				setListAdapter(adapter);

				if (refreshed)
					setSelection(offset - 3);
				else
					setSelection(offset);

				if (beans.length == 0) {
					noRecords.setVisibility(View.VISIBLE);
					listTable.setVisibility(View.GONE);
					if (searchEdit.getVisibility() != View.VISIBLE) {
						searchButton.setVisibility(View.GONE);
					}
				} else {
					noRecords.setVisibility(View.GONE);
					listTable.setVisibility(View.VISIBLE);
					searchButton.setVisibility(View.VISIBLE);
				}

				// Only the dialog from generateList is dismissed; pages loaded by pulls leave the
				// flag false.
				if (dialogDismiss) {
					dialog.dismiss();
					dialogDismiss = false;

				}
			}
		});
	}

	// list view listeners and loaders
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {

		// Browse mode shows a short toast and opens the detail view; picking mode copies the
		// vehicle into the opportunity.
		if (!oppEdit) {
			Toast.makeText(InvListView.this, "Ok", Toast.LENGTH_SHORT).show();
			loadDetail(Integer.parseInt((String) view.getTag()));
		} else {
			setDetailForNewOpportunity(Integer.parseInt((String) view.getTag()));
		}

	}

	private void loadDetail(int index) {

		InvDetailView.inv = (Inventory) beans[index];
		Intent i = new Intent(InvListView.this, InvDetailView.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	private void setDetailForNewOpportunity(int index) {

		// InvDetailView.inv is also set here, so the chosen vehicle stays current for other
		// screens.
		InvDetailView.inv = (Inventory) beans[index];

		// The name is built as year, make and model separated by spaces, e.g. "2012 Make Model".
		OppDetailView.opp.updateFieldValue(
				"name",
				InvDetailView.inv.fields.get("year_c").value + " "
						+ InvDetailView.inv.fields.get("make_c").value + " "
						+ InvDetailView.inv.fields.get("model_c").value);
		OppDetailView.opp.updateFieldValue("yearmanufactured_c",
				InvDetailView.inv.fields.get("year_c").value);
		OppDetailView.opp.updateFieldValue("make_c",
				InvDetailView.inv.fields.get("make_c").value);
		OppDetailView.opp.updateFieldValue("model_c",
				InvDetailView.inv.fields.get("model_c").value);
		OppDetailView.opp.updateFieldValue("vin_c",
				InvDetailView.inv.fields.get("vin_c").value);
		// stock_number_c maps to stock_c.
		OppDetailView.opp.updateFieldValue("stock_c",
				InvDetailView.inv.fields.get("stock_number_c").value);
		// InvDetailViewRelatedOpp filters on this inv_inventory_id_c column to list a vehicle's
		// opportunities.
		OppDetailView.opp.updateFieldValue("inv_inventory_id_c",
				InvDetailView.inv.fields.get("id").value);
		OppDetailView.opp.updateFieldValue("interiorcolor_c",
				InvDetailView.inv.fields.get("interiorcolor_c").value);
		OppDetailView.opp.updateFieldValue("exteriorcolor_c",
				InvDetailView.inv.fields.get("exteriorcolor_c").value);

		// Result code 1 tells the caller that a vehicle was chosen and its fields were copied into
		// OppDetailView.opp.
		setResult(1);
		finish();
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
			searchEdit.setText("");
			// The list is fetched again only if a search was active; otherwise the field is just
			// emptied.
			if (where != null) {
				where = null;
				offset = 0;
				beans = null;
				dialogDismiss = true;
				generateList();
			}
			break;

		default:
			break;

		}

		return true;
	}

	/*
	 * Adapter class
	 */
	private class InvListAdapter extends ArrayAdapter<SugarBean> {

		private SugarBean[] items;
		private int textViewResourceId;

		public InvListAdapter(Context context, int textViewResourceId,
				SugarBean[] items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// The cast to Inventory gives access to getUrlOfimage for the thumbnail.
			Inventory beanObject = (Inventory) items[position];
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, null);

			}
			RelativeLayout row = (RelativeLayout) v
					.findViewById(R.id.tableRow);

			if (beanObject != null) {

				TextView title = (TextView) v.findViewById(R.id.title_text);
				TextView detail = (TextView) v.findViewById(R.id.detail_text);
				TextView date_text = (TextView) v.findViewById(R.id.date_text);
				ImageView icon = (ImageView) v.findViewById(R.id.icon_image);

				if (title != null) {
					// The title joins stock number, exterior colour, interior colour, trim and
					// miles with ", ".
					title.setText(beanObject.fields.get("stock_number_c").value
							+ ", "
							+ beanObject.fields.get("exteriorcolor_c").value
							+ ", "
							+ beanObject.fields.get("interiorcolor_c").value
							+ ", " + beanObject.fields.get("trim_c").value
							+ ", " + beanObject.fields.get("miles_c").value);
				}

				if (detail != null) {
					detail.setText(beanObject.fields.get("year_c").value + ", "
							+ beanObject.fields.get("make_c").value + ", "
							+ beanObject.fields.get("model_c").value + ", "
							+ beanObject.fields.get("bodystyle_c").value);
				}

				if (date_text != null) {

					date_text.setText(DateHelper.toDisplay(beanObject.fields
							.get("date_entered").value));

				}

				if (icon != null) {
					try {
						// The first URL is the image shown; the whole array is passed on as well.
						// Any exception here, such as an empty array, is only logged and the icon
						// is left unchanged.
						String[] urlAndId = beanObject.getUrlOfimage();

						String image = urlAndId[0];

						imageLoader.DisplayImage(image, icon, beanObject,
								urlAndId);
					} catch (Exception e) {

						AlertHelper.logError(e.getClass().getCanonicalName(),
								e.getMessage());
					}
				}

				// The click listener and onItemClick read this tag back to find the bean.
				v.setTag("" + position);
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The same branching as onItemClick, without the toast.
						if (!oppEdit)
							loadDetail(Integer.parseInt((String) v.getTag()));
						else
							setDetailForNewOpportunity(Integer.parseInt((String) v
									.getTag()));

					}

				});

			}

			// The search field becomes visible as soon as any row is drawn.
			searchEdit.setVisibility(View.VISIBLE);
			searchButton.requestFocus();

			return v;
		}
	}

	private class GetMoreResult extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// The offset is moved to the rows already held before the fetch, so the first pull
				// asks for rows 10-19.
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

			// fetchBeans has already posted a fresh adapter; this mainly stops the pull-to-refresh
			// spinner.
			adapter.notifyDataSetChanged();
			listTable.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

}
