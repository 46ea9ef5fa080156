/*
 * Defines the field set of a task record and three operations on it. The constructor fills the
 * inherited fields map with one Field per column: name, type, options, label and default value.
 * getRelatedOpportunity loads the Opportunity whose id is held in parent_id. setHeld and
 * setReschedule change the status, and setReschedule also changes the due date, before saving
 * through the inherited save(false).
 */
package alraLor.bean;

import android.content.Context;

import alraLor.helper.AlertHelper;
import alraLor.helper.DateHelper;

public class Task extends SugarBean {

	public Task(Context context) {
		super(context);
		moduleName = "Tasks";

		fields.put("id", new Field("id", "id", null, "LBL_ID", ""));
		fields.put("name", new Field("name", "varchar", null, "LBL_SUBJECT", ""));
		fields.put("date_entered", new Field("date_entered", "datetime", null,
				"LBL_DATE_ENTERED", ""));
		fields.put("date_modified", new Field("date_modified", "datetime", null,
				"LBL_DATE_MODIFIED", ""));
		fields.put("modified_user_id", new Field("modified_user_id", "id", null,
				"LBL_MODIFIED_ID", ""));
		fields.put("modified_by_name", new Field("modified_by_name", "relate", null,
				"LBL_MODIFIED_NAME", ""));
		fields.put("created_by", new Field("created_by", "id", null,
				"LBL_CREATED_ID", ""));
		fields.put("created_by_name", new Field("created_by_name", "relate", null,
				"LBL_CREATED", ""));
		fields.put("description", new Field("description", "text", null,
				"LBL_DESCRIPTION", ""));
		// deleted is the only field in this schema given a non-empty default, "0"; every other
		// field starts as an empty string.
		fields.put("deleted", new Field("deleted", "bool", null, "LBL_DELETED",
				"0"));
		fields.put("assigned_user_id", new Field("assigned_user_id", "id", null,
				"LBL_ASSIGNED_TO_ID", ""));
		fields.put("assigned_user_name", new Field("assigned_user_name", "relate",
				null, "LBL_ASSIGNED_TO_NAME", ""));
		// The two rows are parallel, so column i of row 0 pairs with column i of row 1, for
		// example "Not Started" with "Scheduled". "Scheduled", the value setReschedule writes,
		// appears only in row 1.
		final String[][] taskStatusOptions = new String[2][4];
		taskStatusOptions[0][0] = "Not Started";
		taskStatusOptions[0][1] = "Pending Input";
		taskStatusOptions[0][2] = "Deferred";
		taskStatusOptions[0][3] = "Completed";
		taskStatusOptions[1][0] = "Scheduled";
		taskStatusOptions[1][1] = "Cancelled";
		taskStatusOptions[1][2] = "Deferred";
		taskStatusOptions[1][3] = "Completed";
		fields.put("status", new Field("status", "enum", taskStatusOptions,
				"LBL_STATUS", ""));
		fields.put("date_due_flag", new Field("date_due_flag", "bool", null,
				"LBL_DATE_DUE_FLAG", ""));
		fields.put("date_due", new Field("date_due", "datetime", null,
				"LBL_DUE_DATE", ""));
		fields.put("date_start_flag", new Field("date_start_flag", "bool", null,
				"LBL_DATE_START_FLAG", ""));
		fields.put("date_start", new Field("date_start", "datetime", null,
				"LBL_START_DATE", ""));
		fields.put("parent_type", new Field("parent_type", "varchar", null,
				"LBL_PARENT_NAME", ""));
		fields.put("parent_id", new Field("parent_id", "id", null, "LBL_PARENT_ID",
				""));
		fields.put("contact_id", new Field("contact_id", "id", null,
				"LBL_CONTACT_ID", ""));
		fields.put("contact_name", new Field("contact_name", "relate", null,
				"LBL_CONTACT_NAME", ""));
		// Both rows hold the same three values, so either row gives the same option for a given
		// column.
		final String[][] priorityOptions = new String[2][3];
		priorityOptions[0][0] = "High";
		priorityOptions[0][1] = "Medium";
		priorityOptions[0][2] = "Low";
		priorityOptions[1][0] = "High";
		priorityOptions[1][1] = "Medium";
		priorityOptions[1][2] = "Low";
		fields.put("priority", new Field("priority", "enum", priorityOptions,
				"LBL_PRIORITY", ""));

		fields.put("txt_contact_name_c", new Field("txt_contact_name_c", "varchar",
				null, "LBL_TXT_CONTACT_NAME", ""));

	}

	public Opportunity getRelatedOpportunity() {
		Opportunity opp = new Opportunity(con);
		try {
			// parent_id is used as an opportunity id without checking parent_type. If retrieve
			// throws, the error is only logged and the bean is still returned, so callers get no
			// exception and may get a bean with no retrieved data.
			opp.retrieve(fields.get("parent_id").value);
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
		return opp;

	}

	public String setHeld() throws Exception {
		// The status is changed in memory first; any exception from save reaches the caller, and
		// the method returns whatever string save produces.
		updateFieldValue("status", "Completed");
		return save(false);
	}

	public String setReschedule(String dueDate) throws Exception {
		updateFieldValue("status", "Scheduled");
		// dueDate must be in the form DateHelper.toDB accepts; the converted value, not the
		// caller's string, is what gets stored and saved.
		updateFieldValue("date_due", DateHelper.toDB(dueDate));
		return save(false);
	}
}
