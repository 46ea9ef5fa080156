/*
 * Describes the Cases module as a SugarBean. The constructor sets moduleName and fills the
 * inherited fields collection with one Field per column, giving each its name, type, option table,
 * label key and default value. Enum fields take a two-row option table whose rows line up by
 * column. getRelatedOpportunity reads the opportunity_id_c entry from that collection to load an
 * Opportunity. resolve writes the status entry and then saves through the base class, so both
 * methods depend on the constructor having registered those keys.
 */
package alraLor.bean;

import android.content.Context;

import alraLor.helper.AlertHelper;

public class Case extends SugarBean {

	/**
	 * Each put uses the column name both as the key and as the Field's name, so lookups elsewhere
	 * in this class, such as fields.get("opportunity_id_c"), find the entry registered here.
	 */
	public Case(Context con) {
		super(con);
        this.moduleName = "Cases";
		// options stays null and is passed for every plain field before the first enum, so none of
		// those entries has choices.
		String options[][]=null;
		fields.put("id", new Field("id", "id", options, "LBL_ID",""));
		fields.put("name", new Field("name", "varchar", options, "LBL_SUBJECT",""));
		fields.put("date_entered", new Field("date_entered", "datetime", options, "LBL_DATE_ENTERED",""));
		fields.put("date_modified", new Field("date_modified", "datetime", options, "LBL_DATE_MODIFIED",""));
		fields.put("modified_user_id", new Field("modified_user_id", "id", options, "LBL_MODIFIED_ID",""));
		fields.put("modified_by_name", new Field("modified_by_name", "relate", options, "LBL_MODIFIED_NAME",""));
		fields.put("created_by", new Field("created_by", "id", options, "LBL_CREATED_ID",""));
		fields.put("created_by_name", new Field("created_by_name", "relate", options, "LBL_CREATED",""));
		fields.put("description", new Field("description", "text", options, "LBL_DESCRIPTION",""));
		// deleted is the only field in this constructor given a non-empty default, "0".
		fields.put("deleted", new Field("deleted", "bool", options, "LBL_DELETED","0"));
		fields.put("assigned_user_id", new Field("assigned_user_id", "id", options, "LBL_ASSIGNED_TO_ID",""));
		fields.put("assigned_user_name", new Field("assigned_user_name", "relate", options, "LBL_ASSIGNED_TO_NAME",""));
		fields.put("case_number", new Field("case_number", "int", options, "LBL_NUMBER",""));
		// A 2x7 table whose two rows hold the same seven type strings in the same order, so column
		// i of row 0 matches column i of row 1.
		String opt[][] = new String[2][7];
		opt[0][0] = "Prospects"; opt[0][1] = "Sales"; opt[0][2] = "Service"; opt[0][3] = "Delayed Sales"; opt[0][4] = "Delayed Service"; opt[0][5] = "Maintenance"; opt[0][6] = "Other";
		opt[1][0] = "Prospects"; opt[1][1] = "Sales"; opt[1][2] = "Service"; opt[1][3] = "Delayed Sales"; opt[1][4] = "Delayed Service"; opt[1][5] = "Maintenance"; opt[1][6] = "Other";
		fields.put("type", new Field("type", "enum", opt, "LBL_TYPE",""));
		// A new array is allocated here instead of overwriting the old one, so the type field's
		// choices stay intact even if Field keeps the array by reference.
		opt = new String [2][6];
		opt[0][0] = "New"; opt[0][1] = "Pending Input"; opt[0][2] = "Resolved-Satisfied"; opt[0][3] = "Resolved-Neutral"; opt[0][4] = "Resolved-Not Satisfied"; opt[0][5] = "Closed-Not Resolved";
		// The rows differ only at column 1: row 0 has "Pending Input" where row 1 has "In
		// Progress", and every other column is the same in both.
		opt[1][0] = "New"; opt[1][1] = "In Progress"; opt[1][2] = "Resolved-Satisfied"; opt[1][3] = "Resolved-Neutral"; opt[1][4] = "Resolved-Not Satisfied"; opt[1][5] = "Closed-Not Resolved";
		fields.put("status", new Field("status", "enum", opt, "LBL_STATUS",""));
		opt = new String [2][4];
		opt[0][0] = "P1"; opt[0][1] = "P2"; opt[0][2] = "P3"; opt[0][3] = "P4";
		// Here the rows differ in every column; for example, column 0 pairs "P1" with "Urgent -
		// Immediate" and column 3 pairs "P4" with "Low".
		opt[1][0] = "Urgent - Immediate"; opt[1][1] = "Urgent"; opt[1][2] = "Normal"; opt[1][3] = "Low";
		fields.put("priority", new Field("priority", "enum", opt, "LBL_PRIORITY",""));
		// From here on the option table is passed as a literal null instead of the options
		// variable; both are null, so the effect is the same.
		fields.put("resolution", new Field("resolution", "text", null, "LBL_RESOLUTION",""));
		fields.put("work_log", new Field("work_log", "text", null, "LBL_WORK_LOG",""));
		fields.put("account_name", new Field("account_name", "relate", null, "LBL_ACCOUNT_NAME",""));
		fields.put("account_id", new Field("account_id", "id", null, "LBL_ACCOUNT_ID",""));
		
		//Custom fields
		fields.put("q8_c", new Field("q8_c", "varchar", null, "LBL_Q8",""));
		// q1_c through q15_c and a1_c through a15_c are all varchar with no options, and they are
		// registered in no numeric order.
		fields.put("q6_c", new Field("q6_c", "varchar", null, "LBL_Q6",""));
		fields.put("q7_c", new Field("q7_c", "varchar", null, "LBL_Q7",""));
		fields.put("q5_c", new Field("q5_c", "varchar", null, "LBL_Q5",""));
		fields.put("q2_c", new Field("q2_c", "varchar", null, "LBL_Q2",""));
		fields.put("q3_c", new Field("q3_c", "varchar", null, "LBL_Q3",""));
		fields.put("q4_c", new Field("q4_c", "varchar", null, "LBL_Q4",""));
		fields.put("q1_c", new Field("q1_c", "varchar", null, "LBL_Q1",""));
		
		fields.put("a2_c", new Field("a2_c", "varchar", null, "LBL_A2",""));
		fields.put("a3_c", new Field("a3_c", "varchar", null, "LBL_A3",""));
		fields.put("a4_c", new Field("a4_c", "varchar", null, "LBL_A4",""));
		fields.put("a8_c", new Field("a8_c", "varchar", null, "LBL_A8",""));
		fields.put("a6_c", new Field("a6_c", "varchar", null, "LBL_A6",""));
		fields.put("a7_c", new Field("a7_c", "varchar", null, "LBL_A7",""));
		fields.put("a5_c", new Field("a5_c", "varchar", null, "LBL_A5",""));
		fields.put("a1_c", new Field("a1_c", "varchar", null, "LBL_A1",""));
		fields.put("rono_c", new Field("rono_c", "relate", null, "LBL_RONO",""));
		// Five id columns (serv_services_id_c, opportunity_id_c, contact_id1_c, contact_id2_c and
		// contact_id_c) share the label key LBL_LIST_RELATED_TO.
		fields.put("serv_services_id_c", new Field("serv_services_id_c", "id", null, "LBL_LIST_RELATED_TO",""));
		// opportunity_id_c holds the value that getRelatedOpportunity passes to retrieve.
		fields.put("opportunity_id_c", new Field("opportunity_id_c", "id", null, "LBL_LIST_RELATED_TO",""));
		fields.put("opportunity_c", new Field("opportunity_c", "relate", null, "LBL_OPPORTUNITY",""));
		fields.put("contactname_c", new Field("contactname_c", "relate", null, "LBL_CONTACTNAME",""));
		fields.put("contact_id1_c", new Field("contact_id1_c", "id", null, "LBL_LIST_RELATED_TO",""));
		fields.put("contact_id2_c", new Field("contact_id2_c", "id", null, "LBL_LIST_RELATED_TO",""));
		
		fields.put("contact_id_c", new Field("contact_id_c","id", null, "LBL_LIST_RELATED_TO",""));
		fields.put("ca4_c", new Field("ca4_c", "varchar", null, "LBL_CA4",""));
		fields.put("ca5_c", new Field("ca5_c", "varchar", null, "LBL_CA5",""));
		fields.put("ca1_c", new Field("ca1_c", "varchar", null, "LBL_CA1",""));
		fields.put("ca3_c", new Field("ca3_c", "varchar", null, "LBL_CA3",""));
		fields.put("ca2_c", new Field("ca2_c", "varchar", null, "LBL_CA2",""));
		fields.put("workphone_c", new Field("workphone_c", "varchar", null, "LBL_WORKPHONE",""));
		// mileage_c is typed int and eventdate_c below is typed date, unlike the varchar columns
		// around them.
		fields.put("mileage_c", new Field("mileage_c", "int", null, "LBL_MILEAGE",""));
		fields.put("mobilephone_c", new Field("mobilephone_c", "varchar", null, "LBL_MOBILEPHONE",""));
		fields.put("homephone_c", new Field("homephone_c", "varchar", null, "LBL_HOMEPHONE",""));
		fields.put("vehicledescription_c", new Field("vehicledescription_c", "varchar", null, "LBL_VEHICLEDESCRIPTION",""));
		fields.put("vin_c", new Field("vin_c", "varchar", null, "LBL_VIN",""));
		fields.put("eventdate_c", new Field("eventdate_c", "date", null, "LBL_EVENTDATE",""));
		fields.put("emailaddress_c", new Field("emailaddress_c", "varchar", null, "LBL_EMAILADDRESS",""));
		fields.put("outcome_c", new Field("outcome_c", "varchar", null, "LBL_OUTCOME",""));
		fields.put("outcomeid_c", new Field("outcomeid_c", "varchar", null, "LBL_OUTCOMEID",""));
		
		fields.put("q12_c", new Field("q12_c", "varchar", null, "LBL_Q12",""));
		fields.put("q13_c", new Field("q13_c", "varchar", null, "LBL_Q13",""));
		fields.put("q9_c", new Field("q9_c", "varchar", null, "LBL_Q9",""));
		fields.put("q11_c", new Field("q11_c", "varchar", null, "LBL_Q11",""));
		fields.put("q14_c", new Field("q14_c", "varchar", null, "LBL_Q14",""));
		fields.put("q10_c", new Field("q10_c", "varchar", null, "LBL_Q10",""));
		fields.put("q15_c", new Field("q15_c", "varchar", null, "LBL_Q15",""));
		
		fields.put("a15_c", new Field("a15_c", "varchar", null, "LBL_A15",""));
		fields.put("a12_c", new Field("a12_c", "varchar", null, "LBL_A12",""));
		fields.put("a13_c", new Field("a13_c", "varchar", null, "LBL_A13",""));
		fields.put("a9_c", new Field("a9_c", "varchar", null, "LBL_A9",""));
		fields.put("a11_c", new Field("a11_c", "varchar", null, "LBL_A11",""));
		fields.put("a14_c", new Field("a14_c", "varchar", null, "LBL_A14",""));
		fields.put("a10_c", new Field("a10_c", "varchar", null, "LBL_A10",""));
	}

	/**
	 * Builds a new Opportunity on the same Context and loads it using the value stored in
	 * opportunity_id_c. Any exception from retrieve is logged by class name and message and is not
	 * rethrown. The Opportunity is returned anyway, so a caller always gets a non-null bean, even
	 * when loading failed, and has to check its contents itself.
	 */
	public Opportunity getRelatedOpportunity(){
		Opportunity opp = new Opportunity(con);
		try {
			opp.retrieve(fields.get("opportunity_id_c").value);
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		return opp;
	}


	/* Marks the case as Resolved-Satisfied and saves it. */
	public String resolve() throws Exception{		
		// The value written is the string at column 2 in both rows of the status option table.
		updateFieldValue("status", "Resolved-Satisfied");		
		// The result of save(false) is returned as it is, and exceptions from updateFieldValue or
		// save reach the caller through the throws clause.
		return save(false);
	}
}
