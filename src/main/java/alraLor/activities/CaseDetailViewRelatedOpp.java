/*
 * Shows the related opportunity tab using the static `opp` that `CaseDetailView` loads before
 * building its tabs. It joins the address parts into one block with separators that depend on
 * which parts are blank. Each non-empty phone number gets a visible row that dials the number when
 * tapped. It also fills the opportunity's name, VIN, stock, colours and description. The
 * description opens the note dialog only when the opportunity has an id; otherwise a tap explains
 * that none is linked. Back is forwarded to the host tab activity.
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

public class CaseDetailViewRelatedOpp extends Activity{
	
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.opp_detail_details);
        
        // With no opportunity loaded, only the alert is shown and every view keeps its layout
        // defaults.
        if(CaseDetailView.opp==null){ //You forgot to set something on the CaseDetailView
        	AlertHelper.showAlert(this, "Related Opp: Error!", "Case's Opp is Null", true);
        }else{
	        TextView opp_address=(TextView)findViewById(R.id.opp_address);
	       
	        if(opp_address!=null){
	        	String address="";
	        	
	        	
	        	// A newline follows the street only if the street is non-blank. Example: street "1
	        	// Main" with blank city and state gives "1 Main\n". The address then ends in "\n",
	        	// so neither ", " nor ". \n" is added, and postal code "62701" yields "1
	        	// Main\n62701".
	        	address=CaseDetailView.opp.fields.get("contact_address_c").value;
	        	if(!address.trim().equalsIgnoreCase("")){
	        		address+="\n";
	        	}
	        	address+=CaseDetailView.opp.fields.get("contact_address_city_c").value;
	        	// The comma goes in only when text exists, the last part did not end the line, and
	        	// a state follows. Example: "1 Main\nSpringfield" plus state "IL" becomes "1
	        	// Main\nSpringfield, IL".
	        	if(!address.trim().equalsIgnoreCase("") && !address.endsWith("\n")){
	        		if(!CaseDetailView.opp.fields.get("contact_address_state_c").value.trim().equalsIgnoreCase("")){
	        			address+=", ";
	        		}
	        	}
	        	address+=CaseDetailView.opp.fields.get("contact_address_state_c").value;
	        	// This closes the city/state line before the postal code. "…Springfield, IL"
	        	// becomes "…Springfield, IL. \n62701". A city with no state gives "Springfield.
	        	// \n62701".
	        	if(!address.trim().equalsIgnoreCase("") && !address.trim().endsWith(",") && !address.endsWith("\n")){
	        		address+=". \n";
	        	}
	        	address+=CaseDetailView.opp.fields.get("contact_address_postalcode_c").value;
	        	opp_address.setText(address);
	        }
	        // The check is an exact empty-string match without trim, so a value of spaces still
	        // shows its row. The number is copied into a final local so the listener dials the
	        // value read here.
	        if(!CaseDetailView.opp.fields.get("phonemobile_c").value.equalsIgnoreCase("")){
	        	RelativeLayout mobile_layout=(RelativeLayout)findViewById(R.id.phone_mobile_layout);
	        	if(mobile_layout!=null){
	        		mobile_layout.setVisibility(RelativeLayout.VISIBLE);
	        	}
	        	TextView mobile=(TextView)findViewById(R.id.phone_mobile);
		        if(mobile!=null){
		        	final String phoneMobile=CaseDetailView.opp.fields.get("phonemobile_c").value;
		        	mobile.setText(phoneMobile);
		        	mobile.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							PhoneHelper.generateCall(CaseDetailViewRelatedOpp.this, phoneMobile);
							
						}
					});
		        }
	        }
	        
	        // Same pattern as the mobile row, for the home number.
	        if(!CaseDetailView.opp.fields.get("phonehome_c").value.equalsIgnoreCase("")){
	        	RelativeLayout home_layout=(RelativeLayout)findViewById(R.id.phone_home_layout);
	        	if(home_layout!=null){
	        		home_layout.setVisibility(RelativeLayout.VISIBLE);
	        	}
	        	TextView home=(TextView)findViewById(R.id.phone_home);
	        	if(home!=null){
	        		final String phoneHome=CaseDetailView.opp.fields.get("phonehome_c").value;
		        	home.setText(phoneHome);
		        	home.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							PhoneHelper.generateCall(CaseDetailViewRelatedOpp.this, phoneHome);
							
						}
					});
	        	}
	        }
	        // Same pattern, for the work number.
	        if(!CaseDetailView.opp.fields.get("phonework_c").value.equalsIgnoreCase("")){
	        	RelativeLayout work_layout=(RelativeLayout)findViewById(R.id.phone_work_layout);
	        	if(work_layout!=null){
	        		work_layout.setVisibility(RelativeLayout.VISIBLE);
	        	}
	        	TextView work=(TextView)findViewById(R.id.phone_work);
	        	if(work!=null){
	        		final String phoneWork=CaseDetailView.opp.fields.get("phonework_c").value;
		        	work.setText(phoneWork);
		        	work.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							PhoneHelper.generateCall(CaseDetailViewRelatedOpp.this, phoneWork);
							
						}
					});
	        	}
	        	
	        }
	        
	        
	      //Opportunity Section
			TextView name=(TextView)findViewById(R.id.opp_name);
			if(name!=null){
				name.setText(	CaseDetailView.opp.fields.get("name").value);
				name.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
			}
			
			TextView vin=(TextView)findViewById(R.id.opp_vin);
			TextView stock=(TextView)findViewById(R.id.opp_stock);
			TextView ext_int=(TextView)findViewById(R.id.opp_ext_int);
			
			if(vin!=null){
				vin.setText(CaseDetailView.opp.fields.get("vin_c").value);
			}
			if(stock!=null){
				stock.setText(CaseDetailView.opp.fields.get("stock_c").value);
			}
			if(ext_int!=null){
				// Exterior and interior colours share one view as "exterior / interior". Blank
				// values still leave the " / ".
				ext_int.setText(CaseDetailView.opp.fields.get("exteriorcolor_c").value+" / "+CaseDetailView.opp.fields.get("interiorcolor_c").value);
			}
			
			
			TextView note=(TextView)findViewById(R.id.opp_note);			
			RelativeLayout notesLayout=(RelativeLayout)findViewById(R.id.notes_layout);			
			//Typeface
			note.setTypeface(Typeface.createFromAsset(getAssets(), "JOURNAL.TTF"));
			note.setTextSize(28);
			
			if(note!=null){
				note.setText(CaseDetailView.opp.fields.get("description").value);
				// An id that is null or empty means no opportunity is linked to the case. The note
				// then only shows an alert; linking is done from the host's `link_to` menu item.
				if(CaseDetailView.opp.fields.get("id").value==null || CaseDetailView.opp.fields.get("id").value.equalsIgnoreCase("")){
					notesLayout.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							AlertHelper.showAlert(CaseDetailViewRelatedOpp.this, "No Related Opportunity", "First you must link any opportunity to this case.", false);							
						}
					});
				}else{
					// The note handler goes on both the layout and the note view, labelled
					// "CasesRelatedOpp".
					ClickHelper.showNoteDialog(this, notesLayout, note, "CasesRelatedOpp");
					ClickHelper.showNoteDialog(this, note, note, "CasesRelatedOpp");
					
				}

				
			}
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
	
	
	
	@Override
	public void onBackPressed() {
		// This activity lives inside the host's tab. The host's `onBackPressed` clears the static
		// `caseObj` and `opp` before finishing.
		getParent().onBackPressed();
	}
	
	
	
	

		
}
