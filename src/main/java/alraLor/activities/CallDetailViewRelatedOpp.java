/*
 * Related-opportunity tab hosted by CallDetailView; it reads the shared static opp. It builds an
 * address block and shows each non-empty phone number in its own row, made visible and tappable to
 * dial. It also shows the name, VIN, stock, colours and note. The note can be edited only when opp
 * has a non-empty id; otherwise tapping the notes area asks the user to link an opportunity first.
 * Back is forwarded to the parent tab activity.
 */
package alraLor.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.PhoneHelper;

public class CallDetailViewRelatedOpp extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opp_detail_details);
        if (CallDetailView.opp == null) {
        	AlertHelper.showAlert(this, "Related Opp: Error!", "Appointment is Null", true);
        } else {	
			TextView address = (TextView)findViewById(R.id.opp_address);
			if (address != null) {
				// Separators are added only between parts that are present. For example, "1 Main",
				// "Springfield", "IL" and "12345" give "1 Main\nSpringfield, IL. \n12345", and
				// with an empty city they give "1 Main\nIL. \n12345".
				String addr = CallDetailView.opp.fields.get("contact_address_c").value;
				if(!addr.trim().equalsIgnoreCase("")) {
					addr += "\n";
				}
				addr += CallDetailView.opp.fields.get("contact_address_city_c").value;
				// A comma goes after the city only when some text is present, the text doesn't end
				// in the street line's newline, and the state is non-blank.
				if(!addr.trim().equalsIgnoreCase("") && !addr.endsWith("\n") && !CallDetailView.opp.fields.get("contact_address_state_c").value.trim().equalsIgnoreCase("")) {
					addr += ", ";
				}
				addr += CallDetailView.opp.fields.get("contact_address_state_c").value;
				// ". \n" closes the city/state line unless the text is blank, ends in a comma or
				// ends in a newline. With every part empty the result stays "".
				if(!addr.trim().equalsIgnoreCase("") && !addr.trim().endsWith(",")  && !addr.endsWith("\n")) {
					addr += ". \n";
				}
				addr += CallDetailView.opp.fields.get("contact_address_postalcode_c").value;
				address.setText(addr);
			}

			// Unlike the details tab, these checks don't trim, so a whitespace-only number still
			// gets a visible row.
			if (!CallDetailView.opp.fields.get("phonemobile_c").value.equalsIgnoreCase("")) {
				RelativeLayout mobile_layout = (RelativeLayout)findViewById(R.id.phone_mobile_layout);
				if(mobile_layout != null)
					mobile_layout.setVisibility(View.VISIBLE);
				TextView mobile = (TextView)findViewById(R.id.phone_mobile);
				if (mobile != null) {
					mobile.setText(CallDetailView.opp.fields.get("phonemobile_c").value);
					mobile.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The number is read from opp when the row is tapped, not when the
							// listener is made.
							PhoneHelper.generateCall(CallDetailViewRelatedOpp.this, CallDetailView.opp.fields.get("phonemobile_c").value);
						}
					});
				}
			}
			
			if (!CallDetailView.opp.fields.get("phonehome_c").value.equalsIgnoreCase("")) {
				RelativeLayout home_layout = (RelativeLayout)findViewById(R.id.phone_home_layout);
				if(home_layout != null)
					home_layout.setVisibility(View.VISIBLE);
				TextView home = (TextView)findViewById(R.id.phone_home);
				if (home != null) {
					home.setText(CallDetailView.opp.fields.get("phonehome_c").value);
					home.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							PhoneHelper.generateCall(CallDetailViewRelatedOpp.this, CallDetailView.opp.fields.get("phonehome_c").value);
						}
					});
				}
			}
			
			if (!CallDetailView.opp.fields.get("phonework_c").value.equalsIgnoreCase("")) {
				RelativeLayout work_layout = (RelativeLayout)findViewById(R.id.phone_work_layout);
				if(work_layout != null)
					work_layout.setVisibility(View.VISIBLE);
				TextView work = (TextView)findViewById(R.id.phone_work);
				if (work != null) {
					work.setText(CallDetailView.opp.fields.get("phonework_c").value);
					work.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							PhoneHelper.generateCall(CallDetailViewRelatedOpp.this, CallDetailView.opp.fields.get("phonework_c").value);
						}
					});
				}
			}


			TextView name = (TextView)findViewById(R.id.opp_name);
			if (name != null) {
				name.setText(CallDetailView.opp.fields.get("name").value);
				name.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
			}

			TextView vin = (TextView)findViewById(R.id.opp_vin);
			TextView stock = (TextView)findViewById(R.id.opp_stock);
			TextView ext_int = (TextView)findViewById(R.id.opp_ext_int);

			if (vin != null) {
				vin.setText(CallDetailView.opp.fields.get("vin_c").value);
			}


			if (stock != null) {
				stock.setText(CallDetailView.opp.fields.get("stock_c").value);
			}

			if (ext_int != null) {
				// Both colours are always joined, so two empty values show as " / ".
				ext_int.setText(CallDetailView.opp.fields.get("exteriorcolor_c").value+ " / " + CallDetailView.opp.fields.get("interiorcolor_c").value);
			}

			TextView note = (TextView)findViewById(R.id.opp_note);
			RelativeLayout notesLayout = (RelativeLayout) findViewById(R.id.notes_layout);
			note.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "JOURNAL.TTF"));
			note.setTextSize(28.0f);
			if (note != null) {
				note.setText(CallDetailView.opp.fields.get("description").value);
				// An opportunity without an id is treated as not linked, so the note dialog is not
				// attached to either view.
				if(CallDetailView.opp.fields.get("id").value != null && !CallDetailView.opp.fields.get("id").value.equalsIgnoreCase("")) {
					ClickHelper.showNoteDialog(this, notesLayout, note, "CallsRelatedOpp");
					ClickHelper.showNoteDialog(this, note, note, "CallsRelatedOpp");
				} else {
					notesLayout.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) { 
							AlertHelper.showAlert(CallDetailViewRelatedOpp.this, "No Related Opportunity","First you must link any opportunity to this call." , false);
						}
					
					});
				}
			}
        }
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	MemoryHelper.cleanMemory(findViewById(R.id.rootView));
    }
    
    
    
    /**
     * Back handling is delegated to the hosting tab activity.
     */
    public void onBackPressed(){
    	// The parent is the hosting tab activity, whose back handling clears the shared call and
    	// opp.
    	getParent().onBackPressed();
    }
}
