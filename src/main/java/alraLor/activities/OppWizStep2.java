/*
 * Lets the user search inventory records and pick one for a new opportunity, or choose an
 * undefined opportunity instead. A search builds a SQL where clause over name, VIN, make, model,
 * year and stock type. It then asks OppWizHelper.inventory for a page of 10 rows from offset on a
 * worker thread and appends them to invbeans. It posts back to the UI thread to rebuild the list
 * and switch from the search layout to the list layout. The choice passes to OppWizStep3 through
 * static OppWizHelper fields, and a RESULT_OK from that step closes this screen with RESULT_OK as
 * well.
 */
package alraLor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.bean.Inventory;
import alraLor.bean.SugarBean;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.OppWizHelper;
import alraLor.lazylist.ImageLoader;

/**
 * Step 2 of New Opportunity Wizard.<br>
 * Searches the inventory matching search parameters and displays it in a list to choose from.<br>
 * Parent Screen : OppWizStep1<br>
 * Child Screen - OppWizStep3
 *
 */
public class OppWizStep2 extends Activity implements AdapterView.OnItemClickListener{

	private RelativeLayout searchLayout;
	private RelativeLayout listLayout;
	private ListView listTable;
	private EditText searchText;
	/**
	 * Results gathered across pages. Null means no rows since the last back press, and it becomes
	 * an empty array after a failed or empty first search.
	 */
	private SugarBean[] invbeans;
	/**
	 * Row offset of the next page to fetch. The search button resets it to 0 and each footer tap
	 * adds 10, so the second footer tap after a search asks for rows from 20.
	 */
	protected int offset = 0;
	/**
	 * Which layout is shown: 0 for the search form, 1 for the result list. setList raises it and
	 * onBackPressed lowers it.
	 */
	protected int step =0;
	private View footerView;
	/**
	 * Created on the UI thread with the activity, so runnables posted from the search thread run
	 * where views may be touched.
	 */
	private Handler handler = new Handler();
	/**
	 * Built on the UI thread in performSearch and read by the worker thread it starts.
	 */
	private String where = null;
	private ProgressDialog dialog;
	public ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader=new ImageLoader(getApplicationContext(), this);
		setContentView(R.layout.opp_wiz_step2);
		// performSearch calls retrieveAll on OppWizHelper.inventory, so the object must exist
		// before any search runs.
		instantiateInventory();

		RelativeLayout main = (RelativeLayout) findViewById(R.id.rootView);
		// The finger's X is recorded on down. If it lifts further right, this is a right swipe and
		// goes straight back to step 1, skipping the step logic in onBackPressed. Returning true
		// consumes every touch on the root view.
		main.setOnTouchListener(new View.OnTouchListener() {

			private float dragStartVal;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dragStartVal = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					if (dragStartVal < event.getX()) {
						gotoStep1();
					}
					break;

				default:
					break;
				}
				return true;
			}
		});

		searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
		listLayout = (RelativeLayout) findViewById(R.id.list_layout);
		searchText = (EditText) findViewById(R.id.search_text);
		// Restores the last query, so returning to this screen shows what was searched before.
		searchText.setText(OppWizHelper.invSearch);
		Button search = (Button) findViewById(R.id.search);
		search.setBackgroundColor(Color.TRANSPARENT);
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new search starts again from the first page and recreates the inventory object
				// if it is null.
				offset = 0;
				instantiateInventory();
				performSearch();
				ClickHelper.hideKeypad(OppWizStep2.this, searchText);
			}
		});

		listTable = (ListView) findViewById(R.id.listTable);
		listTable.setOnItemClickListener(this);
		LayoutInflater inflater = (LayoutInflater) this
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A footer row at the end of the list acts as a load-more button with its own click
		// listener.
		footerView = inflater.inflate(R.layout.oop_wizard_list_footer, null, false);
		listTable.addFooterView(footerView);
		footerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Fetches the next page of 10, which performSearch appends to the rows already
				// shown.
				offset += 10;
				performSearch();
			}
		});
		TextView undefOpp = (TextView) findViewById(R.id.undefined_opp);
		undefOpp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// -1 tells selectInventory to mark the opportunity undefined and leave
				// OppWizHelper.inventory as it is.
				selectInventory(-1);
			}
		});
		// A query saved from an earlier visit is run again at once, so the list shows without
		// pressing search.
		if (!OppWizHelper.invSearch.equalsIgnoreCase("")) {
			performSearch();
		}

	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
	
	private void instantiateInventory() {
		if (OppWizHelper.inventory == null) {
			OppWizHelper.inventory = new Inventory(getApplicationContext());
		}
	}

	private void performSearch() {
			// Shown on the UI thread before the worker starts; the runnable posted back when the
			// worker finishes dismisses it.
			dialog = ProgressDialog.show(OppWizStep2.this, null, "Searching...");
			// quotes are doubled so the search text stays inside the SQL literals
			String searchTerm = searchText.getText().toString().replace("'", "''");
			where = "(inv_inventory.name like '%"+searchTerm+"%' OR " +
					"inv_inventory_cstm.vin_c like '%"+searchTerm+"%' OR " +
					"inv_inventory_cstm.make_c like '%"+searchTerm+"%' OR " +
					"inv_inventory_cstm.model_c like '%"+searchTerm+"%' OR " +
					"inv_inventory_cstm.year_c like '%"+searchTerm+"%' OR " +
					"inv_inventory_cstm.stocktype_c like '%"+searchTerm+"%')";
			new Thread(new Runnable() {
				Exception ex;
				@Override
				public void run() {
					// Stores the raw text, without doubled quotes, so it can be put back into the
					// search box later.
					OppWizHelper.invSearch =searchText.getText().toString();
					try
					{
					SugarBean[] newBeans=OppWizHelper.inventory.retrieveAll(where, "date_entered desc", offset, 10);
					// An empty page leaves invbeans unchanged. Otherwise the new rows go after the
					// old ones: 10 held plus 10 new gives a 20-element array, with the new rows at
					// indexes 10 to 19.
					if(newBeans.length>0){
					    if(invbeans==null)
					    	invbeans=newBeans;
					    	else{
					    		SugarBean[] allBeans=new SugarBean[invbeans.length+newBeans.length];
					        	System.arraycopy(invbeans, 0, allBeans, 0, invbeans.length);
					        	System.arraycopy(newBeans, 0, allBeans, invbeans.length, newBeans.length);
					        	invbeans=allBeans;
					    	}
					}
					}
					catch(Exception e)
					{
						// On failure the list is emptied and the exception kept, so the UI thread
						// can show it after the dialog closes.
						invbeans = new SugarBean[0];
						ex=e;
					}
					// A first search that finds no rows leaves invbeans null; an empty array gives
					// the adapter something to show.
					if (invbeans == null) {
						invbeans = new SugarBean[0];
					}
					// Views can be changed only on the UI thread, so the list update and the alert
					// are posted through handler.
					handler.post(new Runnable() {
						public void run() {
							setList();
							dialog.dismiss();
						
							if (ex!=null) {
								AlertHelper.showAlert(OppWizStep2.this, ex.getClass().getCanonicalName(), ex.getMessage(), true);
							}
						}
					});
				}
			}).start();
	}

	private void setList() {
		// A fresh adapter over the whole gathered array, so every page fetched so far is shown.
		InvListAdapter adapter = new InvListAdapter(this, R.layout.opp_wiz_inventory_list_cell, invbeans);
		listTable.setAdapter(adapter);
		step = 1;
		setLayouts();
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {
		// getView tags each row view with its position as a String, which indexes invbeans.
		selectInventory(Integer.parseInt((String)view.getTag()));
	}
	
	private void selectInventory(int index) {
		if (index >= 0) {
			// Replaces the shared inventory object with the chosen bean, so step 3 reads its year,
			// make and model.
			OppWizHelper.inventory = (Inventory) invbeans[index];
			OppWizHelper.undefined = false;
		} else {
			OppWizHelper.undefined = true;
		}
		
		Intent i = new Intent(this, OppWizStep3.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0; OppWizStep3's result arrives in onActivityResult.
		startActivityForResult(i, 0);

	}

	private void gotoStep1() {
		// Calls the superclass directly so the swipe leaves the screen whatever the step.
		super.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// From the list, back returns to the search form and drops the gathered rows, so the next
		// search starts empty; only from the form does it leave the screen.
		OppWizHelper.resetInventory();
		if (step == 0) {
			super.onBackPressed();
		} else {
			step--;
			invbeans = null;
			setLayouts();
		}
	}

	private void setLayouts() {
		// Any step other than 1 shows the search form.
		switch (step) {
		case 1:
			searchLayout.setVisibility(View.INVISIBLE);
			listLayout.setVisibility(View.VISIBLE);
			break;

		default:
			searchLayout.setVisibility(View.VISIBLE);
			listLayout.setVisibility(View.INVISIBLE);
			break;
		}
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Step 3 saved the opportunity, so the result is passed on to the screen before this one
		// and this one closes.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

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
			// Each item is cast to Inventory, so every bean handed to the adapter must be one.
			Inventory beanObject = (Inventory) items[position];
			View v = convertView;
			// Inflates a row only when no recycled view is given.
			if (v==null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, null);
			}
			RelativeLayout row = (RelativeLayout) v.findViewById(R.id.tableRow);
			// Sets the background each time because recycled rows are reused.
			row.setBackgroundColor(Color.TRANSPARENT);
			if (beanObject != null) {
				TextView title = (TextView) v.findViewById(R.id.title_text);
				TextView detail = (TextView) v.findViewById(R.id.detail_text);
				ImageView icon = (ImageView) v.findViewById(R.id.inv_icon_image);

				if (title != null) {
					// Title lists stock number, exterior colour, interior colour, trim and miles,
					// separated by commas.
					title.setText(new StringBuilder(String.valueOf(beanObject.fields.get("stock_number_c").value))
					.append(", ")
					.append(beanObject.fields.get("exteriorcolor_c").value)
					.append(", ")
					.append(beanObject.fields.get("interiorcolor_c").value)
					.append(", ")
					.append(beanObject.fields.get("trim_c").value)
					.append(", ")
					.append(beanObject.fields.get("miles_c").value)
					.toString());
				}
				if (detail != null) { 
					// Detail line lists year, make, model and body style.
					detail.setText(new StringBuilder(String.valueOf(beanObject.fields.get("year_c").value))
							.append(", ")
							.append(beanObject.fields.get("make_c").value)
							.append(", ")
							.append(beanObject.fields.get("model_c").value)
							.append(", ")
							.append(beanObject.fields.get("bodystyle_c").value)
							.toString());
				}
				if (icon != null) { 
                    // A failed image lookup is only logged, so the row still shows its text.
                    try{
					String[] urlAndId=beanObject.getUrlOfimage();
					imageLoader.DisplayImage(urlAndId[0], icon,beanObject,urlAndId);
                    }catch (Exception e) {
						AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
					}
				}
				// The position tag is read by both onItemClick and the row's click listener below.
				v.setTag(String.valueOf(position));
				row.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectInventory(Integer.parseInt((String)v.getTag()));
					}
				});
			}
			return v;
		}

	}
}
