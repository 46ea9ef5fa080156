/*
 * Shows the saved connection settings and sync options without editing, with menu items to edit
 * them or to download the database. onCreate loads UserPreferences if they are not yet loaded. It
 * then copies the URL, user name, password and three sync flags into the views, showing each flag
 * as "Yes" or "No". Choosing edit opens Settings with request code 0, and an OK result from it
 * restarts this screen so the new values are read again. setProgressMessage changes the progress
 * dialog's text through the handler.
 */
package alraLor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;
import alraLor.helper.DatabaseDownloader;
import alraLor.helper.MemoryHelper;

public class SettingsDetail extends Activity {
	/**
	 * Created along with the activity, so runnables posted to it run on the thread that created
	 * the activity, normally the UI thread.
	 */
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_detail);
        
        TextView title 	= (TextView) findViewById(R.id.title);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
        
        TextView url = (TextView) findViewById(R.id.url_edit);
        TextView  username = (TextView) findViewById(R.id.id_edit);
        TextView password = (TextView) findViewById(R.id.pass_edit);
        TextView liveData = (TextView) findViewById(R.id.live_data);
        TextView launchSync = (TextView) findViewById(R.id.launch_sync);
        TextView saveSync = (TextView) findViewById(R.id.save_sync);
        TextView versionNumber = (TextView) findViewById(R.id.version_number);
    	
        // The loaded flag guards the load, so preferences already read elsewhere, for example by
        // Splash, are not read again.
        if(!UserPreferences.loaded)
			UserPreferences.loadPrefernces(getApplicationContext());
        
    	if(UserPreferences.url != null && url != null)
    		url.setText(UserPreferences.url);
    	if(UserPreferences.userName != null && username != null)
    		username.setText(UserPreferences.userName);
    	if(UserPreferences.password != null && password != null)
    		password.setText(UserPreferences.password);
    	if(getPackageInfo().versionName != null && versionNumber != null)
    		versionNumber.setText("Version: " + getPackageInfo().versionName);
    	if(liveData != null)
    		liveData.setText(getBoolText(UserPreferences.liveData));
    	if(url != null)
    		launchSync.setText(getBoolText(UserPreferences.launchSync));
    	if(saveSync != null)
    		saveSync.setText(getBoolText(UserPreferences.saveSync));
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	MemoryHelper.cleanMemory(findViewById(R.id.rootView));
    }
    
    /**
     * Looks up this app's own package with no extra flags. If the lookup throws any exception, it
     * logs the exception's class name and message and returns null.
     */
    private PackageInfo getPackageInfo() {
    	PackageInfo packageInfo = null;
		
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		
		return packageInfo;
	}
    
    private String getBoolText(boolean val) {
    	return (val)? "Yes" : "No";
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.setting_detail_menu, menu);
	    return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.edit:
				Intent intent = new Intent(this, Settings.class);
				// With CLEAR_TOP, activities above an existing Settings instance are dropped
				// instead of a second Settings being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
				break;
			
			case R.id.download_db:
				DatabaseDownloader.downloadDatabase(this);
				break;
			
			default:
				return super.onOptionsItemSelected(item);
		}
	    
		return true;
	}
    
    /**
     * May be called off the UI thread, because the new message is set inside a runnable posted to
     * the handler. While dialog is null the call does nothing.
     */
    public void setProgressMessage(final String message) {
		if(dialog != null) {
			handler.post(new Runnable() {
		          public void run() {
		              dialog.setMessage(message);
		          }
			});
		}
	}
    
    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	// Only request 0 (the edit screen) with RESULT_OK is handled. Every other result,
    	// including a cancelled edit, is ignored and super is not called.
    	if(Activity.RESULT_OK == resultCode && 0 == requestCode) {
    		// Relaunching this class with CLEAR_TOP recreates the screen, so onCreate fills the
    		// views from the updated UserPreferences.
    		startActivity(new Intent(this, SettingsDetail.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    		super.onActivityResult(requestCode, resultCode, data);
    	}
	}
    
}
