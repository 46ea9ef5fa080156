/*
 * Shows the app's home grid of eight modules, opens the screen for a tapped module, and runs data
 * syncs with the server. onCreate fills ModulesAdapter with the module names, and each cell is
 * tagged with its name so clickEvent can map a tap to a target activity. Every module except
 * Settings needs a connection before it opens. Sync work runs on a background thread through
 * ImportHelperFileSync, stores new sync times in the static UserPreferences, and hands its result
 * back to the UI thread through handler. At launch, stale sync times either start a full sync or
 * ask the user about an inventory sync, and the add button starts the opportunity wizard, whose
 * result onActivityResult reports.
 */
package alraLor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;
import alraLor.helper.ConnectionHelper;
import alraLor.helper.DateHelper;
import alraLor.helper.ImportHelperFileSync;
import alraLor.helper.MemoryHelper;
import alraLor.helper.ScreenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Dashboard extends Activity implements AdapterView.OnItemClickListener{

    /**
     * Progress dialog of the most recent sync. performSync replaces it on each call, and both
     * onDestroy and the posted sync callback dismiss it.
     */
    private ProgressDialog dialog;
    /**
     * Created with the activity on the UI thread, so runnables posted from the sync thread run on
     * that thread, where views and dialogs may be touched.
     */
    private Handler handler=new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        // These names serve both as the labels the adapter binds and as the tags clickEvent
        // compares case-insensitively, so a rename must match in both places.
        ArrayList<String> modules = new ArrayList<String>();
        modules.add("My Day");
        modules.add("Opportunities");
        modules.add("Appointments");
        modules.add("Calls");
        modules.add("Tasks");
        modules.add("Cases");
        modules.add("Inventory");
        modules.add("Settings");
        
        GridView gridView = (GridView) findViewById(R.id.modules_grid_view);
        ModulesAdapter adapter = new ModulesAdapter(this,R.layout.dashboard_module_cell,modules);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        Button addButton =(Button)findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Request code 2 is the one onActivityResult checks before reporting how the new
                // opportunity was saved.
                Intent i =new Intent(Dashboard.this, OppWizStep1.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i,2);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });
        Button sync = (Button) findViewById(R.id.sync_button);
        sync.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A manual sync always covers everything: inventory and all other modules.
                performSync(true,true);
            }
        });
        // Preferences are loaded once per process; the static loaded flag skips rereading them
        // when the dashboard is created again.
        if (!UserPreferences.loaded) {
            UserPreferences.loadPrefernces(getApplicationContext());
        }
        
        // Automatic checks run only in offline-data mode with launch sync enabled. A full sync
        // older than seven days forces a full sync; otherwise an inventory sync older than three
        // days only prompts the user. Both stored times must parse with DateHelper.dbFormat, or
        // the catch shows the exception class and message in an alert.
        if(!UserPreferences.liveData && UserPreferences.launchSync){
            try{
                SimpleDateFormat format = new SimpleDateFormat(DateHelper.dbFormat);
                Date lastSync = format.parse(UserPreferences.lastSync);
                if(isOld(lastSync.getTime(), 7)){
                    performSync(true, true);
                }else{
                    Date inventoryLastSync = format.parse(UserPreferences.inventorylastSync);
                    if(isOld(inventoryLastSync.getTime(), 3)){
                            askUser();
                    }
                }
            }catch (Exception e) {
                AlertHelper.showAlert(this, e.getClass().getCanonicalName(), e.getMessage(), true);
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here means the sync callback later finds the dialog not showing and skips its
        // alert.
        if(dialog!=null){
            dialog.dismiss();
        }
        MemoryHelper.cleanMemory(findViewById(R.id.rootView));        
    }
    
    /**
     * Returns true when lastSync lies more than the given number of days before now. Example: days
     * 7 gives 7*86,400,000 = 604,800,000 ms, so a sync 8 days old falls below the limit and counts
     * as old, while one 6 days old does not.
     */
    private boolean isOld(long lastSync, int days){
        long limit = new Date().getTime() - (days*  24 * 60 * 60 * 1000);
        return limit > lastSync;
    }
    
    /**
     * Offered when only the inventory is stale. Sync Now runs an inventory-only sync, and Cancel
     * just closes the dialog.
     */
    private void askUser(){        
            final AlertDialog confirm = new AlertDialog.Builder(this).create();
            confirm.setTitle("Out dated Inventory!");
            confirm.setMessage("Do you want to Sync Inventory?");
            confirm.setButton("Cancel", new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface confirm, int which) {
                    confirm.dismiss();
                }
            });
            confirm.setButton2("Sync Now", new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface confirm, int which) {
                    confirm.dismiss(); 
                    performSync(true,false);
                }
            });  
            confirm.show();  
    }
    
    /**
     * inventory and all are passed through to ImportHelperFileSync. A null result means the sync
     * succeeded, and any other value names the failed modules. On success the inventory time
     * always advances, but lastSync advances only when all is true, so the seven-day full-sync
     * check at launch keeps counting after an inventory-only sync.
     */
    protected void performSync(final boolean inventory, final boolean all){        
        dialog =ProgressDialog.show(this,null,"Please Wait...");
        new Thread(new Runnable() {
            String msg="";            
            public void run() {
                if(!UserPreferences.liveData){             
                    // Server time is taken before syncing, so the stored time marks the start of
                    // this sync rather than its end.
                    String syncNewVal = DateHelper.getServerGmtTime();
                    String failedModules = ImportHelperFileSync.performSync(getApplicationContext(),inventory,all);   
                    if(failedModules==null){                    
                        if(all){
                            UserPreferences.lastSync=syncNewVal;
                        }
                        UserPreferences.inventorylastSync = syncNewVal;
                        // Persists both static times so the next launch's staleness checks see
                        // them.
                        UserPreferences.save(getApplicationContext());
                        msg="Sync Successful";
                    }
                    else{
                        msg="Sync Failed on "+failedModules;
                    }
                }
                else{
                    // In live mode nothing is synced and only this message is shown.
                    msg="Application is running in Live mode.";
                }
                handler.post(new Runnable() {
                    
                    public void run() {
                        // A screen destroyed meanwhile (onDestroy closed the dialog) shows nothing.
                        if(!dialog.isShowing()){
                            return;
                        }
                        dialog.dismiss();
                        AlertHelper.showAlert(Dashboard.this, null, msg, false);
                    }
                });
            }
        }).start();    
    }
    
    
    /**
     * Grid taps paint the cell white and then go through the same routing as the cell's own click
     * listeners.
     */
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
          view.setBackgroundColor(Color.WHITE);
          clickEvent(view);
    }

    
    /**
     * Maps the tapped view's tag to a screen. An untagged view gives the string "null", and
     * neither it nor an unknown tag matches any branch, so i stays null and nothing starts.
     * Settings opens without a connection; every other module needs ConnectionHelper to report
     * one, or an alert is shown instead.
     */
    private void clickEvent(View v){
        String value =""+v.getTag();
        Intent i = null;
        if(value.equalsIgnoreCase("settings")){
            i=new Intent(Dashboard.this, SettingsDetail.class);
        }else if(ConnectionHelper.isConnectionAvailable(getApplicationContext())){
            if(value.equalsIgnoreCase("my day")){
                i=new Intent(Dashboard.this, NewMyDay.class);
            }
            else if(value.equalsIgnoreCase("opportunities")){
                i=new Intent(Dashboard.this, OppListView.class);
                i.putExtra("returnID", false);
            }
            else if (value.equalsIgnoreCase("appointments")) {
                i=new Intent(Dashboard.this, ApptListView.class);
            }
            else if(value.equalsIgnoreCase("calls")){
                i=new Intent(Dashboard.this, CallsListView.class);
            }
            else if(value.equalsIgnoreCase("tasks")){
                i=new Intent(Dashboard.this, TasksListView.class);
            }
            else if(value.equalsIgnoreCase("cases")){
                i=new Intent(Dashboard.this, CasesListView.class);
            }
            else if(value.equalsIgnoreCase("inventory")){
                i=new Intent(Dashboard.this, InvListView.class);
            }
            
        }else{
            AlertHelper.showAlert(Dashboard.this, "No Connectivity Found",null, false);
        }
        if(i!=null){
            // CLEAR_TOP reuses an instance of the target already in the task and closes the
            // screens above it.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The condition is true whenever saveSync or liveData is set. For example, saveSync false
        // with liveData true still reports a plain save, and only both false reports a local save
        // that waits for the next sync.
        if(requestCode==2 && resultCode==RESULT_OK){        
            if ((UserPreferences.saveSync) || (!UserPreferences.saveSync && UserPreferences.liveData)) {
                AlertHelper.showAlert(this, "", "Opportunity Saved", false);                    
            }else{
                AlertHelper.showAlert(this, "Saved Locally", "Opportunity saved in local database. It will be saved to the server when sync is performed.", false);
            }
        }
    } 
    
    /**
     * Binds the module names to grid cells, giving each cell its icon and wiring taps to
     * clickEvent.
     */
    private class ModulesAdapter extends ArrayAdapter<String>{
        private ArrayList<String> items;
        private int textViewResourceId;

        public ModulesAdapter(Context context, int textViewResourceId, ArrayList<String> modulesList) {
        super(context, textViewResourceId, modulesList);
        items = modulesList;
        this.textViewResourceId = textViewResourceId;
    }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
             String moduleName = items.get(position);
             // Recycled cells are reused; a cell is inflated only when convertView is null.
             View v = convertView;
            if (v == null) {
            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(textViewResourceId, null);
             }     
            RelativeLayout row = (RelativeLayout) v.findViewById(R.id.module_cell_layout);
            RelativeLayout moduleImageView = (RelativeLayout)v.findViewById(R.id.module_image);
            if (moduleName != null) {                
                // Both the cell layout and the image carry the module name as their tag, because
                // clickEvent reads the tag of whichever view was tapped.
                moduleImageView.setTag(moduleName);
                row.setTag(moduleName);
                row.setOnClickListener(new View.OnClickListener() {
                    
                    public void onClick(View v) {
                        clickEvent(v);
                    }
                });
                moduleImageView.setOnClickListener(new View.OnClickListener() {
                    
                    public void onClick(View v) {
                        clickEvent(v);
                    }
                });
                if(moduleName.equalsIgnoreCase("my day")){
                    moduleImageView.setBackgroundResource(R.drawable.dashboard_myday);
                }
                else if(moduleName.equalsIgnoreCase("opportunities")){
                    moduleImageView.setBackgroundResource(R.drawable.dashboard_opportunities);
                }
                else if(moduleName.equalsIgnoreCase("appointments")){
                    
                    moduleImageView.setBackgroundResource(R.drawable.dashboard_appointments);
                    
                    // The appointments cell shows today's date. Calendar.MONTH runs from 0 to 11
                    // and indexes months directly, while DAY_OF_WEEK runs from 1 (Sunday) to 7,
                    // which is why days has an empty entry at index 0. For example, a Tuesday
                    // gives 3 and shows " Tuesday".
                    Calendar c =Calendar.getInstance();
                    int month =c.get(Calendar.MONTH);
                    int today=c.get(Calendar.DAY_OF_WEEK);
                    int monthDay=c.get(Calendar.DAY_OF_MONTH);
                    String months[] =new String[]{" Jan"," Feb"," Mar"," Apr"," May"," Jun"," Jul"," Aug"," Sep"," Oct"," Nov"," Dec"};
                    String days[]=new String[]{""," Sunday"," Monday"," Tuesday"," Wednesday"," Thursday"," Friday"," Saturday"};
                    TextView todayText=(TextView)v.findViewById(R.id.today);
                    TextView monthText=(TextView)v.findViewById(R.id.month);
                    TextView monthDayText =(TextView)v.findViewById(R.id.month_day);
                    monthText.setText(months[month]);
                    todayText.setText(days[today]);
                    monthDayText.setText(""+monthDay);
                    // Low density screens need the month label repositioned
                    switch (ScreenHelper.ScreenDensity(Dashboard.this)) {
                        case DisplayMetrics.DENSITY_LOW:
                            RelativeLayout.LayoutParams params;            
                            params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // A rule value of 0 turns horizontal centering off, so the fixed
                            // margins below decide the position.
                            params.addRule(RelativeLayout.CENTER_HORIZONTAL,0);
                            Resources r = getResources();
                            // 48dp and 14dp are converted to pixels for this screen. At low
                            // density's 0.75 scale they come to 36 and 10.5, and the int casts
                            // make the margins 36 and 10 pixels.
                            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,48,r.getDisplayMetrics());
                            float py = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,14,r.getDisplayMetrics());
                            params.topMargin=(int)py;
                            params.leftMargin=(int)px;
                            monthText.setLayoutParams(params);
                            break;
                        default:
                            break;
                    }
                }
                else if(moduleName.equalsIgnoreCase("calls")){
                    moduleImageView.setBackgroundResource(R.drawable.dashboard_calls);
                }
                else if(moduleName.equalsIgnoreCase("tasks")){
                    moduleImageView.setBackgroundResource(R.drawable.dashboard_tasks);
                }
                else if(moduleName.equalsIgnoreCase("cases")){
                    moduleImageView.setBackgroundResource(R.drawable.dashboard_cases);
                }
                else if(moduleName.equalsIgnoreCase("inventory")){
                    moduleImageView.setBackgroundResource(R.drawable.dashboard_inventory);
                }
                else if(moduleName.equalsIgnoreCase("settings")){
                    moduleImageView.setBackgroundResource(R.drawable.dashboard_settings);
                }
            }
            return v;
        }        
    }    
}
