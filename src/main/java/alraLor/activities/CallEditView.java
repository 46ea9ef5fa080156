/*
 * Edits the call held in the static CallDetailView.call. onCreate fills the subject, notes,
 * assigned-user, date and status widgets from that object's fields, and performSave writes the
 * widget values back into it and then saves it on a worker thread. The user list is loaded off the
 * UI thread and handed back through handler, which builds the spinner adapter on the UI thread;
 * users is shared between that loader and performSave. The caller must set CallDetailView.call
 * before starting this activity, and a successful save returns RESULT_OK so the caller can reload.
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
import android.widget.Spinner;
import android.widget.TextView;

import alraLor.bean.User;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.DateHelper;
import alraLor.helper.HtmlHelper;
import alraLor.helper.MemoryHelper;
import alraLor.layouts.DateTimeDialog;

public class CallEditView extends Activity {
	private EditText subject;
	private TextView notes;
	private ProgressDialog dialog;
	/**
	 * Created on the UI thread, so runnables posted from the loader and save threads run there,
	 * where touching views is allowed.
	 */
	private Handler handler = new Handler();
	private Spinner user_spinner;
	/**
	 * Two parallel arrays filled by User.getUsersList(): users[0] holds the ids matched against
	 * assigned_user_id and users[1] the names shown in the spinner. The same index links them in
	 * both the selection search and performSave.
	 */
	private String[][] users;
	private TextView date;
	private Spinner status;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_edit_view);

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23f);

		Button save = (Button) findViewById(R.id.save_button);
		Button cancel = (Button) findViewById(R.id.cancel_button);

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Without a call only an alert is shown and save gets no listener, so the screen can only
		// be cancelled.
		if (CallDetailView.call == null) {
			AlertHelper.showAlert(this, "Error!", "call is Null", true);
		} else {
			save.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					performSave();
				}
			});

			subject = (EditText) findViewById(R.id.subject_edit);
			if (subject != null) {
				// The name is passed through HtmlHelper.spannedString and flattened with toString
				// so the edit box holds plain text rather than markup.
				subject.setText(HtmlHelper.spannedString(CallDetailView.call.fields.get("name").value).toString());
			}

			notes = (TextView) findViewById(R.id.notes_edit);
			if (notes != null) {
				notes.setText(CallDetailView.call.fields.get("description").value);
				ClickHelper.setEditNoteClick(this, notes);
			}

			// load user spinner
			user_spinner = (Spinner) findViewById(R.id.user_edit_spinner);
			// This dialog is dismissed only by the loader's posted runnable, after the adapter and
			// selection are set.
			dialog = ProgressDialog.show(this, null, "Loading...");
			if (user_spinner != null)
				new Thread(new Runnable() {
					public void run() {
						// Runs on the worker thread; users is assigned before the post, so the UI
						// runnable sees the filled arrays.
						users = new User(getApplicationContext()).getUsersList();
						CallEditView.this.handler.post(new Runnable() {
							public void run() {
								// Creating adapter for spinner
								ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(CallEditView.this,
										android.R.layout.simple_spinner_item, users[1]);

								// Drop down layout style
								adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

								user_spinner.setPrompt("Select a User");
								// attaching data adapter to spinner
								user_spinner.setAdapter(adapter);

								int ind = 0;
								// Scans from the end for the id equal, ignoring case, to
								// assigned_user_id; e.g. with ids [a, b, c] and assigned id "b"
								// the loop stops at 1 and the spinner shows the second name.
								for (ind = users[0].length - 1; ind >= 0; ind--) {
									if (users[0][ind].equalsIgnoreCase(CallDetailView.call.fields.get("assigned_user_id").value))
										break;
								}
								// set selected option, the first user when none matches
								user_spinner.setSelection(ind < 0 ? 0 : ind);

								dialog.dismiss();
							}
						});
					}
				}).start();

			// load date picker
			date = (TextView) findViewById(R.id.date_edit);
			if (date != null) {
				date.setText(DateHelper.toDisplay(CallDetailView.call.fields.get("date_start").value));
				new DateTimeDialog().registerView(this, date, false, "Calls");
			}

			// load status spinner
			status = (Spinner) findViewById(R.id.status_edit);
			if (status != null) {
				// options[1] supplies the status values shown, and the same strings are compared
				// with the stored status to pick the selection.
				String[] status_array = CallDetailView.call.fields.get("status").options[1];

				// Creating adapter for spinner
				ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(CallEditView.this, android.R.layout.simple_spinner_item,
						status_array);
				// Drop down layout style
				adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
				status.setPrompt("Select a Status");
				// attaching data adapter to spinner
				status.setAdapter(adapter);

				// select option if there is any
				int ind = 0;
				for (ind = status_array.length - 1; ind >= 0; ind--) {
					if (status_array[ind].equalsIgnoreCase(CallDetailView.call.fields.get("status").value))
						break;
				}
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
	 * Copies each widget that exists into the shared call, so a widget absent from the layout
	 * leaves its field unchanged. Fields are written before the date check, so they stay on the
	 * object even when the alert stops the save.
	 */
	protected void performSave() {
		if (subject != null)
			CallDetailView.call.updateFieldValue("name", subject.getText().toString());
		if (notes != null)
			CallDetailView.call.updateFieldValue("description", notes.getText().toString());
		if (user_spinner != null) {
			// The selected spinner position indexes both arrays, keeping the id and name of the
			// assigned user in step.
			CallDetailView.call.updateFieldValue("assigned_user_id", users[0][user_spinner.getSelectedItemPosition()]);
			CallDetailView.call.updateFieldValue("assigned_user_name", users[1][user_spinner.getSelectedItemPosition()]);
		}
		if (date != null)
			CallDetailView.call.updateFieldValue("date_start", DateHelper.toDB(date.getText().toString()));
		if (status != null)
			CallDetailView.call.updateFieldValue("status", (int) status.getSelectedItemId());

		// date_start is the one required field; a blank or whitespace-only value shows an alert
		// and nothing is sent.
		if (CallDetailView.call.fields.get("date_start").value.trim().equalsIgnoreCase("")) {
			AlertHelper.showAlert(this, "Missing Required Field!", "Please fill in Date/Time", false);
		} else {
			dialog = ProgressDialog.show(this, null, "Saving Record...");
			new Thread(new Runnable() {
				public void run() {
					try {
						// save(false) runs off the UI thread; a returned id of "-1" is treated as
						// failure and any other id as success.
						final String id = CallDetailView.call.save(false);
						CallEditView.this.handler.post(new Runnable() {
							public void run() {
								if (!id.equalsIgnoreCase("-1")) {
									// RESULT_OK with request code 2 makes CallsListView reset its
									// paging and reload.
									setResult(RESULT_OK, new Intent());
									finish();
								} else {
									AlertHelper.showAlert(CallEditView.this, "Unable to Save.", null, false);
								}
								dialog.dismiss();
							}
						});
					} catch (final Exception e) {
						// Exceptions are reported by class name and message on the UI thread, and
						// the dialog is dismissed on this path too.
						CallEditView.this.handler.post(new Runnable() {
							public void run() {
								AlertHelper.showAlert(CallEditView.this, e.getClass().getCanonicalName(), e.getMessage(), false);
								dialog.dismiss();
							}
						});
					}
				}
			}).start();
		}

	}
}
