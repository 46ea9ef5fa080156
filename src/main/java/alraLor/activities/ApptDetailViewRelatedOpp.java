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

/**
 * Related-opportunity tab. It shows ApptDetailView.opp as loaded by the host activity.
 */
public class ApptDetailViewRelatedOpp extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opp_detail_details);
		if (ApptDetailView.opp == null) {
			AlertHelper.showAlert(this, "Related Opp: Error!", "Opportunity is Null", true);
		} else {
			TextView address = (TextView) findViewById(R.id.opp_address);
			if (address != null) {
				// "street\ncity, state. \npostal", each separator only after text that comes
				// before it.
				String addr = ApptDetailView.opp.fields.get("contact_address_c").value;
				if (!addr.trim().equalsIgnoreCase("")) {
					addr += "\n";
				}
				addr += ApptDetailView.opp.fields.get("contact_address_city_c").value;
				if (!addr.trim().equalsIgnoreCase("") && !addr.endsWith("\n") && !ApptDetailView.opp.fields.get("contact_address_state_c").value.trim().equalsIgnoreCase("")) {
					addr += ", ";
				}
				addr += ApptDetailView.opp.fields.get("contact_address_state_c").value;
				if (!addr.trim().equalsIgnoreCase("") && !addr.trim().endsWith(",") && !addr.endsWith("\n")) {
					addr += ". \n";
				}
				addr += ApptDetailView.opp.fields.get("contact_address_postalcode_c").value;
				address.setText(addr);
			}

			// Each phone row stays hidden unless its number is non-empty; a tap dials it.
			this.showPhone("phonemobile_c", R.id.phone_mobile_layout, R.id.phone_mobile);
			this.showPhone("phonehome_c", R.id.phone_home_layout, R.id.phone_home);
			this.showPhone("phonework_c", R.id.phone_work_layout, R.id.phone_work);

			TextView name = (TextView) findViewById(R.id.opp_name);
			if (name != null) {
				name.setText(ApptDetailView.opp.fields.get("name").value);
				name.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
			}

			TextView vin = (TextView) findViewById(R.id.opp_vin);
			TextView stock = (TextView) findViewById(R.id.opp_stock);
			TextView ext_int = (TextView) findViewById(R.id.opp_ext_int);
			if (vin != null) {
				vin.setText(ApptDetailView.opp.fields.get("vin_c").value);
			}
			if (stock != null) {
				stock.setText(ApptDetailView.opp.fields.get("stock_c").value);
			}
			if (ext_int != null) {
				ext_int.setText(ApptDetailView.opp.fields.get("exteriorcolor_c").value + " / " + ApptDetailView.opp.fields.get("interiorcolor_c").value);
			}

			TextView note = (TextView) findViewById(R.id.opp_note);
			RelativeLayout notesLayout = (RelativeLayout) findViewById(R.id.notes_layout);
			note.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "JOURNAL.TTF"));
			note.setTextSize(28.0f);
			note.setText(ApptDetailView.opp.fields.get("description").value);
			// The opportunity's note can be edited only when one is linked, i.e. it has an id.
			if (ApptDetailView.opp.fields.get("id").value != null && !ApptDetailView.opp.fields.get("id").value.equalsIgnoreCase("")) {
				ClickHelper.showNoteDialog(this, notesLayout, note, "MeetingsRelatedOpp");
				ClickHelper.showNoteDialog(this, note, note, "MeetingsRelatedOpp");
			} else {
				notesLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertHelper.showAlert(ApptDetailViewRelatedOpp.this, "No Related Opportunity", "First you must link any opportunity to this appointment.", false);
					}
				});
			}
		}
	}

	/**
	 * Shows the phone row of the given field when it has a number and dials the number read again
	 * at tap time.
	 */
	private void showPhone(final String field, int layoutId, int phoneId) {
		if (ApptDetailView.opp.fields.get(field).value.equalsIgnoreCase(""))
			return;
		RelativeLayout layout = (RelativeLayout) findViewById(layoutId);
		if (layout != null)
			layout.setVisibility(View.VISIBLE);
		TextView phone = (TextView) findViewById(phoneId);
		if (phone != null) {
			phone.setText(ApptDetailView.opp.fields.get(field).value);
			phone.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PhoneHelper.generateCall(ApptDetailViewRelatedOpp.this, ApptDetailView.opp.fields.get(field).value);
				}
			});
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
	public void onBackPressed() {
		getParent().onBackPressed();
	}
}
