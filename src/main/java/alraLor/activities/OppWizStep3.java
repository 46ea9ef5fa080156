/*
 * Final wizard step: builds a sentence naming the contact and either the chosen vehicle or an
 * undefined opportunity, then saves on request. It reads OppWizHelper.undefined, inventory and
 * contact, which earlier steps set. Save calls OppWizHelper.performSave on a worker thread. On
 * success it returns RESULT_OK and resets the wizard state; otherwise it shows an alert. Cancel,
 * the undefined link and a right swipe each leave without saving.
 */
package alraLor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.helper.AlertHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.OppWizHelper;

/**
 * Step 3, Last of New Opportunity Wizard.<br>
 * Displays details about the Contact that is being saved and the Deal that it is being attached to.<br>
 * Parent Screen - OppWizStep2
 *
 */
public class OppWizStep3 extends Activity {

	private ProgressDialog dialog;
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opp_wiz_step3);
		RelativeLayout main = (RelativeLayout) findViewById(R.id.rootView);
		String oppName;
		if (OppWizHelper.undefined) {// Undefined
			oppName = "Undefined Opportunity";
			main.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_opp_step3_undef_bg));
		} else {// Defined
			// Vehicle label is year, make and model joined by spaces, for example year 2010, make
			// X and model Y give "2010 X Y".
			oppName = new StringBuilder(String.valueOf(OppWizHelper.inventory.fields.get("year_c").value))
					.append(" ")
					.append(OppWizHelper.inventory.fields.get("make_c").value)
					.append(" ").append(OppWizHelper.inventory.fields.get("model_c").value).toString();
			main.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_opp_step3_bg));
		}
		// Builds "first last " and turns a double space into a single one. First "Ann" with an
		// empty last name gives "Ann  ", which becomes "Ann ". Two empty names give "  ", which
		// becomes " " and is caught below. The trailing space separates the name from "regarding".
		String name = new StringBuilder(String.valueOf(OppWizHelper.contact.fields.get("first_name").value))
				.append(" ")
				.append(OppWizHelper.contact.fields.get("last_name").value)
				.append(" ")
				.toString().replace("  ", " ");
		if (name.equalsIgnoreCase(" ")) {
			name = "(un-named) ";
		}
		TextView finalInfo = (TextView) findViewById(R.id.new_opp_final_info);
		finalInfo.setText("You are about to save a new Opportunity for "
				+ name + "regarding " + oppName);

		// A right swipe on the root view acts as back, which finishes this screen without a
		// result.
		main.setOnTouchListener(new View.OnTouchListener() {

			private float dragStartVal;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dragStartVal = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					if (dragStartVal < event.getX()) {
						onBackPressed();
					}
					break;

				default:
					break;
				}
				return true;
			}
		});

		TextView save = (TextView) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both names must be non-blank after trimming before a save is tried; otherwise
				// the user is told to go back and enter them.
				if (!OppWizHelper.contact.fields.get("first_name").value
						.trim().equalsIgnoreCase("")
						&& !OppWizHelper.contact.fields.get("last_name").value
								.trim().equalsIgnoreCase("")) {
					dialog = ProgressDialog.show(OppWizStep3.this, null,
							"Saving Record...");
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// performSave runs off the UI thread, and its result is posted
								// back through handler.
								final boolean saveResult = OppWizHelper
										.performSave(getApplicationContext());
								handler.post(new Runnable() {

									@Override
									public void run() {
										if (saveResult) {
											// RESULT_OK makes OppWizStep2 finish as well.
											setResult(RESULT_OK, new Intent());
											OppWizHelper.reset();
											finish();
										} else {
											AlertHelper.showAlert(
													OppWizStep3.this,
													"Unable to Save.", null,
													false);
										}
										// The dialog is dismissed after either outcome; the
										// exception path below dismisses it too.
										dialog.dismiss();
									}
								});
							} catch (final Exception e) {
								// A thrown exception is shown with its class name and message on
								// the UI thread.
								handler.post(new Runnable() {

									@Override
									public void run() {
										AlertHelper.showAlert(OppWizStep3.this,
												e.getClass()
														.getCanonicalName(), e
														.getMessage(), false);
										dialog.dismiss();
									}
								});
							}
						}
					}).start();
				} else {
					AlertHelper
							.showAlert(
									OppWizStep3.this,
									"Contact details missing...",
									"Name fields can not be empty for the contact. Please go back and enter name for the contact.",
									false);
				}
			}
		});

		TextView cancel = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing with no result leaves OppWizStep2 open.
				finish();
			}
		});

		TextView undefOpp = (TextView) findViewById(R.id.undefined_opp);
		undefOpp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
}
