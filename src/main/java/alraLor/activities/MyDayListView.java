/*
 * Shows a paged, pull-to-refresh list of one module's records for the My Day screens. The module
 * name, a where clause and a count message arrive as intent extras. getList fetches up to 20
 * records at a time on a worker thread, appends them to beans, rewrites the count message and
 * posts the adapter rebuild to the UI thread through handler. A pull runs GetMoreResult, which
 * advances offset and calls getList again. Tapping a row hands the chosen bean to a detail
 * activity through a static field, and back navigation switches tabs of the My Day tab host
 * instead of finishing.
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
import alraLor.pulltorefresh.library.PullToRefreshBase;
import alraLor.pulltorefresh.library.PullToRefreshListView;

public class MyDayListView extends ListActivity implements AdapterView.OnItemClickListener
{
    private PullToRefreshListView listTable;
    private TextView recordsCountText;
    /**
     * All records loaded so far, in fetch order; adapter positions and row tags index into this
     * array.
     */
    private SugarBean[] beans;
    private String module;
    private String where;
    private String countMsg;
    /**
     * Count last written into countMsg; it starts as "XX" so the first load replaces the "XX of"
     * token in the message passed in.
     */
    private String previousCount;
    /**
     * Row offset of the most recent page request; each pull-to-refresh sets it to the rows held.
     */
    private int offset = 0;
    /**
     * Created during field initialisation on the UI thread, so runnables posted from worker
     * threads run on the UI thread.
     */
    private Handler handler = new Handler();
    private ProgressDialog dialog;
    private MyDayListAdapter adapter;
    /**
     * Set by the first pull-to-refresh and never cleared, so every later reload uses the pull
     * scroll position.
     */
    private boolean refreshed;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myday_listview);
        Bundle extras = getIntent().getExtras();
        module = extras.getString("module");
        where = extras.getString("whereClause");
        countMsg = extras.getString("message");
        previousCount = "XX";
        listTable = (PullToRefreshListView)findViewById(R.id.myday_list_view);
        listTable.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshed = true;
                new GetMoreResult().execute();
            }
        });
        recordsCountText = (TextView)findViewById(R.id.myDayListDetail);
        // Shown over getParent() rather than this activity; the runnable posted by getList
        // dismisses it.
        dialog = ProgressDialog.show(getParent(), null, "Please Wait...");
        // The first page is fetched off the UI thread; getList posts its own UI work back through
        // handler.
        new Thread(new Runnable()
        {
            public void run()
            {
                getList();
            }
        }).start();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        MemoryHelper.cleanMemory(findViewById(R.id.rootView));
    }

    /**
     * Loads one page of up to 20 records starting at offset and merges it into beans. It runs on a
     * worker thread, from onCreate or GetMoreResult, and touches views only through handler.post.
     */
    public void getList()
    {
        SugarBean bean = getBean(module);
        try
        {
            // Meetings and Calls are ordered by start date and everything else by creation date,
            // newest first; the adapter displays the same field.
            String orderBy = "date_entered";
            if (module.equalsIgnoreCase("Meetings"))
            {
                orderBy = "date_start";
            }
            else if (module.equalsIgnoreCase("Calls"))
            {
                orderBy = "date_start";
            }
            SugarBean[] newBeans = bean.retrieveAllMyDay(where, orderBy + " desc", offset, 20);
            // An empty page leaves beans and the count message unchanged, so pulling past the end
            // only redisplays the same list.
            if (newBeans.length > 0)
            {
                if (beans == null)
                {
                    beans = newBeans;
                }
                else
                {
                    // Appends the new page after the existing records; for example, 20 held plus
                    // 15 new gives a 35-element array.
                    SugarBean[] merged = new SugarBean[beans.length + newBeans.length];
                    System.arraycopy(beans, 0, merged, 0, beans.length);
                    System.arraycopy(newBeans, 0, merged, beans.length, newBeans.length);
                    beans = merged;
                }
                // With offset 20 and 15 new records, newCount is 35, so "Showing 20 of 57" becomes
                // "Showing 35 of 57". On the first load previousCount is "XX", so "XX of 57"
                // becomes "20 of 57".
                int newCount = offset + newBeans.length;
                countMsg = countMsg.replace(previousCount + " of", newCount + " of");
                previousCount = newCount + "";
            }
        }
        catch (final Exception e)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    AlertHelper.showAlert(MyDayListView.this, e.getClass().getCanonicalName(), e.getMessage(), true);
                }
            });
            // On failure the pages loaded earlier stay (an empty array when none was); the alert
            // itself is posted to the UI thread.
            if (beans == null)
            {
                beans = new SugarBean[0];
            }
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A new adapter is built over the current beans array every time, because
                // appending creates a new array that the old adapter does not reference.
                adapter = new MyDayListAdapter(MyDayListView.this, R.layout.myday_list_cell, beans);          
                setListAdapter(adapter);
                recordsCountText.setText(countMsg);
        
                // After a pull the list jumps to four rows above the start of the new page, for
                // example row 16 when offset is 20. The first load selects row 0.
                if(refreshed)
                {
                    setSelection(offset - 4);
                }
                else
                {
                    setSelection(offset);
                }
                dialog.dismiss();
            }
        });
    }

    

    /**
     * Maps the module name, ignoring case, to a new bean of that type. Any other name returns
     * null.
     */
    private SugarBean getBean(String module)
    {
        SugarBean bean = null;
        if (module.equalsIgnoreCase("Opportunities"))
        {
            bean = new Opportunity(getApplicationContext());
        }
        else if (module.equalsIgnoreCase("Meetings"))
        {
            bean = new Appointment(getApplicationContext());
        }
        else if (module.equalsIgnoreCase("Calls"))
        {
            bean = new Call(getApplicationContext());
        }
        else if (module.equalsIgnoreCase("Cases"))
        {
            bean = new Case(getApplicationContext());
        }
        else if (module.equalsIgnoreCase("Call_Tracking"))
        {
            bean = new CallTracking(getApplicationContext());
        }
        return bean;
    }

    public void onItemClick(AdapterView<?> listView, View view, int position, long id)
    {

        // The row index is the decimal string that getView stored as the row view's tag.
        loadDetail(Integer.parseInt((String)view.getTag()));

    }

    /**
     * Passes the selected record to its detail activity through that activity's static field, then
     * starts it with FLAG_ACTIVITY_CLEAR_TOP. Call_Tracking and unknown modules have no branch
     * here, so no intent is built and nothing starts.
     */
    private void loadDetail(int index)
    {
        Intent intent = null;

        if (module.equalsIgnoreCase("Opportunities"))
        {
            OppDetailView.opp = (Opportunity)beans[index];
            intent = new Intent(this, OppDetailView.class);
        }
        else if (module.equalsIgnoreCase("Meetings"))
        {
            ApptDetailView.appt = (Appointment)beans[index];
            intent = new Intent(this, ApptDetailView.class);
        }
        else if (module.equalsIgnoreCase("Calls"))
        {
            CallDetailView.call = (Call)beans[index];
            intent = new Intent(this, CallDetailView.class);
        }
        else if (module.equalsIgnoreCase("Cases"))
        {
            CaseDetailView.caseObj = (Case)beans[index];
            intent = new Intent(this, CaseDetailView.class);
        }
        if (intent != null)
        {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Overrides back without calling super, so this activity is not finished here. Instead it
     * selects the My Day tab that belongs to the module.
     */
    public void onBackPressed()
    {
        TabHost tabHost = MyDay.GetMyDayTabHost();
        if (module.equalsIgnoreCase("Opportunities"))
        {
            // These flags make the other tab activities skip loading in their next onCreate;
            // MyDayNewLeads, for example, clears doNotLoad and returns without loading.
            MyDayCalls.doNotLoad = true;
            MyDayNewLeads.loadNotResponded = false;
            // Going through a second tab before the target makes the final call a real tab change
            // even when the target tab is already current.
            tabHost.setCurrentTab(1);
            tabHost.setCurrentTab(0);
        }
        else if (module.equalsIgnoreCase("Calls") || module.equalsIgnoreCase("Call_Tracking"))
        {
            MyDayNewLeads.doNotLoad = true;
            tabHost.setCurrentTab(0);
            tabHost.setCurrentTab(1);
        }
        else if (module.equalsIgnoreCase("Meetings"))
        {
            MyDayNewLeads.doNotLoad = true;
            tabHost.setCurrentTab(0);
            tabHost.setCurrentTab(2);
        }
        else if (module.equalsIgnoreCase("Cases"))
        {
            MyDayNewLeads.doNotLoad = true;
            tabHost.setCurrentTab(0);
            tabHost.setCurrentTab(3);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.refresh_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh_menu:
                // Refresh only rebuilds the adapter from the records already in beans, without
                // fetching. Adding 1 to the first visible position then restores roughly the
                // previous scroll.
                int position = getListView().getFirstVisiblePosition();
                loadAdapter();
                setSelection(position + 1);
            default:
                break;
        }
        // Every menu item is reported as handled.
        return true;
    }

    private void loadAdapter()
    {
        setListAdapter(new MyDayListAdapter(this, R.layout.myday_list_cell, beans));
    }
    
    /**
     * Loads the next page in the background for pull-to-refresh, then ends the refresh animation.
     */
    private class GetMoreResult extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Offset is set to the rows held before the fetch, so the first pull asks for rows
                // 20 to 39, and a pull after a failed one asks for that page again.
                offset = beans.length;
                getList();
            }
            catch (Exception e)
            {
                AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void result)
        {
            // notifyDataSetChanged acts on whichever adapter the field holds at this moment,
            // because getList swaps in its new adapter through a posted runnable.
            // onRefreshComplete stops the pull indicator.
            adapter.notifyDataSetChanged();
            listTable.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    /**
     * Draws one row per bean, showing the name as plain text and a date, and wires a click handler
     * that opens the detail screen.
     */
    private class MyDayListAdapter extends ArrayAdapter<SugarBean>
    {
        /**
         * Keeps a reference to the exact array passed in, so getView indexes the same records as
         * beans did when the adapter was built.
         */
        private SugarBean[] items;
        private int textViewResourceId;

        public MyDayListAdapter(Context context, int textViewResourceId, SugarBean[] items)
        {
            super(context, textViewResourceId, items);
            this.items = items;
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            SugarBean beanObject = items[position];
            // Rows are reused through convertView; a new row is inflated only when none is
            // offered.
            if (v == null)
            {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(textViewResourceId, null);
            }
            RelativeLayout row = (RelativeLayout)v.findViewById(R.id.tableRow);
            if (beanObject != null)
            {
                TextView title = (TextView)v.findViewById(R.id.title_text);
                TextView detail = (TextView)v.findViewById(R.id.detail_text);
                if (title != null)
                {
                    // The name value goes through HtmlHelper.spannedString and back to a String,
                    // so the cell shows the text without its markup.
                    title.setText(HtmlHelper.spannedString(beanObject.fields.get("name").value)
                        .toString());
                }
                if (detail != null)
                {
                    // Uses the same date field that getList orders by: date_start for Meetings and
                    // Calls, otherwise date_entered.
                    String displayDate = "date_entered";
                    if (module.equalsIgnoreCase("Meetings") || module.equalsIgnoreCase("Calls"))
                    {
                        displayDate = "date_start";
                    }
                    detail.setText(DateHelper.toDisplay(beanObject.fields.get(displayDate).value));
                }
                // The position tag is reset on every call because a recycled view may still carry
                // the tag of its previous row.
                v.setTag("" + position);
                row.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // The tag is read from the view passed to onClick, which is row, and
                        // parsed back into an index into beans.
                        loadDetail(Integer.parseInt((String)v.getTag()));
                    }
                });
            }
            return v;
        }
    }
}
