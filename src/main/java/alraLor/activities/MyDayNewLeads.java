/*
 * Builds the My Day lead summary: six opportunity counts plus two summary values, each shown in a
 * text view. Each count that is not zero is also made tappable to open a matching list. onCreate
 * checks the static doNotLoad and loadNotResponded flags, which other screens set, to skip loading
 * or to jump to not-responded leads; otherwise it starts loadData on a worker thread. loadData
 * writes each clause into the shared where field, queries its count and registers that clause's
 * click before the next clause overwrites it. Results and any error alert are posted to the UI
 * thread through handler.
 */
package alraLor.activities;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.bean.Opportunity;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.ConnectionHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.MessageReceiver;
import alraLor.helper.QueryHelper;

public class MyDayNewLeads extends ActivityGroup
{
    /**
     * Shared with other screens; it is handed to ClickHelper.setNotRespondedLeadsClick when
     * loadNotResponded is set.
     */
    public static Intent intent;
    /**
     * One-shot flag: the next onCreate consumes it and skips all setup and loading, so no content
     * view is set.
     */
    public static boolean doNotLoad = false;
    public static boolean loadNotResponded = false;
    /**
     * Holds the clause most recently built by a create...Where method; each count query and click
     * handler uses whatever this field holds at that moment.
     */
    private String where;
    private String grossProfit;
    private String mdt;
    private String totalCount;
    private String deliverdCount;
    private String newCount;
    private String internetCount;
    private String walkInCount;
    private String phoneUpCount;
    /**
     * Today's bounds from QueryHelper.getTodayTimeBounds. Index 0 is the inclusive lower bound and
     * index 1 the inclusive upper bound in the date filters.
     */
    private String[] dateBounds;
    private Opportunity bean;
    private TextView grossProfitVal;
    private TextView mtdVal;
    private TextView totalVal;
    private TextView deliveredVal;
    private TextView newLeadsVal;
    private TextView internetVal;
    private TextView walkInsVal;
    private TextView phoneUpsVal;
    private RelativeLayout totalLayout;
    private RelativeLayout delivered_layout;
    private RelativeLayout new_leads_layout;
    private RelativeLayout internet_layout;
    private RelativeLayout walk_ins_layout;
    private RelativeLayout phone_ups_layout;
    private ProgressDialog dialog;
    /**
     * Gets one line per failed count; if it is not empty, an alert is shown after loading.
     */
    private String errorText = "";
    private Handler handler = new Handler();
    private MessageReceiver messageReceiver;
   
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (doNotLoad)
        {
            doNotLoad = false;
        }
        else if (loadNotResponded)
        {
            // Hands the shared static intent to ClickHelper and clears the flag so the next
            // creation loads normally. No content view is set in this branch either.
            ClickHelper.setNotRespondedLeadsClick(this, intent);
            loadNotResponded = false;
        }
        else
        {
            setContentView(R.layout.myday_newleads);
            dateBounds = QueryHelper.getTodayTimeBounds();
            bean = new Opportunity(getApplicationContext());
            grossProfitVal = (TextView)findViewById(R.id.gross_profit_val);
            mtdVal = (TextView)findViewById(R.id.mtd_val);
            totalVal = (TextView)findViewById(R.id.total_val);
            deliveredVal = (TextView)findViewById(R.id.delivered_val);
            newLeadsVal = (TextView)findViewById(R.id.new_leads_val);
            internetVal = (TextView)findViewById(R.id.internet_val);
            walkInsVal = (TextView)findViewById(R.id.walk_ins_val);
            phoneUpsVal = (TextView)findViewById(R.id.phone_ups_val);
            delivered_layout = (RelativeLayout)findViewById(R.id.delivered_layout);
            new_leads_layout = (RelativeLayout)findViewById(R.id.new_leads_layout);
            internet_layout = (RelativeLayout)findViewById(R.id.internet_layout);
            walk_ins_layout = (RelativeLayout)findViewById(R.id.walk_ins_layout);
            totalLayout = (RelativeLayout)findViewById(R.id.total_layout);
            phone_ups_layout = (RelativeLayout)findViewById(R.id.phone_ups_layout);

            // The dialog is shown before the connectivity check. The runnable that loadData
            // posts dismisses it, and loadData starts only when ConnectionHelper reports a
            // connection; without one it is dismissed at once.
            dialog = ProgressDialog.show(this, null, "Please Wait...");
            if (ConnectionHelper.isConnectionAvailable(getApplicationContext()))
            {
                new Thread(new Runnable()
                {
                    public void run()
                    {

                        loadData();
                    }
                }).start();
            }
            else
            {
                dialog.dismiss();
                AlertHelper.showAlert(this, "No Connectivity Found", null, false);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // No dialog exists when an early branch of onCreate ran.
        if (dialog != null)
        {
            dialog.dismiss();
        }
        MemoryHelper.cleanMemory(findViewById(R.id.rootView));
    }

    /**
     * Runs on the worker thread started in onCreate. The six count blocks run in sequence, each
     * with its own catch, so one failure does not stop the later counts.
     */
    public void loadData()
    {
        grossProfit = getGrossProfit();
        mdt = getMTD();
        createTotalWhere();
        try
        {
            totalCount = QueryHelper.getCountForMyDay(bean, where);            
            // The count is compared to "0" as text, and only categories that are not zero get a
            // click handler. The handler opens Opportunities with a message such as "Showing XX of
            // 12 Records of type Total New Leads".
            if(!totalCount.equalsIgnoreCase("0"))
            {
               ClickHelper.setMyDayClick(this, totalLayout, where, "Opportunities", "Showing XX of " + totalCount + " Records of type Total New Leads");
            }            
        }
        catch (Exception e)
        {
            // A failed count shows as "0", and its row gets no click handler.
            totalCount = "0";
            errorText += "Total Opp Count Error --> " + e.getClass().getCanonicalName() + ": " + e.getMessage() + "\n";
        }
        // This call must come after the total block has used where, because it replaces that
        // clause.
        createDeliveredWhere();
        try
        {
            deliverdCount = QueryHelper.getCountForMyDay(bean, where);
            if(!deliverdCount.equalsIgnoreCase("0"))
            {
               ClickHelper.setMyDayClick(this, delivered_layout, where, "Opportunities", "Showing XX of " + deliverdCount + " Records of type Delivered");
            }            
        }
        catch (Exception e)
        {
            deliverdCount = "0";
            errorText += "Delivered Opp Count Error --> " + e.getClass().getCanonicalName() + ": " + e.getMessage() + "\n";
        }
        createNewWhere();
        try
        {
            newCount = QueryHelper.getCountForMyDay(bean, where);
            if(!newCount.equalsIgnoreCase("0"))
            {
               ClickHelper.setMyDayClick(this, new_leads_layout, where, "Opportunities", "Showing XX of " + newCount + " Records of type New Leads");
            }      
                
        }
        catch (Exception e)
        {
            newCount = "0";
            errorText += "New Opp Count Error --> " + e.getClass().getCanonicalName() + ": " + e.getMessage() + "\n";
        }
        createInternetWhere();
        try
        {
            internetCount = QueryHelper.getCountForMyDay(bean, where);
            if(!internetCount.equalsIgnoreCase("0"))
            {
               ClickHelper.setMyDayClick(this, internet_layout, where, "Opportunities", "Showing XX of " + internetCount + " Records of type Total Internet");
            }      
        }
        catch (Exception e)
        {
            internetCount = "0";
            errorText += "Internet Opp Count Error --> " + e.getClass().getCanonicalName() + ": " + e.getMessage() + "\n";
        }
        createWalkInWhere();
        try
        {
            walkInCount = QueryHelper.getCountForMyDay(bean, where);
            if(!walkInCount.equalsIgnoreCase("0"))
            {
               ClickHelper.setMyDayClick(this, walk_ins_layout, where, "Opportunities", "Showing XX of " + walkInCount + " Records of type Walk-In");
            }     
        }
        catch (Exception e)
        {
            walkInCount = "0";
            errorText += "Wlak-in Opp Count Error --> " + e.getClass().getCanonicalName() + ": " + e.getMessage() + "\n";
        }
        createPhoneUpsWhere();
        try
        {
            phoneUpCount = QueryHelper.getCountForMyDay(bean, where);
            if(!phoneUpCount.equalsIgnoreCase("0"))
            {
               ClickHelper.setMyDayClick(this, phone_ups_layout, where, "Opportunities", "Showing XX of " + phoneUpCount + " Records of type Phone Up");
            }      
        }
        catch (Exception e)
        {
            phoneUpCount = "0";
            errorText += "Phone-up Opp Count Error --> " + e.getClass().getCanonicalName() + ": " + e.getMessage() + "\n";
        }
        // Views are updated only after every count is done, all together on the UI thread.
        handler.post(new Runnable()
        {

            public void run()
            {
                grossProfitVal.setText(grossProfit);
                mtdVal.setText(mdt);
                totalVal.setText(totalCount);
                deliveredVal.setText(deliverdCount);
                newLeadsVal.setText(newCount);
                internetVal.setText(internetCount);
                walkInsVal.setText(walkInCount);
                phoneUpsVal.setText(phoneUpCount);
                dialog.dismiss();
                // The alert lists every failure at once; for example, two failed counts give two
                // lines.
                if (!errorText.equalsIgnoreCase("")) {
                    AlertHelper.showAlert(MyDayNewLeads.this, "Error!", errorText, true);
                }

            }
        });
    }

    /**
     * Counts Phone Up leads entered today, matching the contact type with date_entered between the
     * two bounds.
     */
    private void createPhoneUpsWhere()
    {
        where = "opportunities_cstm.contacttype_c ='Phone Up' AND opportunities.date_entered >= '" + dateBounds[0] + "' AND opportunities.date_entered <= '" + dateBounds[1] + "'";
    }

    private void createWalkInWhere()
    {
        where = "opportunities_cstm.contacttype_c = 'Walk-In' AND opportunities.date_entered >= '" + dateBounds[0] + "' AND opportunities.date_entered <= '" + dateBounds[1] + "'";
    }

    private void createInternetWhere()
    {
        where = "opportunities_cstm.contacttype_c  ='Internet'  AND opportunities.date_entered >= '" + dateBounds[0] + "' AND opportunities.date_entered <= '" + dateBounds[1] + "'";
    }

    /**
     * Unlike the other clauses, this one has no date range: it counts every unviewed Internet lead
     * still in the Prospecting stage.
     */
    private void createNewWhere()
    {
        where = "opportunities_cstm.contacttype_c  = 'Internet' AND opportunities_cstm.internet_lead_viewed_c = 'false' AND opportunities.sales_stage = 'Prospecting'"; 
    }

    /**
     * Delivered filters on purchase_date_c rather than date_entered and accepts either of two
     * sales stages.
     */
    private void createDeliveredWhere()
    {
        where = "( opportunities.sales_stage ='Sold-Delivered' OR opportunities.sales_stage ='Closed Won' ) AND opportunities_cstm.purchase_date_c >= '" + dateBounds[0] + "' AND opportunities_cstm.purchase_date_c <= '" + dateBounds[1] + "'"; 
    }

    /**
     * Total applies only the date range, so it counts every opportunity entered today, whatever
     * its contact type.
     */
    private void createTotalWhere()
    {
        where = "opportunities.date_entered >= '" + dateBounds[0] + "' AND opportunities.date_entered <= '" + dateBounds[1] + "'"; 
    }

    private String getMTD()
    {
        return "0";
    }

    private String getGrossProfit()
    {
        return "0";
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Unregisters the receiver created in onResume; the two calls pair up each time the
        // activity leaves and re-enters the foreground.
        unregisterReceiver(this.messageReceiver);
    }

    @Override
    protected void onResume()
    {

        super.onResume();
        // A new receiver is created on each resume and listens for the MESSAGE_TO_CHILD broadcast
        // action.
        messageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter("com.alraLor.MESSAGE_TO_CHILD");
        registerReceiver(messageReceiver, filter);
    }
}
