/*
 * Shows today's new and closed case counts and lets the user start a new case. onCreate binds the
 * views and shows a progress dialog, then runs loadData on a worker thread when a connection is
 * available. loadData queries both counts, attaches list-opening clicks for any count other than
 * "0", and posts the view updates back through the handler. A case created through createCase
 * comes back through onActivityResult and triggers the same reload. The message receiver lives
 * only between onResume and onPause.
 */
package alraLor.activities;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.bean.Case;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.ConnectionHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.MessageReceiver;
import alraLor.helper.MydayHelper;
import alraLor.helper.QueryHelper;

public class NewMyDayCases extends ActivityGroup {

	private MessageReceiver messageReceiver;
	private String newCasesCount;		
	private TextView newCasesVal;			
	private ImageView newCasesImg;			
	private TextView closedCasesVal;		
	private ImageView closedCasesImg;	
	private ImageView createCaseImg;		
	private TextView createCaseText;		
	private RelativeLayout newCases;
	private RelativeLayout closedCases;	
	private String closedCasesCount;
	private ProgressDialog dialog;
	/**
	 * Collects one line per failed count query; the posted runnable shows an alert only when this
	 * is non-empty.
	 */
	private String errorText = "";
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * loadData's worker thread touch the views on the UI thread.
	 */
	private Handler handler = new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myday_cases);

		newCasesVal 		= 	(TextView) findViewById(R.id.new_cases_val);
		newCasesImg			=	(ImageView) findViewById(R.id.new_cases_img);
		closedCasesVal		=	(TextView) findViewById(R.id.closed_cases_val);
		closedCasesImg		=	(ImageView) findViewById(R.id.closed_cases_img);
		createCaseText		=	(TextView) findViewById(R.id.create_case_text);
		createCaseImg		=	(ImageView) findViewById(R.id.create_case_img);
		
		newCases			=	(RelativeLayout)	findViewById(R.id.new_cases_layout);
		closedCases			=	(RelativeLayout)	findViewById(R.id.closed_cases_layout);
		
		createCaseImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createCase();
			}
		});
		
		createCaseText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createCase();
			}
		});
		
		// The runnable posted at the end of loadData dismisses this dialog, or the else branch
		// when there is no connection.
		dialog = ProgressDialog.show(NewMyDayCases.this, null , "Please Wait...");
		
		if (ConnectionHelper.isConnectionAvailable(getApplicationContext())) {
			new Thread(new Runnable() {
				public void run() {
					loadData();
				}
			}).start();
		} else {
			dialog.dismiss();
			AlertHelper.showAlert(this, "No Connectivity Found", null, false);
		}
        
    }
    
    protected void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
    
    /**
     * Puts a fresh Case in CaseDetailView's static caseObj before opening CaseEditView; request
     * code 2 is what onActivityResult checks to reload the counts.
     */
    public void createCase(){
		CaseDetailView.caseObj = new Case(getApplicationContext());
		Intent intent = new Intent(NewMyDayCases.this, CaseEditView.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 2);
	}
	
	public void loadData(){
		try {
			newCasesCount = QueryHelper.getCountForMyDay("new_cases");
			// Counts arrive as strings, so "0" is compared as text; at zero no click is attached.
			// For "57" the message reads "Showing <currCount> of 57 Open Cases", with currCount
			// read from MydayHelper at this moment.
			if(!newCasesCount.equalsIgnoreCase("0")){				
				ClickHelper.setNewMyDayClick(NewMyDayCases.this, newCases, "new_cases", "Cases", "Showing "+MydayHelper.currCount+" of "+newCasesCount+" Open Cases");
				ClickHelper.setNewMyDayClick(NewMyDayCases.this, newCasesImg, "new_cases", "Cases", "Showing "+MydayHelper.currCount+" of "+newCasesCount+" Open Cases");				
			}
		} catch (Exception e) {
			// Falls back to "0" so the posted runnable still has text to show and no click is
			// attached.
			newCasesCount = "0";
			errorText += "New Cases Count Error --> "+e.getClass().getCanonicalName()+": "+e.getMessage()+"\n";
		}
		// A separate try keeps a failure in the new-cases query from skipping the closed-cases
		// query.
		try {
			closedCasesCount = QueryHelper.getCountForMyDay("closed_cases");
			if(!closedCasesCount.equalsIgnoreCase("0")){
				ClickHelper.setNewMyDayClick(NewMyDayCases.this, closedCases, "closed_cases", "Cases", "Showing "+MydayHelper.currCount+" of "+closedCasesCount+" Closed Cases");
				ClickHelper.setNewMyDayClick(NewMyDayCases.this, closedCasesImg, "closed_cases", "Cases", "Showing "+MydayHelper.currCount+" of "+closedCasesCount+" Closed Cases");
			}
		} catch (Exception e) {
			closedCasesCount = "0";
			errorText += "Closed Cases Count Error --> "+e.getClass().getCanonicalName()+": "+e.getMessage()+"\n";
		}
		// The counts and the dialog belong to the UI thread, so the update is posted rather than
		// done on this worker thread.
		handler.post(new Runnable() {
			public void run() {
				newCasesVal.setText(newCasesCount);
				closedCasesVal.setText(closedCasesCount);
				dialog.dismiss();
				if(!errorText.equalsIgnoreCase("")){
					AlertHelper.showAlert(NewMyDayCases.this, "Error!", errorText, true);
				}
			}
		});
	}
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, which makes a new receiver each time.
		unregisterReceiver(messageReceiver);
	}	
	protected void onResume() {
		super.onResume();
		messageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter("com.alraLor.MESSAGE_TO_CHILD_NEW");
        registerReceiver(messageReceiver, filter);
    }   
	
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Only a successful return from the edit screen reloads; any other result goes to the
		// default handling.
		if(requestCode == 2 && resultCode == RESULT_OK){
			dialog = ProgressDialog.show(NewMyDayCases.this, null , "Please Wait...");
			if (ConnectionHelper.isConnectionAvailable(getApplicationContext())) {
				new Thread(new Runnable() {
					public void run() {
						loadData();
					}
				}).start();
			} else {
				dialog.dismiss();
				AlertHelper.showAlert(this, "No Connectivity Found", null, false);
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
