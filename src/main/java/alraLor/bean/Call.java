/*
 * Describes a "Calls" record as a SugarBean: the constructor fills the inherited fields map with
 * each field under its own name, a type string and a label key, and gives status and direction
 * two-row option tables. It adds contact, email, phone, purchase and tracking fields on top of the
 * common audit fields. getRelatedOpportunity loads an Opportunity from parent_id and logs any
 * failure instead of throwing. setHeld and setReschedule set status, and for rescheduling also
 * date_start, through updateFieldValue, then return the result of save(false) and let its
 * exceptions reach the caller.
 */
package alraLor.bean;

import android.content.Context;

import alraLor.helper.AlertHelper;
import alraLor.helper.DateHelper;

public class Call extends SugarBean {

    public Call(Context context) {
        super(context);
        moduleName = "Calls";
        // The fields available in this bean.
        fields.put("id", new Field("id", "id", null, "LBL_ID", ""));
        fields.put("name", new Field("name", "varchar", null, "LBL_SUBJECT", ""));
        fields.put("date_entered", new Field("date_entered", "datetime", null, "LBL_DATE_ENTERED", ""));
        fields.put("date_modified", new Field("date_modified", "datetime", null, "LBL_DATE_MODIFIED", ""));
        fields.put("modified_user_id", new Field("modified_user_id", "id", null, "LBL_MODIFIED_ID", ""));
        fields.put("modified_by_name", new Field("modified_by_name", "relate", null, "LBL_MODIFIED_NAME", ""));
        fields.put("created_by", new Field("created_by", "id", null, "LBL_CREATED_ID", ""));
        fields.put("created_by_name", new Field("created_by_name", "relate", null, "LBL_CREATED", ""));
        fields.put("description", new Field("description", "text", null, "LBL_DESCRIPTION", ""));
        fields.put("deleted", new Field("deleted", "bool", null, "LBL_DELETED", "0"));
        // Here assigned_user_id is given the type "relate" rather than "id".
        fields.put("assigned_user_id", new Field("assigned_user_id", "relate", null, "LBL_ASSIGNED_TO_ID", ""));
        fields.put("assigned_user_name", new Field("assigned_user_name", "relate", null, "LBL_ASSIGNED_TO_NAME", ""));
        fields.put("duration_hours", new Field("duration_hours", "int", null, "LBL_DURATION_HOURS", ""));
        fields.put("duration_minutes", new Field("duration_minutes", "int", null, "LBL_DURATION_MINUTES", ""));
        fields.put("date_start", new Field("date_start", "datetime", null, "LBL_DATE", ""));
        fields.put("date_end", new Field("date_end", "date", null, "LBL_DATE_END", ""));
        fields.put("parent_type", new Field("parent_type", "varchar", null, "LBL_PARENT_TYPE", ""));
        // Five columns pair row 0 with row 1 by index: column 0 pairs "Planned" with "Scheduled"
        // and column 4 pairs "Held" with "Completed", the two labels setReschedule and setHeld
        // write.
        String[][] options = new String[2][5];
        options[0][0] = "Planned"; options[1][0] = "Scheduled";
        options[0][1] = "Left_Message"; options[1][1] = "Left Message";
        options[0][2] = "Deferred"; options[1][2] = "Deferred";
        options[0][3] = "Not Held"; options[1][3] = "Not Held";
        options[0][4] = "Held"; options[1][4] = "Completed";
        fields.put("status", new Field("status", "enum", options, "LBL_STATUS", ""));
        // The variable is reused for a new 2-by-2 table; status keeps the array it was given, so
        // this does not alter its options.
        options = new String[2][2];
        options[0][0] = "Inbound"; options[1][0] = "Inbound";
        options[0][1] = "Outbound"; options[1][1] = "Outbound";
        // Both rows are identical, so each direction has the same value and label.
        fields.put("direction", new Field("direction", "enum", options, "LBL_DIRECTION", ""));
        fields.put("parent_id", new Field("parent_id", "id", null, "LBL_LIST_RELATED_TO_ID", ""));
        fields.put("reminder_time", new Field("reminder_time", "int", null, "LBL_REMINDER_TIME", ""));
        fields.put("outlook_id", new Field("outlook_id", "varchar", null, "LBL_OUTLOOK_ID", ""));
        fields.put("contact_name", new Field("contact_name", "relate", null, "LBL_CONTACT_NAME", ""));
        fields.put("purchase_date", new Field("purchase_date", "date", null, "", ""));
        fields.put("process_wf_c", new Field("process_wf_c", "varchar", null, "LBL_PROCESS_WF", ""));
        fields.put("contact_id_c", new Field("contact_id_c", "varchar", null, "LBL_CONTACT_ID", ""));
        fields.put("email_c", new Field("email_c", "varchar", null, "LBL_EMAIL", ""));
        fields.put("account_manager_c", new Field("account_manager_c", "varchar", null, "LBL_ACCOUNT_MANAGER", ""));
        fields.put("recording_url_c", new Field("recording_url_c", "varchar", null, "LBL_recording_url_c", ""));
        fields.put("call_tracking_id_c", new Field("call_tracking_id_c", "varchar", null, "LBL_call_tracking_id_c", ""));
        fields.put("first_name", new Field("first_name", "varchar", null, "LBL_FIRST_NAME", ""));
        fields.put("last_name", new Field("last_name", "varchar", null, "LBL_LAST_NAME", ""));
        fields.put("phone_mobile", new Field("phone_mobile", "varchar", null, "LBL_PHONE_MOBILE", ""));
        fields.put("phone_home", new Field("phone_home", "varchar", null, "LBL_PHONE_HOME", ""));
        fields.put("phone_work", new Field("phone_work", "varchar", null, "LBL_PHONE_WORK", ""));
    }

    /**
     * Method to get the Opportunity related to this call.
     * @return Opportunity, left unfilled if retrieving it fails.
     */
    public Opportunity getRelatedOpportunity(){
        // The Opportunity is created before the try, so a caller always gets an object back,
        // loaded or not; parent_type is not consulted.
        Opportunity opp = new Opportunity(con);
        try{
            opp.retrieve(fields.get("parent_id").value);
        }catch(Exception e){
            // Only the exception's class name and message are logged; the caller cannot tell from
            // the return value that retrieve failed.
            AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
        }
        return opp;
    }

    public String setHeld() throws Exception {
        // Writes the label "Completed"; save sends its stored value "Held".
        updateFieldValue("status", "Completed");
        // Returns the result of save(false); any exception from updateFieldValue or save
        // propagates.
        return save(false);
    }

    public String setReschedule(String date) throws Exception {
        updateFieldValue("status", "Scheduled");
        // The date passes through DateHelper.toDB before storage; if that throws, status is
        // already "Scheduled" on this bean but nothing is saved.
        updateFieldValue("date_start", DateHelper.toDB(date));
        // One save sends the status and date changes together.
        return save(false);
    }

}
