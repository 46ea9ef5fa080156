/*
 * Edits the case held in the static CaseDetailView.caseObj, which the calling screen must set
 * before launching this activity. onCreate copies the case's field values into text fields and
 * three spinners. The user list is loaded on a background thread behind a progress dialog, and the
 * user spinner is then filled on the UI thread through the handler. performSave writes the widget
 * values back into caseObj and saves it on another background thread, then either finishes with
 * RESULT_OK or shows an alert. If caseObj is null, only an alert appears and the save button is
 * never wired.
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
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import alraLor.bean.User;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.HtmlHelper;
import alraLor.helper.MemoryHelper;

/**
 * 
 * This class performs Save or Cancel operation on the selected Case object.
 * 
 */
public class CaseEditView extends Activity {

	/**
	 * Created on the UI thread when the activity is constructed; worker threads post to it so that
	 * widget and dialog calls run on the main thread.
	 */
	private Handler handler = new Handler();

	private EditText subject;
	private TextView notes;
	private EditText case_number;

	private Spinner priority, status;
	private Spinner user_spinner;
	private ProgressDialog dialog;

	/**
	 * Two parallel rows from getUsersList: users[0] holds the ids compared with assigned_user_id,
	 * and users[1] the names shown in the spinner; performSave indexes both with the same selected
	 * position.
	 */
	private String[][] users;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.case_edit_view);

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(Typeface.createFromAsset(getAssets(),
				"Swiss721SWA.ttf"));
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);

		Button save = (Button) findViewById(R.id.save_button);
		Button cancel = (Button) findViewById(R.id.cancel_button);

		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// On this branch the save button gets no listener, so only cancel can leave the screen.
		if (CaseDetailView.caseObj == null) {
			AlertHelper.showAlert(this, "Error!", "caseObj is Null", true);
		} else {
			save.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					performSave();
				}
			});

			subject = (EditText) findViewById(R.id.subject_edit);
			if (subject != null) {
				subject.setText(HtmlHelper
						.spannedString(
								CaseDetailView.caseObj.fields.get("name").value)
						.toString());
			}

			notes = (TextView) findViewById(R.id.notes_edit);
			if (notes != null) {
				notes.setText(CaseDetailView.caseObj.fields
						.get("description").value);
				ClickHelper.setEditNoteClick(this, notes);
			}

			user_spinner = (Spinner) findViewById(R.id.user_edit_spinner);
			// Dismissed by the runnable posted after the user list has been loaded and the spinner
			// filled.
			dialog = ProgressDialog.show(this, null, "Loading...");

			new Thread(new Runnable() {
				public void run() {
					users = new User(CaseEditView.this
							.getApplicationContext()).getUsersList();

					handler.post(new Runnable() {
						public void run() {
							if (user_spinner != null) {
								ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
										CaseEditView.this,
										android.R.layout.simple_spinner_item,
										users[1]);
								adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
								user_spinner.setAdapter(adapter);

								// Scans from the last id down to the first for a case-insensitive
								// match with assigned_user_id; ids {a, b, c} with b assigned stop
								// at 1, and no match ends at -1, which falls back to the first
								// entry.
								int ind = users[0].length - 1;
								while (ind >= 0
										&& !users[0][ind]
												.equalsIgnoreCase(CaseDetailView.caseObj.fields
														.get("assigned_user_id").value))
									ind--;

								user_spinner.setSelection(ind < 0 ? 0 : ind);
							}
							dialog.dismiss();
						}
					});
				}
			}).start();

			case_number = (EditText) findViewById(R.id.case_number_edit);

			if (case_number != null) {
				case_number.setText(CaseDetailView.caseObj.fields
						.get("case_number").value);
			}

			priority = (Spinner) findViewById(R.id.priority_edit);
			if (priority != null) {

				// Row 1 of the field's options supplies the labels; the loop below finds the label
				// equal to the stored priority, ignoring case.
				String[] options = CaseDetailView.caseObj.fields
						.get("priority").options[1];

				ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
						this, android.R.layout.simple_spinner_item, options);
				adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
				priority.setPrompt("Select a Priorty");
				priority.setAdapter(adapter);

				int ind = options.length - 1;
				while (ind >= 0
						&& !options[ind]
								.equalsIgnoreCase(CaseDetailView.caseObj.fields
										.get("priority").value))
					ind--;

				priority.setSelection(ind);
			}

			status = (Spinner) findViewById(R.id.status_edit);
			if (status != null) {
				status.setPrompt("Select a Status");

				// Uses the same label row and backward search as priority, matched against the
				// stored status value.
				String[] options = CaseDetailView.caseObj.fields.get("status").options[1];

				ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
						this, android.R.layout.simple_spinner_item, options);
				adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
				status.setAdapter(adapter);

				int ind = options.length - 1;
				while (ind >= 0
						&& !options[ind]
								.equalsIgnoreCase(CaseDetailView.caseObj.fields
										.get("status").value))
					ind--;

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
	 * Copies each widget that was found in the layout into caseObj, then saves on a worker thread.
	 * Priority and status are passed as the selected item id, which for an ArrayAdapter equals the
	 * selected position.
	 */
	protected void performSave() {
		if (subject != null) {
			CaseDetailView.caseObj.updateFieldValue("name", subject.getText()
					.toString());
		}
		if (notes != null) {
			CaseDetailView.caseObj.updateFieldValue("description", notes.getText()
					.toString());
		}
		if (user_spinner != null) {
			CaseDetailView.caseObj.updateFieldValue("assigned_user_id",
					users[0][user_spinner.getSelectedItemPosition()]);
			CaseDetailView.caseObj.updateFieldValue("assigned_user_name",
					users[1][user_spinner.getSelectedItemPosition()]);

		}

		if (case_number != null) {
			CaseDetailView.caseObj.updateFieldValue("case_number", case_number
					.getText().toString());
		}
		if (priority != null) {
			CaseDetailView.caseObj.updateFieldValue("priority",
					(int) priority.getSelectedItemId());
		}
		if (status != null) {
			CaseDetailView.caseObj.updateFieldValue("status",
					(int) status.getSelectedItemId());
		}

		// Dismissed on the UI thread on every outcome: success, a "-1" id, or an exception.
		dialog = ProgressDialog.show(this, null, "Saving Record...");

		new Thread(new Runnable() {
			public void run() {
				try {
					// save returns the record id; the string "-1" is treated as failure.
					final String id = CaseDetailView.caseObj.save(false);
					handler.post(new Runnable() {
						public void run() {
							if (!id.equalsIgnoreCase("-1")) {
								// RESULT_OK with request code 2 makes CasesListView reload its
								// list from the first page.
								setResult(RESULT_OK, new Intent());
								finish();
							}else{
								AlertHelper.showAlert(CaseEditView.this, "Unable to Save.", null, false);
							}
							dialog.dismiss();
						}
					});
				} catch (final Exception e) {
					// The exception's class name and message are shown in an alert on the UI
					// thread.
					handler.post(new Runnable() {
						public void run() {
							AlertHelper.showAlert(CaseEditView.this, e
									.getClass().getCanonicalName(), e
									.getMessage(), false);
							dialog.dismiss();
						}
					});
				}
			}
		}).start();
	}

}
