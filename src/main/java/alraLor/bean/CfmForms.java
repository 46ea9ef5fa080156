/*
 * Describes the CFM_Forms module as a SugarBean. Its constructor sets the module name and
 * registers nine Field entries, using document_name where the other beans have a name column, and
 * none with an option table.
 */
package alraLor.bean;

import android.content.Context;

public class CfmForms extends SugarBean {

	public CfmForms(Context con) {
		super(con);
		this.moduleName = "CFM_Forms";
		String opt[][] = null;
		fields.put("id", new Field("id", "id", opt, "LBL_ID",""));
		fields.put("document_name", new Field("document_name", "varchar", opt, "LBL_DOCUMENT_NAME",""));
		fields.put("date_entered", new Field("date_entered", "datetime", opt, "LBL_DATE_ENTERED",""));
		fields.put("date_modified", new Field("date_modified", "datetime", opt, "LBL_DATE_MODIFIED",""));
		fields.put("modified_user_id", new Field("modified_user_id", "id", opt, "LBL_MODIFIED_ID",""));
		
		fields.put("created_by", new Field("created_by", "id", opt, "LBL_CREATED_ID",""));
		
		fields.put("description", new Field("description", "text", opt, "LBL_DESCRIPTION",""));
		// deleted gets an empty default, as every field in this constructor does.
		fields.put("deleted", new Field("deleted", "bool", opt, "LBL_DELETED",""));
		fields.put("assigned_user_id", new Field("assigned_user_id", "id", opt, "LBL_ASSIGNED_TO_ID",""));
	}

}
