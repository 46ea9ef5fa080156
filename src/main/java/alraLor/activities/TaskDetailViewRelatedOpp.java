/*
 * Shows the details of the opportunity held in the shared TaskDetailView.opp, reading each value
 * from its fields map by key. When that opportunity is null, onCreate shows an alert and nothing
 * else. Otherwise it assembles a postal address, reveals each non-empty phone number and makes it
 * dial through PhoneHelper, and fills in the name, vehicle and colour text. Notes open an edit
 * dialog through ClickHelper only when the opportunity has an id. onDestroy passes the root view
 * to MemoryHelper, and back presses are forwarded to the parent activity.
 */
package alraLor.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.PhoneHelper;

public class TaskDetailViewRelatedOpp extends Activity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opp_detail_details);
		
		if(TaskDetailView.opp == null) {
			AlertHelper.showAlert(TaskDetailViewRelatedOpp.this, "Related Opp: Error!", "Opportunity is Null", true);
		} else {
			TextView opp_address = (TextView) findViewById(R.id.opp_address);
			if(opp_address != null) {
				// Address, city, state and postal code are joined with separators chosen from what
				// has been built so far. For example, "1 Main St", "Springfield", "IL" and "62701"
				// give "1 Main St\n", then "1 Main St\nSpringfield, ", then "...Springfield, IL.
				// \n", and finally "...IL. \n62701".
				String address = TaskDetailView.opp.fields.get("contact_address_c").value;
				if(!address.trim().equalsIgnoreCase(""))
					address += "\n";
				
				address += TaskDetailView.opp.fields.get("contact_address_city_c").value;
				// The comma goes in only when text precedes it and a state value follows, so a
				// missing state adds no dangling ", ".
				if(!address.trim().equalsIgnoreCase("") && !address.endsWith("\n") && !TaskDetailView.opp.fields.get("contact_address_state_c").value.trim().equalsIgnoreCase(""))
					address += ", ";
				
				address += TaskDetailView.opp.fields.get("contact_address_state_c").value;
				if(!address.trim().equalsIgnoreCase("") && !address.trim().endsWith(",") && !address.endsWith("\n"))
					address += ". \n";
				
				address += TaskDetailView.opp.fields.get("contact_address_postalcode_c").value;
				opp_address.setText(address);
			}
			
			// Each phone row stays as the layout defines it unless its number is non-empty. A
			// non-empty number makes the row visible and turns its text into a tap-to-call link.
			if(!TaskDetailView.opp.fields.get("phonemobile_c").value.equalsIgnoreCase("")) {
				RelativeLayout mobile_layout = (RelativeLayout) findViewById(R.id.phone_mobile_layout);
				if(mobile_layout != null)
					mobile_layout.setVisibility(View.VISIBLE);
				
				TextView mobile = (TextView) findViewById(R.id.phone_mobile);
				if(mobile != null) {
					mobile.setText(TaskDetailView.opp.fields.get("phonemobile_c").value);
					mobile.setOnClickListener(new View.OnClickListener() {						
						public void onClick(View v) {
							// The listener reads the field again at tap time instead of keeping
							// the value shown, so it dials whatever the shared opportunity holds
							// by then.
							PhoneHelper.generateCall(TaskDetailViewRelatedOpp.this, TaskDetailView.opp.fields.get("phonemobile_c").value);
						}
					});
				}
			}
			
			if(!TaskDetailView.opp.fields.get("phonehome_c").value.equalsIgnoreCase("")) {
				RelativeLayout home_layout = (RelativeLayout) findViewById(R.id.phone_home_layout);
				if(home_layout != null)
					home_layout.setVisibility(View.VISIBLE);
				
				TextView home = (TextView) findViewById(R.id.phone_home);
				if(home != null) {
					home.setText(TaskDetailView.opp.fields.get("phonehome_c").value);
					home.setOnClickListener(new View.OnClickListener() {						
						public void onClick(View v) {
							PhoneHelper.generateCall(TaskDetailViewRelatedOpp.this, TaskDetailView.opp.fields.get("phonehome_c").value);
						}
					});
				}
			}
			
			if(!TaskDetailView.opp.fields.get("phonework_c").value.equalsIgnoreCase("")) {
				RelativeLayout work_layout = (RelativeLayout) findViewById(R.id.phone_work_layout);
				if(work_layout != null)
					work_layout.setVisibility(View.VISIBLE);
				
				TextView work = (TextView) findViewById(R.id.phone_work);
				if(work != null) {
					work.setText(TaskDetailView.opp.fields.get("phonework_c").value);
					work.setOnClickListener(new View.OnClickListener() {						
						public void onClick(View v) {
							PhoneHelper.generateCall(TaskDetailViewRelatedOpp.this, TaskDetailView.opp.fields.get("phonework_c").value);
						}
					});
				}
			}

			
			TextView name = (TextView) findViewById(R.id.opp_name);
			if(name != null){
				name.setText(TaskDetailView.opp.fields.get("name").value);
				name.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
			}

			TextView vin = (TextView) findViewById(R.id.opp_vin);
			TextView stock = (TextView) findViewById(R.id.opp_stock);
			TextView ext_int = (TextView) findViewById(R.id.opp_ext_int);
			
			if(vin != null)
				vin.setText(TaskDetailView.opp.fields.get("vin_c").value);

			if(stock != null)
				stock.setText(TaskDetailView.opp.fields.get("stock_c").value);

			if(ext_int != null)
				ext_int.setText(TaskDetailView.opp.fields.get("exteriorcolor_c").value+" / "+TaskDetailView.opp.fields.get("interiorcolor_c").value);
			
			TextView note = (TextView) findViewById(R.id.opp_note);
			RelativeLayout notesLayout = (RelativeLayout) findViewById(R.id.notes_layout);
			
			note.setTypeface(Typeface.createFromAsset(getAssets(), "JOURNAL.TTF"));
			note.setTextSize(28);
			
			if(note != null) {
				note.setText(TaskDetailView.opp.fields.get("description").value);
				// A null or empty id means no opportunity is linked, so tapping the notes only
				// explains that one must be linked first.
				if(TaskDetailView.opp.fields.get("id").value == null || TaskDetailView.opp.fields.get("id").value.equalsIgnoreCase("")) {
					notesLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) { AlertHelper.showAlert(TaskDetailViewRelatedOpp.this, "No Related Opportunity", "First you must link any opportunity to this task.", false);
                        }
                    });
                } else {
					// The layout and the text itself both open the same note dialog, so a tap
					// anywhere on the notes area edits them.
					ClickHelper.showNoteDialog(this, notesLayout, note, "TasksRelatedOpp");
					ClickHelper.showNoteDialog(this, note, note, "TasksRelatedOpp");
                }
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
	
	public void onBackPressed() {
		// Back navigation is handled by the hosting parent activity, so this screen expects to be
		// embedded in one.
		getParent().onBackPressed();
	}
}
