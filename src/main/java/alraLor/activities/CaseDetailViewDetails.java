/*
 * Fills the case details tab from the static `caseObj` and `opp` that the host `CaseDetailView`
 * sets, and `CaseDetailView` only builds its tabs after loading `opp`. The tab shows the contact
 * name and phones, the opportunity name, and the case description as a note. The Resolve button
 * calls `caseObj.resolve()` on a background thread and hands the result to the UI thread through
 * `handler`. On success it broadcasts a status to the host and shows a confirmation. The progress
 * `dialog` is dismissed on every outcome, and Back is passed to the host.
 */
package alraLor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.helper.ActivityComHelper;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.MemoryHelper;

public class CaseDetailViewDetails extends Activity{
	
	private ProgressDialog dialog;
	private Handler handler=new Handler();
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.case_detail_details);
	              
        // Only `caseObj` is checked here. When it is null, just the alert is shown and no views
        // are filled or listened to.
        if(CaseDetailView.caseObj==null){ //You forgot to set something on the CaseDetailView
        	AlertHelper.showAlert(this, "Details: Error!", "Appointment is Null", true);
        }
        else { 
            
          //Contact Section
            TextView caseRelatedToLabel=(TextView)findViewById(R.id.case_related_to_label);
            TextView oppNameLabel=(TextView)findViewById(R.id.opp_name_label);
            
            caseRelatedToLabel.setTypeface(Typeface.createFromAsset(getAssets(), "georgia.ttf"));
            oppNameLabel.setTypeface(Typeface.createFromAsset(getAssets(), "georgia.ttf"));
        
            TextView contact=(TextView)findViewById(R.id.case_contact);
			if (contact!=null){
				//set name
				if(!CaseDetailView.opp.fields.get("firstname_c").value.trim().equalsIgnoreCase("")){
					contact.setText(
							CaseDetailView.opp.fields.get("firstname_c").value+" "+
							CaseDetailView.opp.fields.get("lastname_c").value
						);
				}else if(!CaseDetailView.opp.fields.get("contactname_c").value.trim().equalsIgnoreCase("")){
					contact.setText(CaseDetailView.opp.fields.get("contactname_c").value);
				}
			}
				
			TextView phone=(TextView)findViewById(R.id.case_contact_phone);
			if(phone!=null){
				// Blank numbers leave empty lines; replacing double newlines removes one empty
				// line, e.g. "555\n\n777" becomes "555\n777", and the trim drops a leading or
				// trailing one.
				phone.setText(
						(
						CaseDetailView.opp.fields.get("phonemobile_c").value+"\n"+
						CaseDetailView.opp.fields.get("phonehome_c").value+"\n"+
						CaseDetailView.opp.fields.get("phonework_c").value
						).replace("\n\n", "\n").trim()
					  );	
			}
				
			
			//Opportunity Section
			TextView name=(TextView)findViewById(R.id.opp_name);
		
			
			if(name!=null){
				name.setText(CaseDetailView.opp.fields.get("name").value);
				name.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
			}
			TextView note=(TextView)findViewById(R.id.case_note);			
			//Typeface
			note.setTypeface(Typeface.createFromAsset(getAssets(), "JOURNAL.TTF"));
			note.setTextSize(28);
			
			if(note!=null){
				// The leading newline starts the description on the line below the note's top
				// edge.
				note.setText("\n"+CaseDetailView.caseObj.fields.get("description").value);
				RelativeLayout notesLayout=(RelativeLayout)findViewById(R.id.notes_layout);
				// The same note handler goes on both the surrounding layout and the note view, so
				// a tap on either opens it with the label "Cases".
				ClickHelper.showNoteDialog(this, notesLayout, note, "Cases");
				ClickHelper.showNoteDialog(this, note, note, "Cases");

				
				
			}
			
			
			//Resolve Button
			Button resolve=(Button)findViewById(R.id.resolve);
			resolve.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// `dialog` is a field so the posted runnables below can dismiss it after the
					// thread ends.
					dialog = ProgressDialog.show(CaseDetailViewDetails.this, null, "Saving Record...");
					
					new Thread(new Runnable(){
						@Override
						public void run(){
							try{
								// `resolve()` runs off the UI thread. Its string result is only
								// touched inside the posted runnable, where "-1" means failure.
								final String saveResult=CaseDetailView.caseObj.resolve();
								handler.post(new Runnable(){
									@Override
									public void run() {
										if(!saveResult.equalsIgnoreCase("-1")){ // -1 if failed
											
											//Fire Broadcast to other components
											ActivityComHelper.sendMessageToParent(CaseDetailViewDetails.this, null, "Resolved Satisfied");
											
											AlertHelper.showAlertDialog(CaseDetailViewDetails.this, "Cases", "Cases Status Updated");
										}else{
											AlertHelper.showAlert(CaseDetailViewDetails.this, "Unable to Save.", null, false);
										}
										dialog.dismiss();
									}
								});
							}catch(final Exception e){
								// An exception from `resolve()` is reported on the UI thread as
								// well, and the dialog is dismissed there too.
								handler.post(new Runnable(){
									@Override
									public void run() {
										AlertHelper.showAlert(CaseDetailViewDetails.this, e.getClass().getCanonicalName(), e.getMessage(), false);
										dialog.dismiss();
									}
								});
							}
							
						}
					}).start();
						
				}
			});
        }
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
	
	
	
	@Override
	public void onBackPressed() {
		// This activity lives inside the host's tab. The host's `onBackPressed` clears the static
		// `caseObj` and `opp` before finishing.
		getParent().onBackPressed();
	}
	
	
	
	

		
}
