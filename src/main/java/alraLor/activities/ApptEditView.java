/*
 * Edits the appointment held in the static ApptDetailView.appt. onCreate copies its subject,
 * notes, start date, assigned user, type and status into the form, and performSave writes the
 * widget values back into that same object, then saves it on a worker thread. The user list is
 * fetched off the UI thread and applied through handler, while type and status choices come from
 * each field's own options. A successful save returns RESULT_OK and finishes, which the list
 * screen uses to reload itself.
 */
package alraLor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import alraLor.bean.User;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.DateHelper;
import alraLor.helper.HtmlHelper;
import alraLor.helper.MemoryHelper;
import alraLor.layouts.DateTimeDialog;

/**
 * This activity allows user to add a new Appointment Or edit the selected Appointment.
 * It generates a Appointment Edit view.
 *   
 */
public class ApptEditView extends Activity{
	
	/**Edit fields of the appointment*/
	EditText subject;
	TextView notes,date;
	/**
	 * Each spinner's selected position indexes the array it was loaded from; performSave relies on
	 * that to map positions back to user ids or option indexes.
	 */
	Spinner user,type,status;
	
	/**Users information*/
	String users[][];
		
	/**Mind the Thread*/
	private Handler handler = new Handler();
	
	/**Progress Dialog while loading detail Information*/
	private ProgressDialog dialog;
	
	RelativeLayout userlayout; 
	
	/**
	 * Every field is looked up and filled only when its view exists in the layout, and performSave
	 * later skips any field whose widget is null.
	 */
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.appt_edit_view);
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
		Button save 	= (Button) findViewById(R.id.save_button);
		Button cancel 	= (Button) findViewById(R.id.cancel_button);
		
		//set cancel button listeners
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing without setResult returns RESULT_CANCELED, so the list screen only
				// redraws its selected row instead of reloading.
				finish();				
			}
		});
		
		//if no record is selected, show error and exit this screen...
		if(ApptDetailView.appt == null)
			AlertHelper.showAlert(this,"Error!","appt is Null",true); 
		else{
			//set click listener to save button...
			save.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					performSave();				
				}
			});
				
			//load appt subject field
			subject = (EditText)findViewById(R.id.subject_edit);
			if(subject != null){
				// The stored name is passed through HtmlHelper.spannedString and flattened with
				// toString, so the editor holds plain characters, and that plain text is what
				// performSave writes back to name.
				subject.setText(HtmlHelper.spannedString(ApptDetailView.appt.fields.get("name").value).toString());				
			}			
				
			//load appt notes field
			notes = (TextView)findViewById(R.id.notes_edit);
			if(notes != null){
				notes.setText(ApptDetailView.appt.fields.get("description").value);
				//enable long click event on this field to display entire value in separate pop dialog.
				ClickHelper.setEditNoteClick(this,notes);
			}
			
			//load appt Date/Time field
			date = (TextView)findViewById(R.id.date_edit);
			if(date != null){
				// date_start is shown in display form; performSave converts the text back with
				// DateHelper.toDB before storing it.
				date.setText(DateHelper.toDisplay(ApptDetailView.appt.fields.get("date_start").value));
				//register click event on this field to display date/time picker dialog
				new DateTimeDialog().registerView(this,date,false,"Meetings");
			}
			
			//load appt asigned user's name
			user = (Spinner)findViewById(R.id.user_edit);
			dialog = ProgressDialog.show(this,null,"Loading...");
			
			if(user != null){
				//retrieve users information
				new Thread(new Runnable() {
					// The lookup runs off the UI thread; users comes back as two parallel rows,
					// users[0] holding ids and users[1] holding names at the same index, as
					// performSave reads them.
					public void run() {
						//fetch users
						users = new User(getApplicationContext()).getUsersList();
						
						//message which needs to run in UI thread
						handler.post(new Runnable() {
							// Adapter and spinner calls must run on the UI thread, so they are
							// posted through handler, which was created on the main thread along
							// with the activity.
							public void run() {
								//Load users in spinner
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(ApptEditView.this, android.R.layout.simple_spinner_item, users[1]);
							    adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
							    user.setPrompt("Select a User");
							    user.setAdapter(adapter);
								
							    int ind = 0;
							    // Scans ids from the end and stops at the first case-insensitive
							    // match with assigned_user_id, so ind is also that user's position
							    // in users[1]; e.g. ids {a,b,c} with b assigned gives 1.
							    for(ind=users[0].length-1;ind>=0;ind--)
							    		if(users[0][ind].equalsIgnoreCase(ApptDetailView.appt.fields.get("assigned_user_id").value))
							    		break;
							    	
							    //select default user, the first one when none matches
								user.setSelection(ind < 0 ? 0 : ind);
								
								//close dialog						
								dialog.dismiss();
							}
						});
					}
				}).start();
			}		
			
	
			//load appt type field
			type = (Spinner)findViewById(R.id.type_edit);
			if(type != null){
				//fetch type options
				String options[] = ApptDetailView.appt.fields.get("appointment_type_c").options[1];
				
				//Load types in spinner
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(ApptEditView.this, android.R.layout.simple_spinner_item, options);
				adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
				type.setPrompt("Select a Type");
				type.setAdapter(adapter);
					
				int ind = 0;
				// Same backward scan as for users, so the field's current value is matched against
				// the labels, ignoring case.
				for(ind=options.length-1;ind>=0;ind--)
				    if(options[ind].equalsIgnoreCase(ApptDetailView.appt.fields.get("appointment_type_c").value))
				    	break;
				    	
				//select default type
				type.setSelection(ind);
			}		
			
			//load appt status field
			status = (Spinner)findViewById(R.id.status_edit);
			if(status != null){
				//fetch status options
				String options[] = ApptDetailView.appt.fields.get("status").options[1];
				
				//Load statuses in spinner
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(ApptEditView.this, android.R.layout.simple_spinner_item, options);
				adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
				status.setPrompt("Select a Status");
				status.setAdapter(adapter);
					
				int ind = 0;
				for(ind=options.length-1;ind>=0;ind--)
				    if(options[ind].equalsIgnoreCase(ApptDetailView.appt.fields.get("status").value))
				    	break;
				    	
				//select default status
				status.setSelection(ind);
			}		
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//clean up memory
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
	
	/**
	 * Values are copied into ApptDetailView.appt before validation, so the shared object carries
	 * the edits even when the date check fails. The check reads date_start after conversion, so a
	 * blank date shows an alert and starts no save.
	 */
	protected void performSave(){
		//update field values in the appt instance
	 	if(subject != null) ApptDetailView.appt.updateFieldValue("name",subject.getText().toString());
	 	if(notes != null) ApptDetailView.appt.updateFieldValue("description", notes.getText().toString());
	 	if(user != null) {
	 		// One spinner position picks the id and name at the same index, keeping
	 		// assigned_user_id and assigned_user_name consistent.
	 		ApptDetailView.appt.updateFieldValue("assigned_user_id",users[0][user.getSelectedItemPosition()]);
	 		ApptDetailView.appt.updateFieldValue("assigned_user_name",users[1][user.getSelectedItemPosition()]);
	 	}
	 	if(date != null) ApptDetailView.appt.updateFieldValue("date_start",DateHelper.toDB(date.getText().toString().trim()));
	 	// For an ArrayAdapter the item id equals the position, so the int passed is the index into
	 	// options[1], not the label.
	 	if(type != null) ApptDetailView.appt.updateFieldValue("appointment_type_c",(int)type.getSelectedItemId());
	 	if(status != null) ApptDetailView.appt.updateFieldValue("status",(int)status.getSelectedItemId());	
	 	
	 	//check if Date/Time is provided
	 	if(ApptDetailView.appt.fields.get("date_start").value.trim().equalsIgnoreCase("")){
	 		AlertHelper.showAlert(this,"Missing Required Field!","Please fill in Date/Time",false);
	 	}else{
	 		//start a save thread
	 		dialog = ProgressDialog.show(this,null,"Saving Record...");
	 		new Thread(new Runnable() {			
				public void run() {
					try{
					 	final String id = ApptDetailView.appt.save(false);
					 					 	
					 	handler.post(new Runnable() {
							public void run() {
							 	// save returns "-1" when the record could not be stored.
							 	if(!id.equalsIgnoreCase("-1")){
							 		ApptEditView.this.setResult(RESULT_OK, new Intent());
							 		finish();
							 	}else
							 		AlertHelper.showAlert(ApptEditView.this,"Unable to Save.", null,false);
							 	
								dialog.dismiss();
							}
						});
					}catch(final Exception e){
						handler.post(new Runnable() {
							public void run() {
								// Exceptions from save are shown by class name and message, posted
								// to the UI thread because the alert cannot be built on the
								// worker.
								AlertHelper.showAlert(ApptEditView.this,e.getClass().getCanonicalName(),e.getMessage(),false);
								dialog.dismiss();
							}
						});
					}
				}
			}).start();
	 	}
	}  
}
