/*
 * Fills the opportunity details screen from the static OppDetailView.opp in a single pass inside
 * onCreate. It shows the contact address, up to three phone rows, the name, VIN, stock number,
 * colours and the note. A phone row is made visible only for a non-blank number, and each shown
 * number gets a click listener that passes it to PhoneHelper.generateCall. The note view is handed
 * to ClickHelper.showNoteDialog twice, once with its container and once with itself. onDestroy
 * passes the root view to MemoryHelper.cleanMemory.
 */
package alraLor.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.PhoneHelper;

public class OppDetailViewDetails extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opp_detail_details);

        if (OppDetailView.opp == null) {
            AlertHelper.showAlert(this, "Details: Error!", "Opp is Null", true);
            return;
        }

        TextView addressInfoLabel = (TextView) findViewById(R.id.address_info_label);
        TextView oppNameLabel = (TextView) findViewById(R.id.opp_name_label);

        addressInfoLabel.setTypeface(Typeface.createFromAsset(this.getAssets(),"georgia.ttf"));
        oppNameLabel.setTypeface(Typeface.createFromAsset(this.getAssets(),"georgia.ttf"));
        // Sizes in dip scale with screen density but not with the user's font-size setting.
        addressInfoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
        oppNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
        TextView opp_address = (TextView) findViewById(R.id.opp_address);
        if(opp_address!=null){
            String address=OppDetailView.opp.fields.get("contact_address_c").value;
            // A newline follows the street only when the street is non-blank, so an empty street
            // adds no leading line break.
            if (!address.trim().equalsIgnoreCase("")) address+="\n";
            address+=OppDetailView.opp.fields.get("contact_address_city_c").value;
            // ", " is added only when there is text so far, that text does not end in the street's
            // newline, and the state is non-blank; "Main St" with "Austin" and "TX" becomes "Main
            // St\nAustin, TX".
            if (!address.trim().equalsIgnoreCase("")&&!address.endsWith("\n")&&!OppDetailView.opp.fields.get("contact_address_state_c").value.trim().equalsIgnoreCase("")) address+=", ";
            address+=OppDetailView.opp.fields.get("contact_address_state_c").value;
            // Adds ". \n" before the postal code unless the text ends with a comma or newline.
            if (!address.trim().equalsIgnoreCase("")&&!address.trim().endsWith(",")&&!address.endsWith("\n")) address+=". \n";
            // Street "1 Main", city "Austin", state "TX" and zip "78701" give "1 Main\nAustin, TX.
            // \n78701"; with only a zip, none of the checks add anything and the text is just the
            // zip.
            address+=OppDetailView.opp.fields.get("contact_address_postalcode_c").value;
            opp_address.setText(address);
        }

        // The blank test trims first, so a number made only of spaces leaves the row at the
        // visibility the layout gives it.
        if(!OppDetailView.opp.fields.get("phonemobile_c").value.trim().equalsIgnoreCase("")){
            RelativeLayout mobile_layout = (RelativeLayout) findViewById(R.id.phone_mobile_layout);
            if(mobile_layout!=null)
                mobile_layout.setVisibility(View.VISIBLE);

            TextView mobile = (TextView) findViewById(R.id.phone_mobile);
            if(mobile!=null){
                // The number is copied into a final local so the anonymous listener can use it; a
                // click dials the value read here, not any later value in opp.
                final String phoneMobile=OppDetailView.opp.fields.get("phonemobile_c").value;
                mobile.setText(phoneMobile);
                mobile.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v){
                        PhoneHelper.generateCall(OppDetailViewDetails.this,phoneMobile);
                    }
                });
            }
        }

        // The home number follows the same show, fill and dial steps as the mobile row.
        if(!OppDetailView.opp.fields.get("phonehome_c").value.trim().equalsIgnoreCase("")){
            RelativeLayout home_layout = (RelativeLayout) findViewById(R.id.phone_home_layout);
            if(home_layout!=null)
                home_layout.setVisibility(View.VISIBLE);
            TextView home = (TextView) findViewById(R.id.phone_home);
            if(home!=null){
                final String phoneHome=OppDetailView.opp.fields.get("phonehome_c").value;
                home.setText(phoneHome);
                home.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v){
                        PhoneHelper.generateCall(OppDetailViewDetails.this,phoneHome);
                    }
                });
            }
        }

        // The work number follows the same show, fill and dial steps as the mobile row.
        if(!OppDetailView.opp.fields.get("phonework_c").value.trim().equalsIgnoreCase("")){
            RelativeLayout work_layout = (RelativeLayout) findViewById(R.id.phone_work_layout);
            if(work_layout!=null)
                work_layout.setVisibility(View.VISIBLE);
            TextView work = (TextView) findViewById(R.id.phone_work);
            if(work!=null){
                final String phoneWork=OppDetailView.opp.fields.get("phonework_c").value;
                work.setText(phoneWork);
                work.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v){
                        PhoneHelper.generateCall(OppDetailViewDetails.this,phoneWork);
                    }
                });
            }
        }

        TextView name=(TextView)  findViewById(R.id.opp_name);
        // The name uses a separate asset font, Swiss721SWA, rather than the Georgia font on the
        // labels.
        if(name!=null) {name.setText(OppDetailView.opp.fields.get("name").value);
        name.setTypeface(Typeface.createFromAsset(this.getAssets(),"Swiss721SWA.ttf"));}

        TextView vin=(TextView) findViewById(R.id.opp_vin);
        TextView stock=(TextView) findViewById(R.id.opp_stock);
        TextView ext_int=(TextView) findViewById(R.id.opp_ext_int);
        if(vin!=null)
            vin.setText(OppDetailView.opp.fields.get("vin_c").value);
        if(stock!=null)
            stock.setText(OppDetailView.opp.fields.get("stock_c").value);
        if(ext_int!=null)
            ext_int.setText(OppDetailView.opp.fields.get("exteriorcolor_c").value+" / "+OppDetailView.opp.fields.get("interiorcolor_c").value);

        TextView note=(TextView) findViewById(R.id.opp_note);
        note.setTypeface(Typeface.createFromAsset(this.getAssets(), "JOURNAL.TTF"));
        // The one-argument setTextSize uses scaled pixels (sp), unlike the dip sizes set on the
        // labels.
        note.setTextSize(28);
        if(note!=null) {
            note.setText(OppDetailView.opp.fields.get("description").value);
            RelativeLayout notesLayout = (RelativeLayout)  findViewById(R.id.notes_layout);
            // The call is made once with the notes container and once with the note text as the
            // second argument; both calls pass the same note view and the label "Opportunities".
            ClickHelper.showNoteDialog(this,notesLayout, note, "Opportunities");
            ClickHelper.showNoteDialog(this,note, note, "Opportunities");
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MemoryHelper.cleanMemory(findViewById(R.id.rootView));
    }
}
