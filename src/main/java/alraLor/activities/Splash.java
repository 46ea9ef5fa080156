/*
 * Shows the splash screen with the app version, then after 1.5 seconds opens Settings when no
 * server URL is stored, or Dashboard otherwise. That choice is made on the Timer's own thread,
 * which also loads UserPreferences if needed. settingCalled records that Settings was opened.
 * onActivityResult uses it to go on to Dashboard after an OK result and to finish the splash in
 * every other case.
 */
package alraLor.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;
import alraLor.helper.MemoryHelper;

import java.util.Timer;
import java.util.TimerTask;

public class Splash extends Activity {
	private boolean settingCalled = false;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.splash);
        TextView versionNumber = (TextView) findViewById(R.id.version_number);
    	
        if(getPackageInfo().versionName != null && versionNumber != null)
    		versionNumber.setText("Version: " + getPackageInfo().versionName);
        
        final Timer timer = new Timer();
        
        // The task runs once, 1500 ms after scheduling, on the Timer's background thread rather
        // than the UI thread.
        timer.schedule(new TimerTask(){
        	@Override
           	public void run(){
           		if(!UserPreferences.loaded)
        			UserPreferences.loadPrefernces(getApplicationContext());
           		
           		Intent intent;
           		
           		// A null URL means nothing is configured yet. Before Settings opens, the sync
           		// flags get their defaults: no live data, sync at launch and sync on save.
           		if(UserPreferences.url == null){
           			settingCalled = true;
           			
           			UserPreferences.liveData = false;
    		    	UserPreferences.launchSync = true;
    		    	UserPreferences.saveSync = true;
    		    	
           			intent = new Intent(Splash.this, Settings.class);
           		} else {
           			intent = new Intent(Splash.this, Dashboard.class);
           		}
			    
    		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivityForResult(intent, 0);
           	}
        }, 1500);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	MemoryHelper.cleanMemory(findViewById(R.id.rootView));
    }
    
    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
		// For example, Settings returning RESULT_OK leads to Dashboard. A cancelled Settings, or
		// any result that comes back from Dashboard when Settings was never shown, finishes the
		// splash.
		if(settingCalled && Activity.RESULT_OK == resultCode) {
			Intent intent = new Intent(this, Dashboard.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 0);
		} else {
			finish();
		}
	}
    
    private PackageInfo getPackageInfo() {
    	PackageInfo packageInfo = null;
    	
    	try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		
		return packageInfo;
    }
}
