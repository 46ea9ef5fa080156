/*
 * Describes the Contacts module as a SugarBean through its constructor alone. The constructor sets
 * the module name and registers audit fields, a salutation enum, names, the primary address, three
 * phones, one email and an s_dl_photo_path_c column.
 */
package alraLor.bean;

import android.content.Context;

public class Contact extends SugarBean {

	public Contact(Context con) {
		super(con);
        this.moduleName = "Contacts";
		String opt[][] = null;
		fields.put("id", new Field("id", "id", opt, "LBL_ID",""));
		fields.put("date_entered", new Field("date_entered", "datetime", opt, "LBL_DATE_ENTERED",""));
		fields.put("date_modified", new Field("date_modified", "datetime", opt, "LBL_DATE_MODIFIED",""));
		fields.put("modified_user_id", new Field("modified_user_id", "id", opt, "LBL_MODIFIED_ID",""));
		fields.put("modified_by_name", new Field("modified_by_name", "relate", opt, "LBL_MODIFIED_NAME",""));
		fields.put("created_by", new Field("created_by", "id", opt, "LBL_CREATED_ID",""));
		fields.put("created_by_name", new Field("created_by_name", "relate", opt, "LBL_CREATED",""));
		fields.put("description", new Field("description", "text", opt, "LBL_DESCRIPTION",""));
		// deleted is the only field given a non-empty default, "0".
		fields.put("deleted", new Field("deleted", "bool", opt, "LBL_DELETED","0"));
		fields.put("assigned_user_id", new Field("assigned_user_id", "id", opt, "LBL_ASSIGNED_TO_ID",""));
		fields.put("assigned_user_name", new Field("assigned_user_name", "relate", opt, "LBL_ASSIGNED_TO_NAME",""));
		// The same six choices appear in both rows, with an empty string at column 0.
		String salutationOptions[][] = new String[2][6];
		salutationOptions[0][0] = ""; salutationOptions[0][1] = "Mr."; salutationOptions[0][2] = "Ms."; salutationOptions[0][3] = "Mrs."; salutationOptions[0][4] = "Dr."; salutationOptions[0][5] = "Prof.";
		salutationOptions[1][0] = ""; salutationOptions[1][1] = "Mr."; salutationOptions[1][2] = "Ms."; salutationOptions[1][3] = "Mrs."; salutationOptions[1][4] = "Dr."; salutationOptions[1][5] = "Prof.";
		fields.put("salutation", new Field("salutation", "enum", salutationOptions, "LBL_SALUTATION",""));
		
		// From first_name onward, null is passed directly as the option table.
		fields.put("first_name", new Field("first_name", "varchar", null, "LBL_FIRST_NAME",""));
		fields.put("last_name", new Field("last_name", "varchar", null, "LBL_LAST_NAME",""));
		fields.put("primary_address_street", new Field("primary_address_street", "varchar", null, "LBL_PRIMARY_ADDRESS_STREET",""));
		fields.put("primary_address_city", new Field("primary_address_city", "varchar", null, "LBL_PRIMARY_ADDRESS_CITY",""));
		fields.put("primary_address_state", new Field("primary_address_state", "varchar", null, "LBL_PRIMARY_ADDRESS_STATE",""));
		fields.put("primary_address_postalcode", new Field("primary_address_postalcode", "varchar", null, "LBL_PRIMARY_ADDRESS_POSTALCODE",""));
		fields.put("primary_address_country", new Field("primary_address_country", "varchar", null, "LBL_PRIMARY_ADDRESS_COUNTRY",""));
		
		// Phones are typed varchar here and use label keys of the form LBL_PHONE_HOME,
		// LBL_PHONE_WORK and LBL_PHONE_MOBILE.
		fields.put("phone_home", new Field("phone_home", "varchar", null, "LBL_PHONE_HOME",""));
		fields.put("phone_work", new Field("phone_work", "varchar", null, "LBL_PHONE_WORK",""));
		fields.put("phone_mobile", new Field("phone_mobile", "varchar", null, "LBL_PHONE_MOBILE",""));
		fields.put("email1", new Field("email1", "varchar", null, "LBL_EMAIL",""));
		fields.put("s_dl_photo_path_c", new Field("s_dl_photo_path_c","varchar",null, "S_DL_PHOTO_PATH_C",""));
	}
}
