/*
 * Fills the details tab of TaskDetailView from its static task and opp: the contact name and
 * phones, the opportunity name and the task's note. It also wires a reschedule button to a
 * DateTimeDialog. A held button saves the task's held state on a background thread, then reports a
 * "Completed" status to the parent screen on the UI thread. When the static task is null, only an
 * error alert is shown. Back is passed to the parent activity.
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
import alraLor.layouts.DateTimeDialog;

public class TaskDetailViewDetails extends Activity {
	
	/**
	 * Bound at creation to the UI thread. The results of the held save are posted through it, so
	 * the dialog and the alerts are touched only on that thread.
	 */
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.task_detail_details);
        
        // Only task is checked here. opp is read below and is set by TaskDetailView before it
        // builds this tab.
        if(TaskDetailView.task == null){
        	AlertHelper.showAlert(this, "Details: Error!", "Task is Null", true);
        } else {
        	TextView taskRelatedToLabel 	= (TextView) findViewById(R.id.task_related_to_label);
        	TextView oppNameLabel 			= (TextView) findViewById(R.id.opp_name_label);
        	
        	taskRelatedToLabel.setTypeface(Typeface.createFromAsset(getAssets(), "georgia.ttf"));
        	oppNameLabel.setTypeface(Typeface.createFromAsset(getAssets(), "georgia.ttf"));
        	
        	TextView contact 	= (TextView) findViewById(R.id.task_contact);
	    	
        	if(contact != null) {
        		// The contact shows first and last name when the first name is not blank,
        		// otherwise contactname_c. When both are blank, the view keeps its layout text.
        		if(!TaskDetailView.opp.fields.get("firstname_c").value.trim().equalsIgnoreCase("")){
        			contact.setText(TaskDetailView.opp.fields.get("firstname_c").value + " " + TaskDetailView.opp.fields.get("lastname_c").value);
	    		}else if(!TaskDetailView.opp.fields.get("contactname_c").value.trim().equalsIgnoreCase("")){
	    			contact.setText(TaskDetailView.opp.fields.get("contactname_c").value);
	    		}
        	}
	    		
	    	TextView phone  	= (TextView) findViewById(R.id.task_contact_phone);
	    	
	    	if(phone != null) {
	    		// Phones are listed one per line, and "\n\n" is collapsed so one empty number
	    		// leaves no blank line. For example "555", "" and "777" give "555\n777". The trim
	    		// drops the line that empty numbers at the start or end leave.
	    		phone.setText((TaskDetailView.opp.fields.get("phonemobile_c").value + "\n" + TaskDetailView.opp.fields.get("phonehome_c").value + "\n" + TaskDetailView.opp.fields.get("phonework_c").value).replace("\n\n", "\n").trim());
	    	}		
	    	
		    TextView oppName 	= (TextView) findViewById(R.id.opp_name);
	        
		    if(oppName != null) {
		    	oppName.setText(TaskDetailView.opp.fields.get("name").value);
		    	oppName.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
		    }
		    
		    TextView note 		= (TextView) findViewById(R.id.task_note);
		    note.setTypeface(Typeface.createFromAsset(getAssets(), "JOURNAL.TTF"));
		    note.setTextSize(28);
		    
		    if(note != null){
		    	note.setText(TaskDetailView.task.fields.get("description").value);
		        RelativeLayout notesLayout =  (RelativeLayout) findViewById(R.id.notes_layout);
	            // ClickHelper.showNoteDialog is called for both the notes layout and the note
	            // view, each time with note and "Tasks" as the remaining arguments.
	            ClickHelper.showNoteDialog(this, notesLayout, note, "Tasks");
	            ClickHelper.showNoteDialog(this, note, note, "Tasks");
		    }
			    
		    DateTimeDialog dateTimeDialog = new DateTimeDialog();
	    	Button reschedule = (Button) findViewById(R.id.reschedule);
	    	dateTimeDialog.registerView(this, reschedule, true, "Tasks");
	    	
	    	Button held  = (Button) findViewById(R.id.held);
	        held.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		// The dialog field holds the latest progress dialog, and both result paths
	        		// below dismiss it.
	        		dialog = ProgressDialog.show(TaskDetailViewDetails.this, null, "Saving Record...");
	        		
	            	new Thread(new Runnable(){
	                   public void run(){
	                         try{
	                        	 // setHeld runs off the UI thread. Its result string, or any
	                        	 // exception, is carried back to the UI thread through the
	                        	 // handler.
	                        	 final String saveResult = TaskDetailView.task.setHeld();
	                        	 
	                        	 handler.post(new Runnable(){
	                                 public void run(){
	                                	 // Any result other than "-1" counts as saved. The parent
	                                	 // is then sent "Completed", the status value on which
	                                	 // TaskDetailView's receiver shows the check icon.
	                                	 if(!saveResult.equalsIgnoreCase("-1")){
	                                		 //send message to parent.
	                                		 ActivityComHelper.sendMessageToParent(TaskDetailViewDetails.this, null, "Completed");
	                        		    		
	                        		    		AlertHelper.showAlertDialog(TaskDetailViewDetails.this,
	                        		    				"Tasks",
	                        		    				"Tasks Status Updated");
	                                	 }
	                                	 else
		                            		 AlertHelper.showAlert(TaskDetailViewDetails.this, "Unable to Save.", null, false);
	                                	
	                                	 dialog.dismiss();
	                                 }
	                        	 });
	                         } catch (final Exception e){
	                        	// A thrown exception shows its class name and message, and the
	                        	// dialog is still dismissed.
	                        	handler.post(new Runnable(){
	                                 public void run(){
	                                	AlertHelper.showAlert(TaskDetailViewDetails.this, e.getClass().getCanonicalName(), e.getMessage(), false);
	                                	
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
    
    View.OnClickListener showNote = new View.OnClickListener() {
        public void onClick(View v) {
        	
        }
    };
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	MemoryHelper.cleanMemory(findViewById(R.id.rootView));
    }
    
    @Override
    public void onBackPressed(){
    	// Hands back to the hosting TaskDetailView, whose onBackPressed clears the shared task and
    	// opp before leaving.
    	this.getParent().onBackPressed();
    }
}
