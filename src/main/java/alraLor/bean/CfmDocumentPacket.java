/*
 * Describes the CFM_DocumentPacket module as a SugarBean. Its constructor sets the module name and
 * registers nine Field entries for standard columns, none of them with an option table.
 */
package alraLor.bean;

import android.content.Context;

public class CfmDocumentPacket extends SugarBean {

	public CfmDocumentPacket(Context con) {
		super(con);
		moduleName = "CFM_DocumentPacket";
		// opt stays null and is passed for every field, so no entry here has a list of choices.
		String opt[][] = null;
		fields.put("id", new Field("id", "id", opt, "LBL_ID",""));
		fields.put("name", new Field("name", "varchar", opt, "LBL_NAME",""));
		fields.put("date_entered", new Field("date_entered", "datetime", opt, "LBL_DATE_ENTERED",""));
		fields.put("date_modified", new Field("date_modified", "datetime", opt, "LBL_DATE_MODIFIED",""));
		fields.put("modified_user_id", new Field("modified_user_id", "id", opt, "LBL_MODIFIED_ID",""));
		fields.put("created_by", new Field("created_by", "id", opt, "LBL_CREATED_ID",""));
		fields.put("description", new Field("description", "text", opt, "LBL_DESCRIPTION",""));
		fields.put("deleted", new Field("deleted", "bool", opt, "LBL_DELETED",""));
		fields.put("assigned_user_id", new Field("assigned_user_id", "id", opt, "LBL_ASSIGNED_TO_ID",""));
		
	}

}
