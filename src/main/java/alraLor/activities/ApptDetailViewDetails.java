package alraLor.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.helper.ActivityComHelper;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.MemoryHelper;
import alraLor.layouts.DateTimeDialog;

/**
 * Details tab for an appointment. It reads ApptDetailView.appt and ApptDetailView.opp, which the
 * host loads before it builds the tabs.
 */
public class ApptDetailViewDetails extends Activity {

	/* Instance Variables */
	private android.app.ProgressDialog dialog;
	private android.os.Handler handler = new android.os.Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.appt_detail_details);
		if (ApptDetailView.appt == null) {
			AlertHelper.showAlert(this, "Details: Error!", "Appointment is Null", true);
		} else {

			TextView apptWithLabel = (TextView) this.findViewById(R.id.appt_with_label);
			TextView oppNameLabel = (TextView) this.findViewById(R.id.opp_name_label);
			apptWithLabel.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "georgia.ttf"));
			oppNameLabel.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "georgia.ttf"));

			TextView contact = (TextView) this.findViewById(R.id.appt_contact);
			if (contact != null) {
				// First and last name when a first name is present, otherwise the single contact
				// name.
				if (!ApptDetailView.opp.fields.get("firstname_c").value.trim().equalsIgnoreCase("")) {
					contact.setText(ApptDetailView.opp.fields.get("firstname_c").value + " " + ApptDetailView.opp.fields.get("lastname_c").value);
				} else if (!ApptDetailView.opp.fields.get("contactname_c").value.trim().equalsIgnoreCase("")) {
					contact.setText(ApptDetailView.opp.fields.get("contactname_c").value);
				}
			}

			TextView phone = (TextView) this.findViewById(R.id.appt_contact_phone);
			if (phone != null) {
				String phones = ApptDetailView.opp.fields.get("phonemobile_c").value + "\n" + ApptDetailView.opp.fields.get("phonehome_c").value + "\n" + ApptDetailView.opp.fields.get("phonework_c").value;
				phone.setText(phones.replace("\n\n", "\n").trim());
			}

			TextView name = (TextView) this.findViewById(R.id.opp_name);
			if (name != null) {
				name.setText(ApptDetailView.opp.fields.get("name").value);
				name.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
			}

			TextView note = (TextView) this.findViewById(R.id.appt_note);
			note.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "JOURNAL.TTF"));
			note.setTextSize(28.0f);
			note.setText(ApptDetailView.appt.fields.get("description").value);
			RelativeLayout notesLayout = (RelativeLayout) this.findViewById(R.id.notes_layout);
			// A tap on the note or its layout opens the note dialog, which saves the appointment's
			// description.
			ClickHelper.showNoteDialog(this, notesLayout, note, "Meetings");
			ClickHelper.showNoteDialog(this, note, note, "Meetings");

			// Action buttons
			DateTimeDialog dateTimeDialog = new DateTimeDialog();
			Button reschedule = (Button) this.findViewById(R.id.reschedule);
			dateTimeDialog.registerView(this, reschedule, true, "Meetings");

			Button held = (Button) this.findViewById(R.id.held);
			held.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ApptDetailViewDetails.this.markHeld();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MemoryHelper.cleanMemory(this.findViewById(R.id.rootView));
	}

	/**
	 * Saves the appointment as "Completed" on a worker thread and tells the host to update its
	 * status label.
	 */
	private void markHeld() {
		this.dialog = android.app.ProgressDialog.show(this, null, "Saving Record...");
		(new Thread(new Runnable() {
			public void run() {
				try {
					final String saveResult = ApptDetailView.appt.setHeld();
					ApptDetailViewDetails.this.handler.post(new Runnable() {
						public void run() {
							if (!saveResult.equalsIgnoreCase("-1")) {
								ActivityComHelper.sendMessageToParent(ApptDetailViewDetails.this, null, "Completed");
								AlertHelper.showAlertDialog(ApptDetailViewDetails.this, "Appointments", "Appointment Status Updated");
							} else {
								AlertHelper.showAlert(ApptDetailViewDetails.this, "Unable to Save.", null, false);
							}
							ApptDetailViewDetails.this.dialog.dismiss();
						}
					});
				} catch (final Exception e) {
					ApptDetailViewDetails.this.handler.post(new Runnable() {
						public void run() {
							AlertHelper.showAlert(ApptDetailViewDetails.this, e.getClass().getCanonicalName(), e.getMessage(), false);
							ApptDetailViewDetails.this.dialog.dismiss();
						}
					});
				}
			}
		})).start();
	}

	/*
	 * Back handling is delegated to the hosting tab activity.
	 */
	public void onBackPressed() {
		this.getParent().onBackPressed();
	}
}
