/*
 * Describes one record of the "Opportunities" module as a map of Field definitions, each built
 * from a name, a type, an optional two-row option table, a label key and a last string argument.
 * The constructor fills that map, and the other methods read and write it along with two instance
 * fields: relatedContact and the cached primaryImg. save copies the buyer's name, address, phone
 * and email fields into relatedContact and saves that contact before saving the opportunity
 * itself. updateEmptyContactFields copies the same values the other way, but only into fields that
 * are blank. The remaining methods load linked data using this record's id or contact_id4_c: the
 * co-buyer, trade-ins, a photo, the activity history and an email footer.
 */
package alraLor.bean;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import alraLor.helper.AlertHelper;
import alraLor.helper.ImageDownloader;

import java.io.File;

public class Opportunity extends SugarBean {
	
	/**
	 * Holds the downloaded contact photo once getPrimaryImage has loaded it. It stays null until
	 * then, and getPrimaryImage does nothing while it is non-null, so the image is fetched at most
	 * once per instance.
	 */
	public Bitmap primaryImg = null;
	/**
	 * The contact linked to this opportunity, set from outside this class. When it is non-null,
	 * save writes ten contact fields into it and getPrimaryImage reads its photo path.
	 * updateEmptyContactFields reads from it without a null check, so it must be set before that
	 * call.
	 */
	public Contact relatedContact  = null;
	
	/**
	 * Every field is registered here, so any field name that the later methods look up with
	 * fields.get must appear in this constructor, or that lookup returns null and the following
	 * .value throws.
	 */
	public Opportunity(Context context) {
		super(context);
		// The history queries in getHistory filter on parent_type='Opportunities' as a literal, so
		// a change to this module name has to be made there as well.
		moduleName =  "Opportunities";
		// Field arguments are positional: name, type, option table (null for free-form types),
		// label key, then a last string. That last string is empty for every field except
		// "deleted", which gets "0".
		fields.put("id", new Field("id", "id", null, "LBL_ID", ""));
		fields.put("name", new Field("name", "varchar", null, "LBL_OPPORTUNITY_NAME", ""));
		fields.put("date_entered", new Field("date_entered", "datetime", null, "LBL_DATE_ENTERED", ""));
		fields.put("date_modified", new Field("date_modified", "datetime", null, "LBL_DATE_MODIFIED", ""));
		fields.put("modified_user_id", new Field("modified_user_id", "id", null, "LBL_MODIFIED_ID", ""));
		fields.put("modified_by_name", new Field("modified_by_name", "relate", null, "LBL_MODIFIED_NAME", ""));
		fields.put("created_by", new Field("created_by", "id", null, "LBL_CREATED_ID", ""));
		fields.put("created_by_name", new Field("created_by_name", "relate", null, "LBL_CREATED", ""));
		fields.put("description", new Field("description", "text", null, "LBL_DESCRIPTION", ""));
		fields.put("deleted", new Field("deleted", "bool", null, "LBL_DELETED", "0"));
		fields.put("assigned_user_id", new Field("assigned_user_id", "id", null, "LBL_ASSIGNED_TO_ID", ""));
		fields.put("assigned_user_name", new Field("assigned_user_name", "relate", null, "LBL_ASSIGNED_TO_NAME", ""));
		// Option tables are String[2][n], with row 0 and row 1 paired by index. Each array is
		// sized exactly to its entries, so adding an option means changing n and writing both
		// rows. An extra index throws ArrayIndexOutOfBoundsException, and a slot that is never
		// written is left null.
		String[][] opportunity_type_dom = new String[2][6];
		opportunity_type_dom[0][0] = ("Vehicle Purchase");
		opportunity_type_dom[0][1] = ("Accessories");
		opportunity_type_dom[0][2] = ("Parts");
		opportunity_type_dom[0][3] = ("ESP");
		opportunity_type_dom[0][4] = ("Service");
		opportunity_type_dom[0][5] = ("Other");
		
		opportunity_type_dom[1][0] = ("Vehicle Purchase");
		opportunity_type_dom[1][1] = ("Accessories");
		opportunity_type_dom[1][2] = ("Parts");
		opportunity_type_dom[1][3] = ("ESP");
		opportunity_type_dom[1][4] = ("Service");
		opportunity_type_dom[1][5] = ("Other");
		
		// Both rows of this table are identical, so index 3 gives "ESP" in either row.
		fields.put("opportunity_type", new Field("opportunity_type", "enum", opportunity_type_dom, "LBL_TYPE", ""));
		fields.put("account_name", new Field("account_name", "relate", null, "LBL_ACCOUNT_NAME", ""));
		fields.put("campaign_id", new Field("campaign_id", "id", null, "LBL_CAMPAIGN_ID", ""));
		fields.put("campaign_name", new Field("campaign_name", "relate", null, "LBL_CAMPAIGN", ""));
		// Index 0 in both rows is the empty string, which gives the list a blank choice ahead of
		// the 18 named sources. This 19-entry size matches indices 0 through 18.
		String[][] lead_source_dom = new String[2][19];
		lead_source_dom[0][0] = ("");
		lead_source_dom[0][1] = ("Billboard");
		lead_source_dom[0][2] = ("Campaign");
		lead_source_dom[0][3] = ("Direct Mail");
		lead_source_dom[0][4] = ("Events");
		lead_source_dom[0][5] = ("Existing Customer");
		lead_source_dom[0][6] = ("Internet");
		lead_source_dom[0][7] = ("Location/Driving By");
		lead_source_dom[0][8] = ("Newspaper");
		lead_source_dom[0][9] = ("Other");
		lead_source_dom[0][10] = ("Parts Department");
		lead_source_dom[0][11] = ("Radio");
		lead_source_dom[0][12] = ("Referral");
		lead_source_dom[0][13] = ("Service Department");
		lead_source_dom[0][14] = ("Sign");
		lead_source_dom[0][15] = ("Specific Vehicle Search");
		lead_source_dom[0][16] = ("Television");
		lead_source_dom[0][17] = ("Word of mouth");
		lead_source_dom[0][18] = ("Yellow Pages");
		
		lead_source_dom[1][0] = ("");
		lead_source_dom[1][1] = ("Billboard");
		lead_source_dom[1][2] = ("Campaign");
		lead_source_dom[1][3] = ("Direct Mail");
		lead_source_dom[1][4] = ("Events");
		lead_source_dom[1][5] = ("Existing Customer");
		lead_source_dom[1][6] = ("Internet");
		lead_source_dom[1][7] = ("Location/Driving By");
		lead_source_dom[1][8] = ("Newspaper");
		lead_source_dom[1][9] = ("Other");
		lead_source_dom[1][10] = ("Parts Department");
		lead_source_dom[1][11] = ("Radio");
		lead_source_dom[1][12] = ("Referral");
		lead_source_dom[1][13] = ("Service Department");
		lead_source_dom[1][14] = ("Sign");
		lead_source_dom[1][15] = ("Specific Vehicle Search");
		lead_source_dom[1][16] = ("Television");
		lead_source_dom[1][17] = ("Word of mouth");
		lead_source_dom[1][18] = ("Yellow Pages");
		
		fields.put("lead_source", new Field("lead_source", "enum", lead_source_dom, "LBL_LEAD_SOURCE", ""));
		// The money fields use the "currency" type and currency_id/currency_name/currency_symbol
		// are separate relate/id fields, so this type map does not tie an amount to a currency.
		fields.put("amount", new Field("amount", "currency", null, "LBL_AMOUNT", ""));
		fields.put("amount_usdollar", new Field("amount_usdollar", "currency", null, "LBL_AMOUNT_USDOLLAR", ""));
		fields.put("currency_id", new Field("currency_id", "id", null, "LBL_CURRENCY_ID", ""));
		fields.put("currency_name", new Field("currency_name", "relate", null, "LBL_CURRENCY_NAME", ""));
		fields.put("currency_symbol", new Field("currency_symbol", "relate", null, "LBL_CURRENCY_SYMBOL", ""));
		fields.put("date_closed", new Field("date_closed", "date", null, "LBL_DATE_CLOSED", ""));
		fields.put("next_step", new Field("next_step", "varchar", null, "LBL_NEXT_STEP", ""));
		// Twenty-eight paired stages. Here the two rows differ at several indices: index 2 pairs
		// "MeetAndGreet" with "Meet & Greet", index 22 pairs "Closed Won" with "Sold Delivered",
		// and index 24 pairs "Closed Lost" with "Lost". Any reordering must move both rows
		// together.
		String[][] sales_stage_dom = new String[2][28];
		sales_stage_dom[0][0] = ("Prospecting");
		sales_stage_dom[0][1] = ("Appointment Set");
		sales_stage_dom[0][2] = ("MeetAndGreet");
		sales_stage_dom[0][3] = ("Qualification");
		sales_stage_dom[0][4] = ("Needs Analysis");
		sales_stage_dom[0][5] = ("Locating Vehicle");
		sales_stage_dom[0][6] = ("Demo");
		sales_stage_dom[0][7] = ("Trade Evaluation");
		sales_stage_dom[0][8] = ("Price Quoted");
		sales_stage_dom[0][9] = ("Negotiation");
		sales_stage_dom[0][10] = ("Manager T/O");
		sales_stage_dom[0][11] = ("Write Up");
		sales_stage_dom[0][12] = ("Credit App Submitted");
		sales_stage_dom[0][13] = ("Pending Finance");
		sales_stage_dom[0][14] = ("Loan Approval");
		sales_stage_dom[0][15] = ("Deposit");
		sales_stage_dom[0][16] = ("Service Pending");
		sales_stage_dom[0][17] = ("Delayed Decision");
		sales_stage_dom[0][18] = ("Customer Unresponsive");
		sales_stage_dom[0][19] = ("Sold-Vehicle Ordered");
		sales_stage_dom[0][20] = ("Sold-Pending Finance");
		sales_stage_dom[0][21] = ("Sold/Pending Delivery");
		sales_stage_dom[0][22] = ("Closed Won");
		sales_stage_dom[0][23] = ("Service Complete");
		sales_stage_dom[0][24] = ("Closed Lost");
		sales_stage_dom[0][25] = ("Sold-Inactive");
		sales_stage_dom[0][26] = ("Duplicate");
		sales_stage_dom[0][27] = ("Bad Lead");
		
		sales_stage_dom[1][0] = ("Prospecting");
		sales_stage_dom[1][1] = ("Appointment Set");
		sales_stage_dom[1][2] = ("Meet & Greet");
		sales_stage_dom[1][3] = ("Qualification");
		sales_stage_dom[1][4] = ("Needs Analysis");
		sales_stage_dom[1][5] = ("Locating Vehicle");
		sales_stage_dom[1][6] = ("Demo");
		sales_stage_dom[1][7] = ("Trade Evaluation");
		sales_stage_dom[1][8] = ("Price Quoted");
		sales_stage_dom[1][9] = ("Negotiation");
		sales_stage_dom[1][10] = ("Manager T/O");
		sales_stage_dom[1][11] = ("Write Up");
		sales_stage_dom[1][12] = ("Credit App Submitted");
		sales_stage_dom[1][13] = ("Pending Finance");
		sales_stage_dom[1][14] = ("Loan Approval");
		sales_stage_dom[1][15] = ("Deposit");;
		sales_stage_dom[1][16] = ("Service Pending");
		sales_stage_dom[1][17] = ("Delayed Decision");
		sales_stage_dom[1][18] = ("Customer Unresponsive");
		sales_stage_dom[1][19] = ("Sold Vehicle Ordered");
		sales_stage_dom[1][20] = ("Sold Pending Finance");
		sales_stage_dom[1][21] = ("Sold Pending Delivery");;
		sales_stage_dom[1][22] = ("Sold Delivered");;
		sales_stage_dom[1][23] = ("Service Complete");
		sales_stage_dom[1][24] = ("Lost");
		sales_stage_dom[1][25] = ("Sold Inactive");;
		sales_stage_dom[1][26] = ("Duplicate");
		sales_stage_dom[1][27] = ("Bad Lead");
		
		// sales_stage and salesstage_dom_c further down have the same 28 pairs, built as separate
		// arrays, so an edit to one list does not reach the other.
		fields.put("sales_stage", new Field("sales_stage", "enum", sales_stage_dom, "LBL_SALES_STAGE", ""));
		fields.put("probability", new Field("probability", "int", null, "LBL_PROBABILITY", ""));
		// These two fields pass an empty label key, unlike the LBL_ keys used almost everywhere
		// else.
		fields.put("account_manger", new Field("account_manger", "id", null, "", ""));
		fields.put("birthdate", new Field("birthdate", "date", null, "", ""));
		fields.put("amount_c", new Field("amount_c", "currency", null, "LBL_AMOUNT_C", ""));
		fields.put("bodystyle_c", new Field("bodystyle_c", "varchar", null, "LBL_BODYSTYLE", ""));
		fields.put("campaign_c", new Field("campaign_c", "relate", null, "LBL_CAMPAIGN", ""));
		fields.put("campaign_id_c", new Field("campaign_id_c", "id", null, "LBL_LIST_RELATED_TO", ""));
		fields.put("comments_c", new Field("comments_c", "varchar", null, "LBL_COMMENTS", ""));
		
		// Index 0 is blank in both rows, followed by four stock conditions, which makes 5 slots.
		String[][] conditionstocktype_dom_c = new String[2][5];
		conditionstocktype_dom_c[0][0] = ("");
		conditionstocktype_dom_c[0][1] = ("New");
		conditionstocktype_dom_c[0][2] = ("Used");
		conditionstocktype_dom_c[0][3] = ("PEP");
		conditionstocktype_dom_c[0][4] = ("Demo");
		
		conditionstocktype_dom_c[1][0] = ("");
		conditionstocktype_dom_c[1][1] = ("New");
		conditionstocktype_dom_c[1][2] = ("Used");
		conditionstocktype_dom_c[1][3] = ("PEP");
		conditionstocktype_dom_c[1][4] = ("Demo");
		
		fields.put("conditionstocktype_c", new Field("conditionstocktype_c", "enum", conditionstocktype_dom_c, "LBL_CONDITIONSTOCKTYPE", ""));
		// Five contact id slots are declared. Of these, getCoBuyer and getPrimaryImage read only
		// contact_id4_c.
		fields.put("contact_id_c", new Field("contact_id_c", "id", null, "LBL_LIST_RELATED_TO", ""));
		fields.put("contact_id1_c", new Field("contact_id1_c", "id", null, "LBL_LIST_RELATED_TO", ""));
		fields.put("contact_id2_c", new Field("contact_id2_c", "id", null, "LBL_LIST_RELATED_TO", ""));
		fields.put("contact_id3_c", new Field("contact_id3_c", "id", null, "LBL_LIST_RELATED_TO", ""));
		fields.put("contact_id4_c", new Field("contact_id4_c", "id", null, "LBL_LIST_RELATED_TO", ""));
		// This table has no blank entry, so index 0 ("Walk-In") is the first choice rather than an
		// empty one.
		fields.put("contactname_c", new Field("contactname_c", "relate", null, "LBL_CONTACTNAME", ""));
		String[][] contact_dom_c = new String[2][8];
		contact_dom_c[0][0] =  ("Walk-In");
		contact_dom_c[0][1] =  ("Phone Up");
		contact_dom_c[0][2] =  ("Internet");
		contact_dom_c[0][3] =  ("Social Media");
		contact_dom_c[0][4] =  ("Service/Parts");
		contact_dom_c[0][5] =  ("Initiated");
		contact_dom_c[0][6] =  ("Imported from DMS");
		contact_dom_c[0][7] =  ("Marketing List");
		
		contact_dom_c[1][0] =  ("Walk-In");
		contact_dom_c[1][1] =  ("Phone Up");
		contact_dom_c[1][2] =  ("Internet");
		contact_dom_c[1][3] =  ("Social Media");
		contact_dom_c[1][4] =  ("Service/Parts");
		contact_dom_c[1][5] =  ("Initiated");
		contact_dom_c[1][6] =  ("Imported from DMS");
		contact_dom_c[1][7] =  ("Marketing List");
		
		fields.put("contacttype_c", new Field("contacttype_c", "enum", contact_dom_c, "LBL_CONTACTTYPE", ""));
		fields.put("currency_c", new Field("currency_c", "varchar", null, "LBL_CURRENCY", ""));
		fields.put("date_entered_c", new Field("date_entered_c", "date", null, "LBL_DATE_ENTERED", ""));
		fields.put("delta_c", new Field("delta_c", "int", null, "LBL_DELTA", ""));
		fields.put("doors_c", new Field("doors_c", "varchar", null, "LBL_DOORS", ""));
		fields.put("email_c", new Field("email_c", "varchar", null, "LBL_EMAIL", ""));
		fields.put("exteriorcolor_c", new Field("exteriorcolor_c", "varchar", null, "LBL_EXTERIORCOLOR", ""));
		fields.put("financebalance_c", new Field("financebalance_c", "currency", null, "LBL_FINANCEBALANCE", ""));
		fields.put("financebalancecurrency_c", new Field("financebalancecurrency_c", "varchar", null, "LBL_FINANCEBALANCECURRENCY", ""));
		fields.put("financemethod_c", new Field("financemethod_c", "int", null, "LBL_FINANCEMETHOD", ""));
		fields.put("financetype_c", new Field("financetype_c", "int", null, "LBL_FINANCETYPE", ""));
		// firstname_c and lastname_c are two of the ten fields that save pushes into
		// relatedContact and that updateEmptyContactFields fills back from it.
		fields.put("firstname_c", new Field("firstname_c", "varchar", null, "LBL_FIRSTNAME", ""));
		fields.put("imagetag_c", new Field("imagetag_c", "varchar", null, "LBL_IMAGETAG", ""));
		fields.put("imagetagalttext_c", new Field("imagetagalttext_c", "varchar", null, "LBL_IMAGETAGALTTEXT", ""));
		fields.put("imagetagheight_c", new Field("imagetagheight_c", "int", null, "LBL_IMAGETAGHEIGHT", ""));
		fields.put("imagetagwidth_c", new Field("imagetagwidth_c", "int", null, "LBL_IMAGETAGWIDTH", ""));
		fields.put("importid_c", new Field("importid_c", "int", null, "LBL_IMPORTID", ""));
		fields.put("interest_c", new Field("interest_c", "int", null, "LBL_INTEREST", ""));
		fields.put("interiorcolor_c", new Field("interiorcolor_c", "varchar", null, "LBL_INTERIORCOLOR", ""));
		fields.put("inv_inventory_id_c", new Field("inv_inventory_id_c", "id", null, "LBL_LIST_RELATED_TO", ""));
		fields.put("lastname_c", new Field("lastname_c", "varchar", null, "LBL_LASTNAME", ""));
		fields.put("make_c", new Field("make_c", "varchar", null, "LBL_MAKE", ""));
		fields.put("manufacturercode_c", new Field("manufacturercode_c", "varchar", null, "LBL_MANUFACTURERCODE", ""));
		fields.put("mileage_c", new Field("mileage_c", "int", null, "LBL_MILEAGE", ""));
		fields.put("mileagereadingdate_c", new Field("mileagereadingdate_c", "date", null, "LBL_MILEAGEREADINGDATE", ""));
		fields.put("model_c", new Field("model_c", "varchar", null, "LBL_MODEL", ""));
		fields.put("mpd_c", new Field("mpd_c", "float", null, "LBL_MPD", ""));
		fields.put("name_c", new Field("name_c", "varchar", null, "LBL_NAME", ""));
		fields.put("odometer_c", new Field("odometer_c", "int", null, "LBL_ODOMETER", ""));
		fields.put("odometerstatus_c", new Field("odometerstatus_c", "int", null, "LBL_ODOMETERSTATUS", ""));
		fields.put("odometerunits_c", new Field("odometerunits_c", "int", null, "LBL_ODOMETERUNITS", ""));
		
		// This table is a third copy of the same six type pairs as opportunity_type_dom, stored in
		// a separate array.
		String[][] opportunity_type_man_dom_c = new String[2][6];
		opportunity_type_man_dom_c[0][0] = ("Vehicle Purchase");
		opportunity_type_man_dom_c[0][1] = ("Accessories");
		opportunity_type_man_dom_c[0][2] = ("Parts");
		opportunity_type_man_dom_c[0][3] = ("ESP");
		opportunity_type_man_dom_c[0][4] = ("Service");
		opportunity_type_man_dom_c[0][5] = ("Other");
		
		opportunity_type_man_dom_c[1][0] = ("Vehicle Purchase");
		opportunity_type_man_dom_c[1][1] = ("Accessories");
		opportunity_type_man_dom_c[1][2] = ("Parts");
		opportunity_type_man_dom_c[1][3] = ("ESP");
		opportunity_type_man_dom_c[1][4] = ("Service");
		opportunity_type_man_dom_c[1][5] = ("Other");
		
		// The label here is the plain word "Type" rather than an LBL_ key.
		fields.put("opportunity_type_c", new Field("opportunity_type_c", "enum", opportunity_type_man_dom_c, "Type", ""));
		
		// Yet another six-entry copy of the same type pairs, used for opportunity_type2_c.
		String[][] opportunity_type2_dom_c = new String[2][6];
		opportunity_type2_dom_c[0][0] = ("Vehicle Purchase");
		opportunity_type2_dom_c[0][1] = ("Accessories");
		opportunity_type2_dom_c[0][2] = ("Parts");
		opportunity_type2_dom_c[0][3] = ("ESP");
		opportunity_type2_dom_c[0][4] = ("Service");
		opportunity_type2_dom_c[0][5] = ("Other");

		opportunity_type2_dom_c[1][0] = ("Vehicle Purchase");
		opportunity_type2_dom_c[1][1] = ("Accessories");
		opportunity_type2_dom_c[1][2] = ("Parts");
		opportunity_type2_dom_c[1][3] = ("ESP");
		opportunity_type2_dom_c[1][4] = ("Service");
		opportunity_type2_dom_c[1][5] = ("Other");
		
		fields.put("opportunity_type2_c", new Field("opportunity_type2_c", "enum", opportunity_type2_dom_c, "LBL_OPPORTUNITY_TYPE2", ""));
		fields.put("optionname_c", new Field("optionname_c", "varchar", null, "LBL_OPTIONNAME", ""));
		// The three phone fields map to phone_home, phone_mobile and phone_work on the contact, in
		// both save and updateEmptyContactFields.
		fields.put("phonehome_c", new Field("phonehome_c", "phone", null, "LBL_PHONEHOME", ""));
		fields.put("phonemobile_c", new Field("phonemobile_c", "phone", null, "LBL_PHONEMOBILE", ""));
		fields.put("phonework_c", new Field("phonework_c", "phone", null, "LBL_PHONEWORK", ""));
		fields.put("preference_c", new Field("preference_c", "int", null, "LBL_PREFERENCE", ""));
		fields.put("price_c", new Field("price_c", "currency", null, "LBL_PRICE", ""));
		fields.put("pricecomments_c", new Field("pricecomments_c", "varchar", null, "LBL_PRICECOMMENTS", ""));
		fields.put("pricetype_c", new Field("pricetype_c", "int", null, "LBL_PRICETYPE", ""));
		fields.put("proofdate_c", new Field("proofdate_c", "date", null, "LBL_PROOFDATE", ""));
		fields.put("proofedby_c", new Field("proofedby_c", "int", null, "LBL_PROOFEDBY", ""));
		fields.put("prospectid_c", new Field("prospectid_c", "int", null, "LBL_PROSPECTID", ""));
		fields.put("purchase_date_c", new Field("purchase_date_c", "datetime", null, "LBL_PURCHASE_DATE", ""));
		fields.put("rawmake_c", new Field("rawmake_c", "varchar", null, "LBL_RAWMAKE", ""));
		fields.put("rawmodel_c", new Field("rawmodel_c", "varchar", null, "LBL_RAWMODEL", ""));
		// Sixteen reasons with a blank index 0. The rows differ only at index 14, where row 0 has
		// "(Different Make)" and row 1 has "(Diff. Make)". Entries are compared as exact strings,
		// so the spacing inside each entry matters.
		String[][] reasonlost_dom_c = new String[2][16];
		reasonlost_dom_c[0][0] = ("");
		reasonlost_dom_c[0][1] = ("Bankruptcy");
		reasonlost_dom_c[0][2] = ("Credit");
		reasonlost_dom_c[0][3] = ("Customer Unresponsive");
		reasonlost_dom_c[0][4] = ("Decided Against");
		reasonlost_dom_c[0][5] = ("Needs Cash Down");
		reasonlost_dom_c[0][6] = ("Needs Co-Signer");
		reasonlost_dom_c[0][7] = ("Negative Equity");
		reasonlost_dom_c[0][8] = ("Other");
		reasonlost_dom_c[0][9] = ("Payment Issues");
		reasonlost_dom_c[0][10] = ("Purchased Elsewhere");
		reasonlost_dom_c[0][11] = ("Trade Value");
		reasonlost_dom_c[0][12] = ("Vehicle Not in Stock");
		reasonlost_dom_c[0][13] = ("Purchased Elsewhere (Same Make) ");
		reasonlost_dom_c[0][14] = ("Purchased Elsewhere (Different Make)");
		reasonlost_dom_c[0][15] = ("Price");
		
		reasonlost_dom_c[1][0] = ("");
		reasonlost_dom_c[1][1] = ("Bankruptcy");
		reasonlost_dom_c[1][2] = ("Credit");
		reasonlost_dom_c[1][3] = ("Customer Unresponsive");
		reasonlost_dom_c[1][4] = ("Decided Against");
		reasonlost_dom_c[1][5] = ("Needs Cash Down");
		reasonlost_dom_c[1][6] = ("Needs Co-Signer");
		reasonlost_dom_c[1][7] = ("Negative Equity");
		reasonlost_dom_c[1][8] = ("Other");
		reasonlost_dom_c[1][9] = ("Payment Issues");
		reasonlost_dom_c[1][10] = ("Purchased Elsewhere");
		reasonlost_dom_c[1][11] = ("Trade Value");
		reasonlost_dom_c[1][12] = ("Vehicle Not in Stock");
		reasonlost_dom_c[1][13] = ("Purchased Elsewhere (Same Make) ");
		reasonlost_dom_c[1][14] = ("Purchased Elsewhere (Diff. Make)");
		reasonlost_dom_c[1][15] = ("Price");
		
		fields.put("reasonlost_c", new Field("reasonlost_c", "enum", reasonlost_dom_c, "LBL_REASONLOST", ""));
		fields.put("relativeto_c", new Field("relativeto_c", "int", null, "LBL_RELATIVETO", ""));
		// This is the same 28-pair stage list as sales_stage_dom, built again for
		// salesstage_dom_c. Its rows differ at the same indices (2, 19 to 22, 24 and 25).
		String[][] salesstage_dom_c = new String[2][28];
		salesstage_dom_c[0][0] = ("Prospecting");
		salesstage_dom_c[0][1] = ("Appointment Set");
		salesstage_dom_c[0][2] = ("MeetAndGreet");
		salesstage_dom_c[0][3] = ("Qualification");
		salesstage_dom_c[0][4] = ("Needs Analysis");
		salesstage_dom_c[0][5] = ("Locating Vehicle");
		salesstage_dom_c[0][6] = ("Demo");
		salesstage_dom_c[0][7] = ("Trade Evaluation");
		salesstage_dom_c[0][8] = ("Price Quoted");
		salesstage_dom_c[0][9] = ("Negotiation");
		salesstage_dom_c[0][10] = ("Manager T/O");
		salesstage_dom_c[0][11] = ("Write Up");
		salesstage_dom_c[0][12] = ("Credit App Submitted");
		salesstage_dom_c[0][13] = ("Pending Finance");
		salesstage_dom_c[0][14] = ("Loan Approval");
		salesstage_dom_c[0][15] = ("Deposit");
		salesstage_dom_c[0][16] = ("Service Pending");
		salesstage_dom_c[0][17] = ("Delayed Decision");
		salesstage_dom_c[0][18] = ("Customer Unresponsive");
		salesstage_dom_c[0][19] = ("Sold-Vehicle Ordered");
		salesstage_dom_c[0][20] = ("Sold-Pending Finance");
		salesstage_dom_c[0][21] = ("Sold/Pending Delivery");
		salesstage_dom_c[0][22] = ("Closed Won");
		salesstage_dom_c[0][23] = ("Service Complete");
		salesstage_dom_c[0][24] = ("Closed Lost");
		salesstage_dom_c[0][25] = ("Sold-Inactive");
		salesstage_dom_c[0][26] = ("Duplicate");
		salesstage_dom_c[0][27] = ("Bad Lead");
		
		salesstage_dom_c[1][0] = ("Prospecting");
		salesstage_dom_c[1][1] = ("Appointment Set");
		salesstage_dom_c[1][2] = ("Meet & Greet");
		salesstage_dom_c[1][3] = ("Qualification");
		salesstage_dom_c[1][4] = ("Needs Analysis");
		salesstage_dom_c[1][5] = ("Locating Vehicle");
		salesstage_dom_c[1][6] = ("Demo");
		salesstage_dom_c[1][7] = ("Trade Evaluation");
		salesstage_dom_c[1][8] = ("Price Quoted");
		salesstage_dom_c[1][9] = ("Negotiation");
		salesstage_dom_c[1][10] = ("Manager T/O");
		salesstage_dom_c[1][11] = ("Write Up");
		salesstage_dom_c[1][12] = ("Credit App Submitted");
		salesstage_dom_c[1][13] = ("Pending Finance");
		salesstage_dom_c[1][14] = ("Loan Approval");
		salesstage_dom_c[1][15] = ("Deposit");;
		salesstage_dom_c[1][16] = ("Service Pending");
		salesstage_dom_c[1][17] = ("Delayed Decision");
		salesstage_dom_c[1][18] = ("Customer Unresponsive");
		salesstage_dom_c[1][19] = ("Sold Vehicle Ordered");
		salesstage_dom_c[1][20] = ("Sold Pending Finance");
		salesstage_dom_c[1][21] = ("Sold Pending Delivery");;
		salesstage_dom_c[1][22] = ("Sold Delivered");;
		salesstage_dom_c[1][23] = ("Service Complete");
		salesstage_dom_c[1][24] = ("Lost");
		salesstage_dom_c[1][25] = ("Sold Inactive");;
		salesstage_dom_c[1][26] = ("Duplicate");
		salesstage_dom_c[1][27] = ("Bad Lead");
		
		fields.put("salesstage_c", new Field("salesstage_c", "enum", salesstage_dom_c, "LBL_SALESSTAGE", ""));
		fields.put("source_c", new Field("source_c", "varchar", null, "LBL_SOURCE", ""));
		fields.put("status_c", new Field("status_c", "int", null, "LBL_STATUS", ""));
		fields.put("stock_c", new Field("stock_c", "varchar", null, "LBL_STOCK", ""));
		fields.put("test_c", new Field("test_c", "relate", null, "LBL_TEST", ""));
		fields.put("transmission_c", new Field("transmission_c", "varchar", null, "LBL_TRANSMISSION", ""));
		fields.put("trim_c", new Field("trim_c", "varchar", null, "LBL_TRIM", ""));
		fields.put("updateid_c", new Field("updateid_c", "int", null, "LBL_UPDATEID", ""));
		fields.put("vehicletype_c", new Field("vehicletype_c", "int", null, "LBL_VEHICLETYPE", ""));
		// vin_c, make_c, model_c, trim_c and yearmanufactured_c are all stored as varchar, so a
		// year arrives as text rather than an int.
		fields.put("vin_c", new Field("vin_c", "varchar", null, "LBL_VIN", ""));
		fields.put("weighting_c", new Field("weighting_c", "int", null, "LBL_WEIGHTING", ""));
		fields.put("yearmanufactured_c", new Field("yearmanufactured_c", "varchar", null, "LBL_YEARMANUFACTURED", ""));
		fields.put("msrp_c", new Field("msrp_c", "currency", null, "LBL_MSRP", ""));
		fields.put("invoice_price_c", new Field("invoice_price_c", "currency", null, "LBL_INVOICE_PRICE", ""));
		fields.put("internet_price_c", new Field("internet_price_c", "currency", null, "LBL_INTERNET_PRICE", ""));
		fields.put("backend_gross_c", new Field("backend_gross_c", "currency", null, "LBL_BACKEND_GROSS", ""));
		fields.put("frontend_gross_c", new Field("frontend_gross_c", "currency", null, "LBL_FRONTEND_GROSS", ""));
		fields.put("financeterm_c", new Field("financeterm_c", "int", null, "LBL_FINANCETERM", ""));
		fields.put("loanmaturitydate_c", new Field("loanmaturitydate_c", "date", null, "LBL_LOANMATURITYDATE", ""));
		fields.put("name_popup_text_c", new Field("name_popup_text_c", "text", null, "LBL_NAME_POPUP_TEXT", ""));
		fields.put("last_activity_text_c", new Field("last_activity_text_c", "text", null, "LBL_LAST_ACTIVITY_TEXT", ""));
		fields.put("maturity_date_c", new Field("maturity_date_c", "date", null, "LBL_MATURITY_DATE", ""));
		fields.put("response_time_c", new Field("response_time_c", "varchar", null, "LBL_RESPONSE_TIME", ""));
		fields.put("la_c", new Field("la_c", "varchar", null, "LBL_LA", ""));
		fields.put("time_followup_c", new Field("time_followup_c", "varchar", null, "LBL_TIME_FOLLOWUP", ""));
		fields.put("finance_source_c", new Field("finance_source_c", "varchar", null, "LBL_FINANCE_SOURCE", ""));
		fields.put("payment_c", new Field("payment_c", "varchar", null, "LBL_PAYMENT", ""));
		fields.put("rate_c", new Field("rate_c", "varchar", null, "LBL_RATE", ""));
		fields.put("residual_c", new Field("residual_c", "varchar", null, "LBL_RESIDUAL", ""));
		// Four loan types, with a blank first choice at index 0 in both rows.
		String[][] loantype_dom_c = new String[2][4];
		loantype_dom_c[0][0] =  ("");
		loantype_dom_c[0][1] =  ("Retail");
		loantype_dom_c[0][2] =  ("Lease");
		loantype_dom_c[0][3] =  ("Balloon");
		
		loantype_dom_c[1][0] =  ("");
		loantype_dom_c[1][1] =  ("Retail");
		loantype_dom_c[1][2] =  ("Lease");
		loantype_dom_c[1][3] =  ("Balloon");
		
		fields.put("loantype_c", new Field("loantype_c", "enum", loantype_dom_c, "LBL_LOANTYPE", ""));
		// The four contact_address fields correspond to primary_address_postalcode, state, city
		// and street on the contact, both when save writes them out and when
		// updateEmptyContactFields reads them back.
		fields.put("contact_address_postalcode_c", new Field("contact_address_postalcode_c", "varchar", null, "LBL_CONTACT_ADDRESS_POSTALCODE", ""));
		fields.put("contact_address_state_c", new Field("contact_address_state_c", "varchar", null, "LBL_CONTACT_ADDRESS_STATE", ""));
		fields.put("contact_address_city_c", new Field("contact_address_city_c", "varchar", null, "LBL_CONTACT_ADDRESS_CITY", ""));
		fields.put("contact_address_c", new Field("contact_address_c", "varchar", null, "LBL_CONTACT_ADDRESS", ""));
		// The next six fields pass readable text in place of an LBL_ key as their label argument.
		fields.put("internet_lead_viewed_c", new Field("internet_lead_viewed_c", "varchar", null, "Internet Lead Viewed", ""));
		fields.put("case_outcome_c", new Field("case_outcome_c", "varchar", null, "Cased Outcome", ""));
		fields.put("lead_category_c", new Field("lead_category_c", "varchar", null, "Lead Category", ""));
		fields.put("lead_sub_type_c", new Field("lead_sub_type_c", "varchar", null, "Lead SubType", ""));
		fields.put("lead_classification_c", new Field("lead_classification_c", "varchar", null, "Lead Classification", ""));
		fields.put("lead_type_c", new Field("lead_type_c", "varchar", null, "Lead Type", ""));
		// From here the label is "LBL_" followed by the field name exactly as written, keeping its
		// lowercase.
		fields.put("service_preferred_date_time_c", new Field("service_preferred_date_time_c", "varchar", null, "LBL_service_preferred_date_time_c", ""));
		fields.put("preferred_appt_date_time_c", new Field("preferred_appt_date_time_c", "varchar", null, "LBL_preferred_appt_date_time_c", ""));
		fields.put("requested_service_c", new Field("requested_service_c", "varchar", null, "LBL_requested_service_c", ""));
		fields.put("oil_life_prediction_c", new Field("oil_life_prediction_c", "varchar", null, "LBL_oil_life_prediction_c", ""));
		fields.put("next_est_oil_change_date_time_c", new Field("next_est_oil_change_date_time_c", "varchar", null, "LBL_next_est_oil_change_date_time_c", ""));
		fields.put("oil_life_reading_percentage_c", new Field("oil_life_reading_percentage_c", "varchar", null, "LBL_oil_life_reading_percentage_c", ""));
		fields.put("recall_campaign_number_c", new Field("recall_campaign_number_c", "varchar", null, "LBL_recall_campaign_number_c", ""));
		fields.put("recall_number_description_c", new Field("recall_number_description_c", "varchar", null, "LBL_recall_number_description_c", ""));
		fields.put("tire_pressure_reading_right_front_c", new Field("tire_pressure_reading_right_front_c", "varchar", null, "LBL_tire_pressure_reading_right_front_c", ""));
		fields.put("tire_pressure_reading_left_front_c", new Field("tire_pressure_reading_left_front_c", "varchar", null, "LBL_tire_pressure_reading_left_front_c", ""));
		fields.put("tire_pressure_reading_right_rear_c", new Field("tire_pressure_reading_right_rear_c", "varchar", null, "LBL_tire_pressure_reading_right_rear_c", ""));
		fields.put("tire_pressure_reading_left_rear_c", new Field("tire_pressure_reading_left_rear_c", "varchar", null, "LBL_tire_pressure_reading_left_rear_c", ""));
		fields.put("part_number_c", new Field("part_number_c", "varchar", null, "LBL_part_number_c", ""));
		fields.put("part_description_c", new Field("part_description_c", "varchar", null, "LBL_part_description_c", ""));
		fields.put("parts_customer_account_number_c", new Field("parts_customer_account_number_c", "varchar", null, "LBL_parts_customer_account_number_c", ""));
		fields.put("parts_stock_number_c", new Field("parts_stock_number_c", "varchar", null, "LBL_parts_stock_number_c", ""));
		fields.put("message_type_code_c", new Field("message_type_code_c", "varchar", null, "LBL_message_type_code_c", ""));
		fields.put("contract_start_date_c", new Field("contract_start_date_c", "varchar", null, "LBL_contract_start_date_c", ""));
		fields.put("contract_end_date_c", new Field("contract_end_date_c", "varchar", null, "LBL_contract_end_date_c", ""));
		fields.put("contract_term_c", new Field("contract_term_c", "varchar", null, "LBL_contract_term_c", ""));
		fields.put("optin_optout_c", new Field("optin_optout_c", "varchar", null, "LBL_optin_optout_c", ""));
		fields.put("privacy_disclaimers_c", new Field("privacy_disclaimers_c", "varchar", null, "LBL_privacy_disclaimers_c", ""));
		fields.put("vehicle_code_c", new Field("vehicle_code_c", "varchar", null, "LBL_vehicle_code_c", ""));
		fields.put("mfr_lead_score_c", new Field("mfr_lead_score_c", "varchar", null, "LBL_mfr_lead_score_c", ""));
		fields.put("source_code_c", new Field("source_code_c", "varchar", null, "LBL_source_code_c", ""));
		fields.put("source_code_description_c", new Field("source_code_description_c", "varchar", null, "LBL_source_code_description_c", ""));
		fields.put("payment_amount_c", new Field("payment_amount_c", "varchar", null, "LBL_payment_amount_c", ""));
		fields.put("warranty_notes_c", new Field("warranty_notes_c", "varchar", null, "LBL_warranty_notes_c", ""));
		fields.put("current_mileage_c", new Field("current_mileage_c", "varchar", null, "LBL_current_mileage_c", ""));
		fields.put("repair_order_number_c", new Field("repair_order_number_c", "varchar", null, "LBL_repair_order_number_c", ""));
		// The additional_* request fields use the "text" type instead of "varchar", like
		// description and the popup/activity text fields.
		fields.put("additional_vehicle_1_c", new Field("additional_vehicle_1_c", "text", null, "LBL_additional_vehicle_1_c", ""));
		fields.put("additional_vehicle_2_c", new Field("additional_vehicle_2_c", "text", null, "LBL_additional_vehicle_2_c", ""));
		fields.put("additional_vehicle_3_c", new Field("additional_vehicle_3_c", "text", null, "LBL_additional_vehicle_3_c", ""));
		fields.put("additional_vehicle_4_c", new Field("additional_vehicle_4_c", "text", null, "LBL_additional_vehicle_4_c", ""));
		fields.put("additional_service_request_c", new Field("additional_service_request_c", "text", null, "LBL_additional_service_request_c", ""));
		fields.put("additional_parts_request_c", new Field("additional_parts_request_c", "text", null, "LBL_additional_parts_request_c", ""));
		fields.put("opportunity_type_man_c", new Field("opportunity_type_man_c", "varchar", null, "LBL_opportunity_type_man_c", ""));
		fields.put("service_sales_stage_c", new Field("service_sales_stage_c", "varchar", null, "LBL_service_sales_stage_c", ""));
		fields.put("response_time_text_c", new Field("response_time_text_c", "text", null, "LBL_RESPONSE_TIME_TEXT", ""));
		fields.put("promised_ship_date_c", new Field("promised_ship_date_c", "varchar", null, "LBL_promised_ship_date_c", ""));
		fields.put("lead_status_c", new Field("lead_status_c", "varchar", null, "LBL_lead_status_c", ""));
		fields.put("relationship_type_code_c", new Field("relationship_type_code_c", "varchar", null, "LBL_relationship_type_code_c", ""));
		fields.put("message_category_c", new Field("message_category_c", "varchar", null, "LBL_message_category_c", ""));
		fields.put("partner_id_c", new Field("partner_id_c", "varchar", null, "LBL_partner_id_c", ""));
		fields.put("response_status_c", new Field("response_status_c", "varchar", null, "LBL_response_status_c", ""));
		fields.put("message_type_c", new Field("message_type_c", "varchar", null, "LBL_message_type_c", ""));
		fields.put("deal_number_c", new Field("deal_number_c", "varchar", null, "LBL_deal_number_c", ""));
		// Three priorities with no blank entry. Index 0 is "Normal", so it comes first instead of
		// an empty choice.
		String[][] priority_c = new String[2][3];
		priority_c[0][0] = ("Normal");
		priority_c[0][1] = ("High");
		priority_c[0][2] = ("Low");

		priority_c[1][0] = ("Normal");
		priority_c[1][1] = ("High");
		priority_c[1][2] = ("Low");
		fields.put("priority_c", new Field("priority_c", "enum", priority_c, "LBL_priority_c", ""));
		fields.put("companyname_c", new Field("companyname_c", "varchar", null, "LBL_companyname_c", ""));
		fields.put("commission_c", new Field("commission_c", "varchar", null, "LBL_commission_c", ""));
		fields.put("quote_price_c", new Field("quote_price_c", "varchar", null, "LBL_quote_price_c", ""));
		fields.put("offer_price_c", new Field("offer_price_c", "varchar", null, "LBL_offer_price_c", ""));
		fields.put("skate_alert_c", new Field("skate_alert_c", "varchar", null, "LBL_skate_alert_c", ""));
		fields.put("customer_type_c", new Field("customer_type_c", "varchar", null, "LBL_customer_type_c", ""));
		fields.put("service_type_c", new Field("service_type_c", "varchar", null, "LBL_service_type_c", ""));
		fields.put("salesperson_c", new Field("salesperson_c", "varchar", null, "LBL_salesperson_c", ""));
		
		// These seven flags use the "tinyint" type, which differs from the "bool" type given to
		// "deleted".
		fields.put("finance_c", new Field("finance_c", "tinyint", null, "LBL_finance_c", ""));
		fields.put("esp_c", new Field("esp_c", "tinyint", null, "LBL_esp_c", ""));
		fields.put("gap_c", new Field("gap_c", "tinyint", null, "LBL_gap_c", ""));
		fields.put("pp_c", new Field("pp_c", "tinyint", null, "LBL_pp_c", ""));
		fields.put("ins_c", new Field("ins_c", "tinyint", null, "LBL_ins_c", ""));
		fields.put("custom_c", new Field("custom_c", "tinyint", null, "LBL_custom_c", ""));
		fields.put("vsc_c", new Field("vsc_c", "tinyint", null, "LBL_vsc_c", ""));
		
		// This is the last registration. A field added later belongs above the closing brace and,
		// if it is mirrored to the contact, also in save and updateEmptyContactFields.
		fields.put("additional_maintenance_c", new Field("additional_maintenance_c", "text", null, "LBL_additional_maintenance_c", ""));
		
	}
	
	/**
	 * Saves relatedContact first, then this opportunity through the superclass, and returns the
	 * superclass result. If the contact save throws, the exception propagates and super.save is
	 * never reached.
	 */
	@Override
	public String save(boolean performingSync) throws Exception {
		// During a sync (performingSync true) the contact is not touched, so this push only
		// happens on saves that are not part of a sync. A null relatedContact also skips it.
		if (relatedContact != null && !performingSync) {
			// Ten opportunity fields are copied one to one onto contact fields. For example, a
			// firstname_c of "Ann" becomes the contact's first_name before the contact save.
			// updateEmptyContactFields uses the same pairs in reverse.
			relatedContact.updateFieldValue("first_name", fields.get("firstname_c").value);
			relatedContact.updateFieldValue("last_name", fields.get("lastname_c").value);
			relatedContact.updateFieldValue("primary_address_street", fields.get("contact_address_c").value);
	        relatedContact.updateFieldValue("primary_address_city", fields.get("contact_address_city_c").value);
	        relatedContact.updateFieldValue("primary_address_state", fields.get("contact_address_state_c").value);
	        relatedContact.updateFieldValue("primary_address_postalcode", fields.get("contact_address_postalcode_c").value);
	        relatedContact.updateFieldValue("phone_home", fields.get("phonehome_c").value);
	        relatedContact.updateFieldValue("phone_work", fields.get("phonework_c").value);
	        relatedContact.updateFieldValue("phone_mobile", fields.get("phonemobile_c").value);
	        relatedContact.updateFieldValue("email1", fields.get("email_c").value);
			
			// This passes the same performingSync flag through, which is always false here because
			// of the guard above.
			relatedContact.save(performingSync);
		}
		// This runs on every path, whether or not a contact was updated.
		return super.save(performingSync);
	}
	
	/**
	 * Pulls the ten contact values into the matching opportunity fields, but only where the
	 * opportunity's value is blank, so data already typed on the opportunity wins. For example, if
	 * firstname_c is "  " and the contact's first_name is "Ann", firstname_c becomes "Ann". If
	 * firstname_c is "Bo", it stays "Bo".
	 */
	public void updateEmptyContactFields() {
		replaceIfFieldEmpty("firstname_c", relatedContact.fields.get("first_name").value);
		replaceIfFieldEmpty("lastname_c", relatedContact.fields.get("last_name").value);
		replaceIfFieldEmpty("contact_address_c", relatedContact.fields.get("primary_address_street").value);
		replaceIfFieldEmpty("contact_address_city_c", relatedContact.fields.get("primary_address_city").value);
		replaceIfFieldEmpty("contact_address_state_c", relatedContact.fields.get("primary_address_state").value);
		replaceIfFieldEmpty("contact_address_postalcode_c", relatedContact.fields.get("primary_address_postalcode").value);
		replaceIfFieldEmpty("phonehome_c", relatedContact.fields.get("phone_home").value);
		replaceIfFieldEmpty("phonework_c", relatedContact.fields.get("phone_work").value);
		replaceIfFieldEmpty("phonemobile_c", relatedContact.fields.get("phone_mobile").value);
		replaceIfFieldEmpty("email_c", relatedContact.fields.get("email1").value);
	}

	/**
	 * A field counts as empty when its trimmed value equals "", so whitespace-only values are
	 * replaced too. Comparing "" with equalsIgnoreCase matches only the empty string. The field
	 * must exist in the map and its value must be non-null, or trim throws.
	 */
	private void replaceIfFieldEmpty(String name, String value) {
		if (fields.get(name).value.trim().equalsIgnoreCase("")) {
			setFieldValue(name, value);
		}
	}
	
	/**
	 * Looks up the co-buyer related to this opportunity and returns it loaded with the first
	 * related id, or returns null when none is found. Any further related ids are ignored.
	 */
	public CoBuyer getCoBuyer() throws Exception {
		CoBuyer cob = new CoBuyer(con);
		
		String[] relIds = null;
	
		// With liveData set, the lookup goes through the contact: a temporary Contact gets
		// contact_id4_c as its id, and that contact's related ids for the CoBuyer module are used.
		// Otherwise the relation is read from this opportunity itself.
		if (UserPreferences.liveData) {
			Contact contact = new Contact(con);
			// The Field object already held in the new contact's map has its value replaced and is
			// put back under "id", so the contact's id field carries contact_id4_c.
			Field contId = contact.fields.get("id");
			contId.value = fields.get("contact_id4_c").value;
			contact.fields.put("id", contId);
			relIds = contact.getRelatedIds(cob.moduleName);
		} else {
			relIds = getRelatedIds(cob.moduleName);
		}

		// The cob instance is dropped and null is returned whenever the id list is null or empty,
		// so callers must check the result.
		if (relIds == null || relIds.length == 0) {
			cob = null;
		} else {
			cob.retrieve(relIds[0]);
		}
			
		return cob;
	}
	
	/**
	 * Same pattern as getCoBuyer, but the related ids always come from this opportunity: null if
	 * none are found, otherwise the first id retrieved into a fresh TradeIns.
	 */
	public TradeIns getTradeIns() throws Exception {
		TradeIns trd = new TradeIns(con);
		String[] relIds = getRelatedIds(trd.moduleName);
		
		if (relIds == null || relIds.length == 0) {
			trd = null;
		} else {
			trd.retrieve(relIds[0]);
		}
			
		return trd;
	}

	/**
	 * Loads the contact photo into primaryImg once. It is skipped if an image is already cached or
	 * no server URL is set, and it leaves primaryImg null when no photo id can be formed.
	 */
	public void getPrimaryImage(Activity activity) throws Exception {
		if (primaryImg == null && UserPreferences.url != null) {
			String imageID = "";
			// A photo path stored on the related contact takes priority. Without a contact,
			// imageID stays "" and falls through to the next step.
			if (relatedContact != null) {
				imageID = relatedContact.fields.get("s_dl_photo_path_c").value;
			}
			// As a fallback, the id is contact_id4_c with "_photo" appended. For example, "abc"
			// becomes "abc_photo".
			if (imageID.equalsIgnoreCase("")) {
				imageID = fields.get("contact_id4_c").value + "_photo";
			}
			// An id equal to "_photo" can only come from an empty contact_id4_c with no contact
			// path, so in that case no download is attempted.
			if (imageID != null && !imageID.equalsIgnoreCase("_photo")) {
				// Every "_photo" is removed, so "abc_photo" becomes "abc" and a contact path
				// without the suffix is left unchanged.
				imageID = imageID.replace("_photo", "");
				// The image base is the server URL with its "/soap.php" part removed, and the path
				// custom/modules/Contacts/images/custphoto/<id>_face.jpg is appended. For id "abc"
				// the file is abc_face.jpg.
				String imagesURL = UserPreferences.url.replaceAll("/soap.php","");
				imagesURL = imagesURL + "/custom/modules/Contacts/images/custphoto/" + imageID + "_face.jpg";
				// The downloaded bitmap is scaled to a fixed 480 by 500 pixels with filtering on,
				// whatever the source aspect ratio. The folder and file name arguments are built
				// from File.separator, "AlraLor", "Opportunity" and the same <id>_face.jpg name.
				primaryImg = Bitmap.createScaledBitmap(ImageDownloader.download(activity, imagesURL, "AlraLor" + File.separator + "Opportunity" + File.separator, imageID + "_face.jpg"), 480, 500, true);
			}
		}
	}
	
	
	/**
	 * Builds this opportunity's activity history as one array. It contains calls, then meetings,
	 * then tasks, then notes, then cases, each linked through this record's id. A failed query is
	 * logged and contributes nothing instead of aborting the rest.
	 */
	public SugarBean[] getHistory() {
		Call call = new Call(con);
		// A count starts at -1 and stays there if getRecordsCount throws. That value is then cast
		// to int and passed as the fourth retrieveAll argument.
		long recordCount = -1;
		try {
			// Calls are matched by parent_type 'Opportunities' and a parent_id equal to this
			// record's id. The meetings, tasks and notes blocks below use the same two conditions
			// against their own tables.
			recordCount = call.getRecordsCount("calls.parent_type='Opportunities' AND calls.parent_id='" + fields.get("id").value + "'", false);
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		SugarBean[] calls = null;
		try {
			calls = call.retrieveAll("calls.parent_type='Opportunities' AND calls.parent_id='" + fields.get("id").value + "'", null, 0, (int)recordCount);
		} catch (Exception e) {
			// An empty array replaces a failed retrieval, so the length sums and arraycopy calls
			// at the end still work.
			calls = new SugarBean[0];
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		
		
		Appointment appt = new Appointment(con);
		// The count is reset to -1 before each block, so a count from the previous module is never
		// used as the limit for this one.
		recordCount = -1;
		try {
			recordCount = appt.getRecordsCount("meetings.parent_type='Opportunities' AND meetings.parent_id='" + fields.get("id").value + "'", false);
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		SugarBean[] appointments = null;
		try {
			appointments = appt.retrieveAll("meetings.parent_type='Opportunities' AND meetings.parent_id='" + fields.get("id").value + "'", null, 0, (int)recordCount);
		} catch (Exception e) {
			appointments = new SugarBean[0];
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		
		Task task = new Task(con);
		recordCount = -1;
		try {
			recordCount = task.getRecordsCount("tasks.parent_type='Opportunities' AND tasks.parent_id='" + fields.get("id").value + "'", false);
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		SugarBean[] tasks = null;
		try {
			tasks = task.retrieveAll("tasks.parent_type='Opportunities' AND tasks.parent_id='" + fields.get("id").value + "'", null, 0, (int)recordCount);
		} catch (Exception e) {
			tasks = new SugarBean[0];
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		
		Note note = new Note(con);
		recordCount = -1;
		try {
			recordCount = note.getRecordsCount("notes.parent_type='Opportunities' AND notes.parent_id='" + fields.get("id").value + "'", false);
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		SugarBean[] notes = null;
		try {
			notes = note.retrieveAll("notes.parent_type='Opportunities' AND notes.parent_id='" + fields.get("id").value + "'", null, 0, (int)recordCount);
		} catch (Exception e) {
			notes = new SugarBean[0];
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		
		// Cases are linked differently: through the opportunity_id_c column of cases_cstm rather
		// than through parent_type and parent_id.
		Case caseObj = new Case(con);
		recordCount = -1;
		try {
			recordCount = caseObj.getRecordsCount("cases_cstm.opportunity_id_c='" + fields.get("id").value + "'", false);
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		SugarBean[] caseArr = null;
		try {
			caseArr = caseObj.retrieveAll("cases_cstm.opportunity_id_c='" + fields.get("id").value + "'", null, 0, (int)recordCount);
		} catch (Exception e) {
			caseArr = new SugarBean[0];
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		
		// The total length is the sum of the five parts, and each copy starts where the previous
		// one ended. For example, with 2 calls, 3 meetings, 0 tasks, 1 note and 4 cases, the array
		// has 10 slots: calls at 0 to 1, meetings at 2 to 4, the note at 5 and cases at 6 to 9.
		SugarBean[] beans = new SugarBean[calls.length + appointments.length + tasks.length + notes.length + caseArr.length];
		System.arraycopy(calls, 0, beans, 0, calls.length);
		System.arraycopy(appointments, 0, beans, calls.length, appointments.length);
		System.arraycopy(tasks, 0, beans, calls.length + appointments.length, tasks.length);
		System.arraycopy(notes, 0, beans, calls.length + appointments.length + tasks.length, notes.length);
		System.arraycopy(caseArr, 0, beans, calls.length + appointments.length + tasks.length + notes.length, caseArr.length);
		return beans;
	}
	
	/**
	 * Returns an HTML fragment of four line breaks followed by xx-small white text reading
	 * "(Request Id : <id>-<path>". The path is the part of UserPreferences.url after the scheme
	 * and host, cut at "/soap.php". For a URL whose path is /dealer1/soap.php, the regex leaves
	 * "dealer1/soap.php" and the split leaves "dealer1", giving "<id>-dealer1".
	 * UserPreferences.url must be set, because replaceFirst is called on it directly.
	 */
	public String getEmailFooter() {
		return "<br> <br> <br> <br> <p style=font-size:xx-small;><font color=\"white\">(Request Id : " + getFieldValue("id") + "-" + UserPreferences.url.replaceFirst("^[^:]*://[^/]*/", "").split("/soap.php")[0] + "</p>";
	}
	
}
