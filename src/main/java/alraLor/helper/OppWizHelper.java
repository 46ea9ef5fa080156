/*
 * Holds the opportunity wizard's state in static fields shared by callers and turns it into saved
 * records. Callers set contact, inventory, undefined, invSearch and contactType. performSave
 * copies contact and vehicle fields into a new Opportunity, then saves the contact and then the
 * opportunity. reset and resetInventory put back the starting values.
 */
package alraLor.helper;

import android.content.Context;

import alraLor.bean.Contact;
import alraLor.bean.Inventory;
import alraLor.bean.Opportunity;
import alraLor.bean.UserPreferences;

public class OppWizHelper {

	public static Contact contact;
	public static Inventory inventory;
	
	/**
	 * While true, performSave ignores inventory and names the opportunity Undefined-Opportunity.
	 */
	public static boolean undefined = true;
	public static String invSearch = "";
	public static String contactType = "Walk-In";
	
	/**
	 * Returns false without saving when contact is null, or when undefined is false and inventory
	 * is null. Every contact and inventory key read below must exist in fields, since .value is
	 * read straight off the lookup.
	 */
	public static boolean performSave(Context con) throws Exception {
		
		Opportunity opp = new Opportunity(con);
		boolean saved = false;
		
		if(contact != null) {
			// Loaded here because assigned_user_id is taken from UserPreferences.userID.
			if(!UserPreferences.loaded) {
				UserPreferences.loadPrefernces(con);
			}
					
			opp.updateFieldValue("firstname_c", contact.fields.get("first_name").value);
			opp.updateFieldValue("lastname_c", contact.fields.get("last_name").value);
			opp.updateFieldValue("phonehome_c", contact.fields.get("phone_home").value);
			opp.updateFieldValue("phonemobile_c", contact.fields.get("phone_mobile").value);
			opp.updateFieldValue("phonework_c", contact.fields.get("phone_work").value);
			opp.updateFieldValue("email_c", contact.fields.get("email1").value);
			opp.updateFieldValue("contact_address_c", contact.fields.get("primary_address_street").value);
			opp.updateFieldValue("contact_address_city_c", contact.fields.get("primary_address_city").value);
			opp.updateFieldValue("contact_address_postalcode_c", contact.fields.get("primary_address_postalcode").value);
			opp.updateFieldValue("contact_address_state_c", contact.fields.get("primary_address_state").value);
			opp.updateFieldValue("contact_id4_c", contact.fields.get("id").value);
			opp.updateFieldValue("assigned_user_id", UserPreferences.userID);
			opp.updateFieldValue("sales_stage", 0);
			opp.updateFieldValue("salesstage_c", 0);			
			opp.updateFieldValue("contacttype_c", contactType.trim());
			
			if(undefined) {
				opp.updateFieldValue("name", "Undefined-Opportunity");
			} else {
				if(inventory == null) {
					return false;
				}
				
				// Joins year, make and model with single spaces, so year 2015, make A and model B
				// give "2015 A B".
				opp.updateFieldValue("name", inventory.fields.get("year_c").value + " " + inventory.fields.get("make_c").value + " " + inventory.fields.get("model_c").value);
				opp.updateFieldValue("yearmanufactured_c", inventory.fields.get("year_c").value);
				opp.updateFieldValue("make_c", inventory.fields.get("make_c").value);
				opp.updateFieldValue("model_c", inventory.fields.get("model_c").value);			
				opp.updateFieldValue("vin_c", inventory.fields.get("vin_c").value);
				opp.updateFieldValue("stock_c", inventory.fields.get("stock_number_c").value);
				opp.updateFieldValue("inv_inventory_id_c", inventory.fields.get("id").value);
				opp.updateFieldValue("interiorcolor_c", inventory.fields.get("interiorcolor_c").value);
				opp.updateFieldValue("exteriorcolor_c", inventory.fields.get("exteriorcolor_c").value);			
			}
			
			// The contact is saved first so the opportunity can point at the id that save returns;
			// a result of "-1" keeps the contact id set above.
			String contact_id = contact.save(false);
			if(!contact_id.equalsIgnoreCase("-1")) {
				opp.updateFieldValue("contact_id4_c", contact_id);
			}
			
			// True only when the opportunity save returns something other than "-1", whatever the
			// contact save returned.
			saved = !opp.save(false).equalsIgnoreCase("-1");
		}
		
		return saved;
	}
	
	public static void reset() {

		contact = null;
		contactType = "Walk-In";
		resetInventory();

	}

	/**
	 * Clears only the vehicle choice and search text, keeping contact and contactType.
	 */
	public static void resetInventory() {
		
		inventory = null;
		undefined = true;
		invSearch = "";


	}
	
	
}
