/*
 * Details tab hosted by CallDetailView; it reads the shared static call and opp. It shows the
 * contact name, phone numbers, opportunity name and call note, and hands the note area and the
 * reschedule button to helper dialogs. The held button opens a context menu of the contact's
 * non-blank numbers. Choosing a number marks the call held on a worker thread. On success it
 * messages the parent with "Completed", dials the chosen number and finishes; a failure shows an
 * alert. Back is forwarded to the parent tab activity.
 */
package alraLor.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.helper.ActivityComHelper;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.PhoneHelper;
import alraLor.layouts.DateTimeDialog;

public class CallDetailViewDetail extends Activity {

	/* Instance Variables */
	private android.app.ProgressDialog dialog;
	private android.os.Handler handler = new android.os.Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.call_detail_details);
		// Only call is checked here; the code below also reads opp.
		if (CallDetailView.call == null) {
			AlertHelper.showAlert(this, "Details: Error!", "Appointment is Null", true);
		} else {

			TextView apptWithLabel = (TextView) this.findViewById(R.id.appt_with_label);
			TextView oppNameLabel = (TextView) this.findViewById(R.id.opp_name_label);
			apptWithLabel.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "georgia.ttf"));
			oppNameLabel.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "georgia.ttf"));

			TextView contact = (TextView) this.findViewById(R.id.call_contact);
			if (contact != null) {
				// The first and last name are used when the first name is non-blank, then
				// contactname_c; if both are blank the view keeps its layout text.
				if (!CallDetailView.opp.fields.get("firstname_c").value.trim().equalsIgnoreCase("")) {
					contact.setText(CallDetailView.opp.fields.get("firstname_c").value + " " + CallDetailView.opp.fields.get("lastname_c").value);
				} else if(!CallDetailView.opp.fields.get("contactname_c").value.trim().equalsIgnoreCase("")){
					contact.setText(CallDetailView.opp.fields.get("contactname_c").value);
				}
			}

			TextView phone = (TextView) this.findViewById(R.id.call_contact_phone);
			if (phone != null) {
				String phones = CallDetailView.opp.fields.get("phonemobile_c").value + "\n" + CallDetailView.opp.fields.get("phonehome_c").value + "\n" + CallDetailView.opp.fields.get("phonework_c").value;
				// The three numbers are joined by newlines, a double newline is folded to one and
				// a leading or trailing one is trimmed. For example "555", "" and "777" give
				// "555\n\n777", shown as "555\n777".
				phone.setText(phones.replace("\n\n", "\n").trim());
			}

			TextView name = (TextView) this.findViewById(R.id.opp_name);
			if (name != null) {
				name.setText(CallDetailView.opp.fields.get("name").value);
				name.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
			}

			TextView note = (TextView) this.findViewById(R.id.call_note);
			note.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "JOURNAL.TTF"));
			note.setTextSize(28.0f);
			if (note != null) {
				note.setText(CallDetailView.call.fields.get("description").value);
				RelativeLayout notesLayout = (RelativeLayout) this.findViewById(R.id.notes_layout);
				// The note layout and the note text both open the same note dialog, tagged
				// "Calls".
				ClickHelper.showNoteDialog(this, notesLayout, note, "Calls");
				ClickHelper.showNoteDialog(this, note, note, "Calls");
			}

			// Action buttons
			DateTimeDialog dateTimeDialog = new DateTimeDialog();
			Button reschedule = (Button) this.findViewById(R.id.reschedule);
			dateTimeDialog.registerView(this, reschedule, true, "Calls");

			Button held = (Button) this.findViewById(R.id.held);
			// Registering the button and calling openContextMenu in its click listener makes a
			// plain tap open the phone menu.
			this.registerForContextMenu(held);
			held.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					CallDetailViewDetail.this.openContextMenu(v);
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
	 * Item ids 1, 2 and 3 stand for home, work and mobile, and onContextItemSelected uses them to
	 * pick the number to dial. Numbers that are blank after trimming are left out, and an empty
	 * menu brings up the alert instead.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Phone Type");
		if (!CallDetailView.opp.fields.get("phonehome_c").value.trim().equalsIgnoreCase("")) {
			menu.add(Menu.NONE, 1, Menu.NONE, "H: " + CallDetailView.opp.fields.get("phonehome_c").value.trim());
		}
		if (!CallDetailView.opp.fields.get("phonework_c").value.trim().equalsIgnoreCase("")) {
			menu.add(Menu.NONE, 2, Menu.NONE, "W: " + CallDetailView.opp.fields.get("phonework_c").value.trim());
		}
		if (!CallDetailView.opp.fields.get("phonemobile_c").value.trim().equalsIgnoreCase("")) {
			menu.add(Menu.NONE, 3, Menu.NONE, "M: " + CallDetailView.opp.fields.get("phonemobile_c").value.trim());
		}

		if (menu.size() == 0) {
			AlertHelper.showAlert(this, "No Phone# Found", "No phone number is saved for this contact. To save a phone number edit this record.", false);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Shown on the UI thread before the worker starts; each posted branch below dismisses it.
		this.dialog = android.app.ProgressDialog.show(CallDetailViewDetail.this, null, "Saving Record...");
		(new Thread(new Runnable() {
			public void run() {
				try {
					// setHeld runs off the UI thread, and its result is checked on the UI thread
					// through the handler; "-1" means the save failed.
					final String saveResult = CallDetailView.call.setHeld();
					CallDetailViewDetail.this.handler.post(new Runnable() {
						public void run() {
							if (!saveResult.equalsIgnoreCase("-1")) {
								// The parent's MessageReceiver receives this broadcast and can
								// update the header.
								ActivityComHelper.sendMessageToParent(CallDetailViewDetail.this, null, "Completed");
								if (item.getItemId() == 1) {
									PhoneHelper.generateCall(CallDetailViewDetail.this, CallDetailView.opp.fields.get("phonehome_c").value);
								} else if (item.getItemId() == 2) {
									PhoneHelper.generateCall(CallDetailViewDetail.this, CallDetailView.opp.fields.get("phonework_c").value);
								} else if (item.getItemId() == 3) {
									PhoneHelper.generateCall(CallDetailViewDetail.this, CallDetailView.opp.fields.get("phonemobile_c").value);
								}
								// Dials and finishes only after a successful save; on failure the
								// tab stays open with the alert.
								CallDetailViewDetail.this.finish();
							} else {
								AlertHelper.showAlert(CallDetailViewDetail.this, "Unable to Save.", null, false);
							}
							CallDetailViewDetail.this.dialog.dismiss();
						}
					});
				} catch (final Exception e) {
					// Any exception from setHeld is reported on the UI thread by its class name
					// and message, and the dialog is closed.
					CallDetailViewDetail.this.handler.post(new Runnable() {

						public void run() {
							AlertHelper.showAlert(CallDetailViewDetail.this, e.getClass().getCanonicalName(), e.getMessage(), false);
							CallDetailViewDetail.this.dialog.dismiss();
						}
					});
				}
			}
		})).start();
		
		return true;
	}

	/*
	 * Back handling is delegated to the hosting tab activity.
	 */
	public void onBackPressed() {
		// The parent is the hosting tab activity, whose back handling clears the shared call and
		// opp.
		this.getParent().onBackPressed();
	}
}
