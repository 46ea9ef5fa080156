/*
 * Edits the shared TaskDetailView.task in place. onCreate fills a subject field, notes, an
 * assigned-user spinner, the due date and a status spinner from the task's fields. performSave
 * writes the widget values back into the same task object and then saves it. The user list is
 * loaded on a background thread and applied through the shared Handler while a progress dialog
 * covers the wait. Saving also runs off the UI thread: a returned id other than "-1" finishes with
 * RESULT_OK, while anything else, including an exception, shows an alert.
 */
package alraLor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import alraLor.bean.User;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.DateHelper;
import alraLor.helper.HtmlHelper;
import alraLor.helper.MemoryHelper;
import alraLor.layouts.DateTimeDialog;

public class TaskEditView extends Activity {
	EditText subject;
	Spinner user_spinner;
	TextView date, notes;
	Spinner status;
	/**
	 * Two parallel rows: users[0] holds user ids and users[1] holds display names. The same index
	 * refers to the same user in both, and performSave relies on this.
	 */
	String[][] users;
	private ProgressDialog dialog;
	/**
	 * The Handler is created with the activity on the UI thread, so runnables posted from worker
	 * threads update views there.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_edit_view);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
		
		Button save = (Button) findViewById(R.id.save_button);
		Button cancel = (Button) findViewById(R.id.cancel_button);
		
		cancel.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				TaskEditView.this.finish();
			}
		});
		
		// With no task, only Cancel works, because the save button never gets a listener.
		if(TaskDetailView.task == null) {
			AlertHelper.showAlert(TaskEditView.this, "Error!", "Task is Null", true);
		} else {
			save.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					performSave();
				}
			});
			
			subject = (EditText) findViewById(R.id.subject_edit);
			if(subject != null) {
				// The stored name may contain HTML, so it is converted through spannedString to
				// plain text before editing.
				subject.setText(HtmlHelper.spannedString(TaskDetailView.task.fields.get("name").value).toString());
			}
			
			notes = (TextView) findViewById(R.id.notes_edit);
			if(notes != null) {
				notes.setText(TaskDetailView.task.fields.get("description").value);
				
				ClickHelper.setEditNoteClick(this, notes);
			}
			
			user_spinner = (Spinner) findViewById(R.id.user_edit_spinner);
			dialog = ProgressDialog.show(this, null, "Loading...");
			if(user_spinner != null) {				
				// The user list is fetched off the UI thread. Building the spinner and dismissing
				// "Loading..." are posted back through handler.
				new Thread(new Runnable() {
					public void run() {
						users = new User(TaskEditView.this.getApplicationContext()).getUsersList();
						
						handler.post(new Runnable() {
							public void run() {
								ArrayAdapter<CharSequence> adapter = new ArrayAdapter(TaskEditView.this, android.R.layout.simple_spinner_item, users[1]);
								adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
								user_spinner.setPrompt("Select a User");
								user_spinner.setAdapter(adapter);

								// The search runs backward for the id equal to assigned_user_id,
								// ignoring case, and stops at the first match. With ids {a, b, c}
								// and assigned b it stops at 1. With no match the loop ends at -1,
								// and the first user is selected instead.
								int ind = users[0].length - 1;
								for(; ind >= 0 && !users[0][ind].equalsIgnoreCase(TaskDetailView.task.fields.get("assigned_user_id").value) ; ind--);
								user_spinner.setSelection(ind < 0 ? 0 : ind);
								dialog.dismiss();
							};
						});
					};
				}).start();
			}
			
			date = (TextView) findViewById(R.id.date_edit);
			if(date != null) {
				date.setText(DateHelper.toDisplay(TaskDetailView.task.fields.get("date_due").value));
			}
			new DateTimeDialog().registerView(TaskEditView.this, date, false, "Tasks");
			
			status = (Spinner) findViewById(R.id.status_edit);
			if(status != null) {
				// Row 1 of the field's options supplies the labels shown. The current status is
				// matched against these labels using the same backward search.
				String[] options = TaskDetailView.task.fields.get("status").options[1];
				
				ArrayAdapter<CharSequence> adapter = new ArrayAdapter(TaskEditView.this, android.R.layout.simple_spinner_item, options);
				adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
				status.setPrompt("Select a Status");
				status.setAdapter(adapter);
				
				int ind = options.length - 1;
				for(; ind >= 0 && !options[ind].equalsIgnoreCase(TaskDetailView.task.fields.get("status").value) ; ind--);
				status.setSelection(ind);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
	
	/**
	 * Values are written into the shared task before the date check, so a rejected save still
	 * leaves the edits in TaskDetailView.task.
	 */
	protected void performSave() {
		if(subject != null) {
			TaskDetailView.task.updateFieldValue("name", subject.getText().toString());
		}
		if(notes != null) {
			TaskDetailView.task.updateFieldValue("description", notes.getText().toString());
		}
		if(user_spinner != null) {
			// The spinner position indexes both rows of users, so the id and name saved always
			// belong to the same user.
			TaskDetailView.task.updateFieldValue("assigned_user_id", users[0][user_spinner.getSelectedItemPosition()]);
			TaskDetailView.task.updateFieldValue("assigned_user_name", users[1][user_spinner.getSelectedItemPosition()]);
		}
		if(date != null) {
			// The date is converted from the display text back to the stored format by
			// DateHelper.toDB.
			TaskDetailView.task.updateFieldValue("date_due", DateHelper.toDB(date.getText().toString()));
		}
		if(status != null) {
			// For an ArrayAdapter the selected item id equals its position, so the status is
			// stored through the int overload as an option index.
			TaskDetailView.task.updateFieldValue("status", (int)status.getSelectedItemId());
		}
		
		// The date check reads the value just written, so an empty date blocks the save with an
		// alert.
		if(TaskDetailView.task.fields.get("date_due").value.trim().equalsIgnoreCase("")) {
			AlertHelper.showAlert(TaskEditView.this, "Missing Required Field!", "Please fill in Date/Time", false);
        } else {
			dialog = ProgressDialog.show(this, null, "Saving Record...");
			new Thread(new Runnable() {
				public void run() {
					try {
						// save returns the record id, and "-1" signals that it could not be saved.
						final String id = TaskDetailView.task.save(false);
						
						handler.post(new Runnable() {			
							public void run() {
								if(!id.equalsIgnoreCase("-1")) {
									// RESULT_OK reaches the opening activity. TasksListView
									// reloads its whole list when this comes back for its request
									// code 2.
									TaskEditView.this.setResult(Activity.RESULT_OK, new Intent());
									TaskEditView.this.finish();
								} else {
									AlertHelper.showAlert(TaskEditView.this, "Unable to Save.", null, false);
								}
								dialog.dismiss();
							}
						});
					} catch(final Exception e) {
						handler.post(new Runnable() {			
							public void run() {
								AlertHelper.showAlert(TaskEditView.this, e.getClass().getCanonicalName(), e.getMessage(), false);
								dialog.dismiss();
							}
						});
					}
				}
			}).start();
		}
	}
}
