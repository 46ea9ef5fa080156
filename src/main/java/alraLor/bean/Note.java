/*
 * Defines the Notes module record by registering its field definitions on a SugarBean, so the base
 * class's retrieve, list and save paths know which columns to request and send.
 */
package alraLor.bean;

import android.content.Context;

public class Note extends SugarBean {
	public Note(Context con) {
		super(con);
		// The module name chooses the remote module for every base-class call and makes getBean
		// create Note objects for list results.
		moduleName = "Notes";
		// Every field here gets null options, so even the enum field action_c stores and sends its
		// raw value instead of going through option-key translation.
		String[][] options = null;
		fields.put("id", new Field("id", "id", options, "LBL_ID", ""));
		fields.put("date_entered", new Field("date_entered", "datetime", options, "LBL_DATE_ENTERED",
				""));
		fields.put("date_modified", new Field("date_modified", "datetime", options, "LBL_DATE_MODIFIED",
				""));
		fields.put("modified_user_id", new Field("modified_user_id", "id", options, "LBL_MODIFIED_ID", ""));
		fields.put("created_by", new Field("created_by", "id", options, "LBL_CREATED_ID", ""));
		fields.put("name", new Field("name", "varchar", options, "LBL_SUBJECT", ""));
		fields.put("filename", new Field("filename", "varchar", options, "", ""));
		fields.put("file_mime_type", new Field("file_mime_type", "varchar", options, "", ""));
		fields.put("parent_type", new Field("parent_type", "varchar", options, "LBL_PARENT_NAME", ""));
		fields.put("parent_id", new Field("parent_id", "id", options, "LBL_PARENT_ID", ""));
		fields.put("contact_id", new Field("contact_id", "id", options, "LBL_CONTACT_ID", ""));
		fields.put("portal_flag", new Field("portal_flag", "bool", options, "", ""));
		fields.put("embed_flag", new Field("embed_flag", "bool", options, "", ""));
		fields.put("description", new Field("description", "text", options, "", ""));
		// The deleted flag is the only field here given a non-empty fifth argument, "0".
		fields.put("deleted", new Field("deleted", "bool", options, "LBL_DELETED", "0"));
		fields.put("txt_contact_name_c", new Field("txt_contact_name_c", "varchar", options, "LBL_TXT_CONTACT_NAME", ""));
		fields.put("action_c", new Field("action_c", "enum", options, "", ""));
	}

}
