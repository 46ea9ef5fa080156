/*
 * Describes the CFM_CoBuyer module as a SugarBean, with the constructor as its only code. The
 * constructor sets the module name and registers one Field per column in the inherited fields
 * collection. Plain columns pass no option table, while salutation and contacttype_c pass two-row
 * tables whose rows match by column. The columns cover audit data, names, phones, email, two
 * addresses, license numbers, two s_dl_photo columns and a contact_id_c link.
 */
package alraLor.bean;

import android.content.Context;

public class CoBuyer extends SugarBean {

	public CoBuyer(Context con) {
		super(con);
        this.moduleName = "CFM_CoBuyer";
		String opt[][] = null;
		fields.put("id", new Field("id", "id", opt, "LBL_ID",""));
		fields.put("date_entered", new Field("date_entered", "datetime", opt, "LBL_DATE_ENTERED",""));
		fields.put("date_modified", new Field("date_modified", "datetime", opt, "LBL_DATE_MODIFIED",""));
		fields.put("modified_user_id", new Field("modified_user_id", "id", opt, "LBL_MODIFIED_ID",""));
		fields.put("modified_by_name", new Field("modified_by_name", "relate", opt, "LBL_MODIFIED_NAME",""));
		fields.put("created_by", new Field("created_by", "id", opt, "LBL_CREATED_ID",""));
		fields.put("created_by_name", new Field("created_by_name", "relate", opt, "LBL_CREATED",""));
		fields.put("description", new Field("description", "text", opt, "LBL_DESCRIPTION",""));
		// deleted is the only field here with a non-empty default, "0".
		fields.put("deleted", new Field("deleted", "bool", opt, "LBL_DELETED","0"));
		fields.put("assigned_user_id", new Field("assigned_user_id", "id", opt, "LBL_ASSIGNED_TO_ID",""));
		fields.put("assigned_user_name", new Field("assigned_user_name", "relate", opt, "LBL_ASSIGNED_TO_NAME",""));
		// Six salutation choices, with identical rows and an empty string at column 0 of both,
		// ahead of the titles.
		String salutationOptions[][] = new String[2][6];
		salutationOptions[0][0] = ""; salutationOptions[0][1] = "Mr."; salutationOptions[0][2] = "Ms."; salutationOptions[0][3] = "Mrs."; salutationOptions[0][4] = "Dr."; salutationOptions[0][5] = "Prof.";
		salutationOptions[1][0] = ""; salutationOptions[1][1] = "Mr."; salutationOptions[1][2] = "Ms."; salutationOptions[1][3] = "Mrs."; salutationOptions[1][4] = "Dr."; salutationOptions[1][5] = "Prof.";
		fields.put("salutation", new Field("salutation", "enum", salutationOptions, "LBL_SALUTATION",""));
		// From here on null is passed directly as the option table; opt was null as well.
		fields.put("first_name", new Field("first_name", "varchar", null, "LBL_FIRST_NAME",""));
		fields.put("last_name", new Field("last_name", "varchar", null, "LBL_LAST_NAME",""));
		fields.put("title", new Field("title", "varchar", null, "LBL_TITLE",""));
		fields.put("department", new Field("department", "varchar", null, "LBL_DEPARTMENT",""));
		fields.put("do_not_call", new Field("do_not_call", "bool", null, "LBL_DO_NOT_CALL",""));
		// Phone columns are typed phone here, separate from the varchar type used for the email
		// and address columns.
		fields.put("phone_home", new Field("phone_home", "phone", null, "LBL_HOME_PHONE",""));
		fields.put("phone_mobile", new Field("phone_mobile", "phone", null, "LBL_MOBILE_PHONE",""));
		fields.put("phone_work", new Field("phone_work", "phone", null, "LBL_OFFICE_PHONE",""));
		fields.put("phone_other", new Field("phone_other", "phone", null, "LBL_OTHER_PHONE",""));
		fields.put("phone_fax", new Field("phone_fax", "phone", null, "LBL_FAX_PHONE",""));
		fields.put("email1", new Field("email1", "varchar", null, "LBL_EMAIL_ADDRESS",""));
		fields.put("email2", new Field("email2", "varchar", null, "LBL_OTHER_EMAIL_ADDRESS",""));
		fields.put("primary_address_street", new Field("primary_address_street", "varchar", null, "LBL_PRIMARY_ADDRESS_STREET",""));
		fields.put("primary_address_city", new Field("primary_address_city", "varchar", null, "LBL_PRIMARY_ADDRESS_CITY",""));
		fields.put("primary_address_state", new Field("primary_address_state", "varchar", null, "LBL_PRIMARY_ADDRESS_STATE",""));
		fields.put("primary_address_postalcode", new Field("primary_address_postalcode", "varchar", null, "LBL_PRIMARY_ADDRESS_POSTALCODE",""));
		fields.put("primary_address_country", new Field("primary_address_country", "varchar", null, "LBL_PRIMARY_ADDRESS_COUNTRY",""));
		fields.put("alt_address_street", new Field("alt_address_street", "varchar", null, "LBL_ALT_ADDRESS_STREET",""));
		fields.put("alt_address_city", new Field("alt_address_city", "varchar", null, "LBL_ALT_ADDRESS_CITY",""));
		fields.put("alt_address_state", new Field("alt_address_state", "varchar", null, "LBL_ALT_ADDRESS_STATE",""));
		fields.put("alt_address_postalcode", new Field("alt_address_postalcode", "varchar", null, "LBL_ALT_ADDRESS_POSTALCODE",""));
		fields.put("alt_address_country", new Field("alt_address_country", "varchar", null, "LBL_ALT_ADDRESS_COUNTRY",""));
		fields.put("assistant", new Field("assistant", "varchar", null, "LBL_ASSISTANT",""));
		fields.put("assistant_phone", new Field("assistant_phone", "phone", null, "LBL_ASSISTANT_PHONE",""));
		// license_number and license_number_c are separate keys with separate Field objects, but
		// they share the label key LBL_LICENSE_NUMBER.
		fields.put("license_number", new Field("license_number","varchar",null, "LBL_LICENSE_NUMBER",""));
		// contact_id_c is the only field in this bean registered with an empty label key.
		fields.put("contact_id_c", new Field("contact_id_c", "id", null, "",""));
		fields.put("contact_name", new Field("contact_name", "relate", null, "LBL_CONTACT_NAME",""));
		fields.put("license_number_c", new Field("license_number_c","varchar",null, "LBL_LICENSE_NUMBER",""));
		// Both photo columns are plain varchar with no options and an empty default.
		fields.put("s_dl_photo_base64_c", new Field("s_dl_photo_base64_c","varchar",null, "LBL_S_DL_PHOTO_BASE64",""));
		fields.put("s_dl_photo_path_c", new Field("s_dl_photo_path_c","varchar",null, "LBL_S_DL_PHOTO_PATH_C",""));
		fields.put("businessname_c", new Field("businessname_c", "varchar", null, "LBL_BUSINESSNAME_C",""));
		fields.put("middlename_c", new Field("middlename_c", "varchar", null, "LBL_MIDDLENAME_C",""));
		
		// A 2x3 table for contacttype_c in which both rows hold "", "Buyer" and "Co-Buyer" in that
		// order, so each column pairs a value with itself.
		String contactTypeOptions[][] = new String[2][3];
		contactTypeOptions[0][0] = ""; contactTypeOptions[0][1] = "Buyer"; contactTypeOptions[0][2] = "Co-Buyer";
		contactTypeOptions[1][0] = ""; contactTypeOptions[1][1] = "Buyer"; contactTypeOptions[1][2] = "Co-Buyer";
		fields.put("contacttype_c", new Field("contacttype_c", "enum", contactTypeOptions, "LBL_CONTACTTYPE_C",""));
		// birthdate_c is the only date-typed field here; the audit columns above use datetime.
		fields.put("birthdate_c", new Field("birthdate_c", "date", null, "LBL_BIRTHDATE",""));
	}
}
