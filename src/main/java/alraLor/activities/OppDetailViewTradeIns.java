/*
 * Shows the trade-in vehicle held in the static OppDetailView.trd, after checking that
 * OppDetailView.opp is set. onCreate stores the value views in fields and calls displayData.
 * displayData copies the text fields as they are and formats the money and mileage fields. Each
 * number is parsed as a double; any exception while reading, parsing or formatting it shows a zero
 * value instead. That exception's class name and message are then logged through
 * AlertHelper.logError.
 */
package alraLor.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import alraLor.helper.AlertHelper;
import alraLor.helper.MemoryHelper;

public class OppDetailViewTradeIns extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opp_detail_trade_ins);
		
		// On a null opp onCreate returns before the view lookups, so every view field stays null
		// and displayData is not called.
		if (OppDetailView.opp == null) {
			AlertHelper.showAlert(this, "Trade Ins: Error!", "Opp is Null", true);
			return;
		}
		
		TextView trdInfoLabel = (TextView) findViewById(R.id.trade_in_info_label);
		trdInfoLabel.setTypeface(Typeface.createFromAsset(this.getAssets(),"georgia.ttf")); 
		
		name = (TextView) findViewById(R.id.opp_trade_in_name);
		model = (TextView) findViewById(R.id.opp_trade_in_model);
		vin = (TextView) findViewById(R.id.opp_trade_in_vin);
		interior = (TextView) findViewById(R.id.opp_trade_in_int);
		payOff = (TextView) findViewById(R.id.opp_trade_in_payoff);
		trim = (TextView) findViewById(R.id.opp_trade_in_trim);
		odoMeter = (TextView) findViewById(R.id.opp_trade_in_odometer);
		value = (TextView) findViewById(R.id.opp_trade_in_value);
		acv = (TextView) findViewById(R.id.opp_trade_in_acv);
		appraisedBy = (TextView) findViewById(R.id.opp_trade_in_appraised_by);
		
		displayData();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        MemoryHelper.cleanMemory(findViewById(R.id.rootView));
    }
	
	public void displayData() {
		
		if (name != null) {
			name.setText( OppDetailView.trd.fields.get("name").value);
		}

		if (model != null) {
			model.setText(OppDetailView.trd.fields.get("model_c").value);
		}
	
		if (vin != null) {
			vin.setText(OppDetailView.trd.fields.get("vin_c").value);
		}
		
		if (interior != null) {
			interior.setText(OppDetailView.trd.fields.get("interiorcolor_c").value);
		}
		
		if (payOff != null) {
			String val = "";
			try {
				// The default-locale format adds grouping and two decimals, so "12345.5" shows as
				// "$ 12,345.50" where commas group digits; a blank or non-numeric value falls
				// through to "$ 0.00".
				val = String.format("$ %,.2f", Double.parseDouble(OppDetailView.trd.fields.get("payoff_c").value));				
			} catch (Exception e) {
				val = "$ 0.00";
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}			

			payOff.setText(val);			
		}
	
		if (trim != null) {
			trim.setText(OppDetailView.trd.fields.get("trim_c").value);
		}
		
		if (odoMeter != null) {
			String val = "";
			// The cast to long drops any fraction without rounding, so "45210.9" shows as
			// "45,210"; a non-numeric value shows "0".
			try {
				// %d needs an integral value
				val = String.format("%,d", (long) Double.parseDouble(OppDetailView.trd.fields.get("mileage_c").value));				
			} catch (Exception e) {
				val = "0";
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}
			odoMeter.setText(val);
		}
		
		if (value != null) {
			String val = "";
			try {
				// value_c uses the same money format and "$ 0.00" fallback as payoff.
				val = String.format("$ %,.2f", Double.parseDouble(OppDetailView.trd.fields.get("value_c").value));				
			} catch (Exception e) {
				val = "$ 0.00";
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}			
			value.setText(val);
		}

		if (acv != null) {
			String val = "";
			try {
				// acv_c uses the same money format and "$ 0.00" fallback as payoff.
				val = String.format("$ %,.2f", Double.parseDouble(OppDetailView.trd.fields.get("acv_c").value));				
			} catch (Exception e) {
				val = "$ 0.00";
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}			
			acv.setText(val);
		}
		
		if (appraisedBy != null) {
			appraisedBy.setText(OppDetailView.trd.fields.get("appraised_by_c").value);
		}				
		
	}

	/**
	 * All are null when onCreate returns early, and any one is null if its id is absent from the
	 * layout; displayData checks each before use.
	 */
	private TextView name, model,vin, interior, payOff,trim,odoMeter,value,acv,appraisedBy;

}
