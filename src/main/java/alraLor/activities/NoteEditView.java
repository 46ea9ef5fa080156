/*
 * Lets the user edit a note's text and save it. The note is handed over through the static field
 * note before the screen starts. Save copies the edited text into both the name and description
 * fields, shows a progress dialog and calls note.save on a background thread. The outcome is
 * posted back through handler: a returned id of "-1" shows an alert, any other id returns
 * RESULT_OK and closes the screen, and an exception is shown as an alert.
 */
package alraLor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import alraLor.bean.Note;
import alraLor.helper.AlertHelper;
import alraLor.helper.MemoryHelper;

/**
 * 
 * Screen for editing and saving the text of a note.
 * 
 */
public class NoteEditView extends Activity {

	/**
	 * Must be set by the caller before this activity starts; onCreate and performSave both read
	 * it.
	 */
	public static Note note;

	private EditText noteText;
	private ProgressDialog dialog;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_edit_view);

		Button save = (Button) findViewById(R.id.save_button);
		Button cancel = (Button) findViewById(R.id.cancel_button);

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Cancel is wired before this check, so the user can still leave; Save is left without a
		// listener when the note is null.
		if (note == null) {
			AlertHelper.showAlert(this, "Error!", "note is Null", true);
			return;
		}

		noteText = (EditText) findViewById(R.id.note_text);
		noteText.setBackgroundColor(Color.TRANSPARENT);
		noteText.setText(note.fields.get("description").value);

		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performSave();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}

	protected void performSave() {

		if (noteText != null) {
			// Name and description receive the same text, so any earlier name is overwritten.
			note.updateFieldValue("name", noteText.getText().toString());
			note.updateFieldValue("description", noteText.getText().toString());
		}

		dialog = ProgressDialog.show(this, null, "Saving Record...");

		Runnable runnable = new Runnable() {
			public void run() {
				try {
					// This is a blocking call made on the worker thread; the id it returns decides
					// the outcome on the handler's thread.
					final String id = note.save(false);

					handler.post(new Runnable() {
						public void run() {
							if (!id.equalsIgnoreCase("-1")) {
								NoteEditView.this.setResult(RESULT_OK,
										new Intent());
								NoteEditView.this.finish();
							} else {
								AlertHelper.showAlert(NoteEditView.this,
										"Unable to Save.", null, false);
							}
							dialog.dismiss();
						}
					});

				} catch (final Exception ex) {
					// The alert title is the exception's class name, and the body is its message.
					handler.post(new Runnable() {
						public void run() {
							AlertHelper.showAlert(
									NoteEditView.this,
									ex.getClass()
											.getCanonicalName(),
									ex.getMessage(), false);
							dialog.dismiss();
						}
					});
				}
			}
		};

		new Thread(runnable).start();

	}

}
