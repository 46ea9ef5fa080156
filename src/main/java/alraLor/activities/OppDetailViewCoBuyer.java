/*
 * Shows the co-buyer record held in the static OppDetailView.cb as read-only text, but only after
 * checking that OppDetailView.opp is set. onCreate loads the layout, gives five section labels the
 * Georgia asset font, stores the value views in fields and then calls displayData. displayData
 * copies each named field into its view. Every read takes cb.fields.get(key).value and uses it
 * with no null check on the lookup. onDestroy passes the root view to MemoryHelper.cleanMemory.
 */
package alraLor.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import alraLor.helper.AlertHelper;
import alraLor.helper.DateHelper;
import alraLor.helper.MemoryHelper;

public class OppDetailViewCoBuyer extends Activity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opp_detail_co_buyer);

        // On a null opp the alert is shown and onCreate returns before any view lookup, so every
        // view field stays null and displayData is not called.
        if (OppDetailView.opp == null) {
            AlertHelper.showAlert(this, "Co-Buyer: Error!", "Opp is Null", true);
            return;
        }

        TextView cbInfoLabel = (TextView) findViewById(R.id.cobuyer_info_label);
        TextView cbBirthdayLabel = (TextView) findViewById(R.id.cobuyer_birthday_label);
        TextView cblicenceLabel = (TextView) findViewById(R.id.cobuyer_licence_label);
        TextView cbNotCallLabel = (TextView) findViewById(R.id.cobuyer_notcall_label);
        TextView cbAddressLabel = (TextView) findViewById(R.id.cobuyer_address_label);


        cbInfoLabel.setTypeface(Typeface.createFromAsset(this.getAssets(),"georgia.ttf"));
        cbBirthdayLabel.setTypeface(Typeface.createFromAsset(this.getAssets(),"georgia.ttf"));
        cblicenceLabel.setTypeface(Typeface.createFromAsset(this.getAssets(),"georgia.ttf"));
        cbNotCallLabel.setTypeface(Typeface.createFromAsset(this.getAssets(),"georgia.ttf"));
        cbAddressLabel.setTypeface(Typeface.createFromAsset(this.getAssets(),"georgia.ttf"));

        // These views are kept in fields so the public displayData can reach them; findViewById
        // gives null for an id absent from this layout, and displayData checks each one before
        // use.
        name = (TextView) findViewById(R.id.opp_co_buyer_name);
        company = (TextView) findViewById(R.id.opp_co_buyer_company);
        email = (TextView) findViewById(R.id.opp_co_buyer_eamil);
        phones = (TextView) findViewById(R.id.opp_co_buyer_phones);
        birthdate = (TextView) findViewById(R.id.opp_co_buyer_birthdate);
        license = (TextView) findViewById(R.id.opp_co_buyer_license);
        address = (TextView) findViewById(R.id.opp_co_buyer_address);
        city = (TextView) findViewById(R.id.opp_co_buyer_city);
        stateZip = (TextView) findViewById(R.id.opp_co_buyer_state_zip);
        doNotCall_txt = (TextView) findViewById(R.id.opp_co_buyer_do_not_call_text);
        doNotCall = (ImageView) findViewById(R.id.opp_co_buyer_do_not_call);


        displayData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MemoryHelper.cleanMemory(findViewById(R.id.rootView));
    }

    /**
     * Writes each found view from the current cb and skips views that are null; calling it again
     * overwrites the same views with cb's values at that moment.
     */
    public void displayData() {
        if (name != null) {
            // First and last name are joined with one space and then trimmed, so an empty first
            // name with "Smith" shows "Smith" rather than " Smith".
            name.setText((OppDetailView.cb.fields.get("first_name").value + " " + OppDetailView.cb.fields.get("last_name").value).trim());
        }

        if (company != null) {
            company.setText(OppDetailView.cb.fields.get("businessname_c").value);
        }

        if (email != null) {
            email.setText(OppDetailView.cb.fields.get("email1").value);
        }

        if (phones != null) {
            String textPhones = OppDetailView.cb.fields.get("phone_mobile").value + "\n" + OppDetailView.cb.fields.get("phone_home").value + "\n" + OppDetailView.cb.fields.get("phone_work").value;
            // Collapses one empty phone slot, so "555\n\n777" becomes "555\n777"; the trim drops
            // the newline a leading or trailing empty slot leaves.
            textPhones = textPhones.replace("\n\n", "\n").trim();
            phones.setText(textPhones);
        }

        if (birthdate != null) {
            birthdate.setText(DateHelper.toDisplayDate(OppDetailView.cb.fields.get("birthdate_c").value));
        }

        if (license != null) {
            license.setText(OppDetailView.cb.fields.get("license_number").value);
        }

        if (address != null) {
            address.setText(OppDetailView.cb.fields.get("primary_address_street").value);
        }

        if (city != null) {
            city.setText(OppDetailView.cb.fields.get("primary_address_city").value);
        }

        if (stateZip != null) {
            // State and postal code are joined with ". ", so "CA" and "90210" give "CA. 90210";
            // nothing is trimmed, so an empty part still leaves the separator.
            stateZip.setText(OppDetailView.cb.fields.get("primary_address_state").value + ". " + OppDetailView.cb.fields.get("primary_address_postalcode").value);
        }

        // do_not_call is read as a "1"/other flag, and the match ignores case. When set, the
        // layout's "No" becomes "Yes"; the image view is never changed here.
        if (OppDetailView.cb.fields.get("do_not_call").value.equalsIgnoreCase("1")) {
            if (doNotCall_txt != null)
                doNotCall_txt.setText("Yes");
        }
    }

    /**
     * Set in onCreate; all remain null when onCreate returns early on a null opp.
     */
    private TextView name, company,email, phones, birthdate, license, address,city,stateZip,doNotCall_txt;
    private ImageView doNotCall;

}
