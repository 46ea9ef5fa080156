/*
 * Describes a "Meetings" record as a SugarBean: the constructor puts each field into the inherited
 * fields map under its own name, with a type string and a label key, and gives status and
 * appointment_type_c two-row option tables. getRelatedOpportunity reads parent_id from that map
 * and loads an Opportunity with it, logging rather than throwing when that fails. setHeld and
 * setReschedule change values through updateFieldValue and then call save(false), returning its
 * result and letting its exceptions reach the caller. The field names those methods use must match
 * the keys put in the constructor.
 */
package alraLor.bean;

import android.content.Context;

import alraLor.helper.AlertHelper;
import alraLor.helper.DateHelper;

public class Appointment extends SugarBean {

    public Appointment(Context context) {
        super(context);
        moduleName = "Meetings";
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
        fields.put("assigned_user_id", new Field("assigned_user_id", "id", null, "LBL_ASSIGNED_TO_ID", ""));
        fields.put("assigned_user_name", new Field("assigned_user_name", "relate", null, "LBL_ASSIGNED_TO_NAME", ""));
        fields.put("location", new Field("location", "varchar", null, "LBL_LOCATION", ""));
        fields.put("duration_hours", new Field("duration_hours", "int", null, "LBL_DURATION_HOURS", ""));
        fields.put("duration_minutes", new Field("duration_minutes", "int", null, "LBL_DURATION_MINUTES", ""));
        fields.put("date_start", new Field("date_start", "datetime", null, "LBL_DATE", ""));
        fields.put("date_end", new Field("date_end", "date", null, "LBL_DATE_END", ""));
        fields.put("parent_type", new Field("parent_type", "varchar", null, "LBL_LIST_RELATED_TO", ""));
        // The table pairs row 0 and row 1 by column index, so column 2 pairs "Held" with
        // "Completed"; it is sized to eight columns and all eight are filled below.
        String[][] options = new String[2][8];
        // The stored value "Planned" is shown as "Scheduled"; setReschedule writes the label
        // "Scheduled", which save sends as "Planned".
        options[0][0] = "Planned"; options[1][0] = "Scheduled";
        options[0][1] = "Confirmed"; options[1][1] = "Confirmed";
        // The stored value "Held" is shown as "Completed", and setHeld writes the label
        // "Completed", which save sends as "Held".
        options[0][2] = "Held"; options[1][2] = "Completed";
        options[0][3] = "No-Show-Rescheduled"; options[1][3] = "No-Show Rescheduled";
        options[0][4] = "No-Show-Cancelled"; options[1][4] = "No-Show Cancelled";
        options[0][5] = "No-Show"; options[1][5] = "No-Show";
        options[0][6] = "Deferred"; options[1][6] = "Deferred";
        options[0][7] = "Cancelled"; options[1][7] = "Cancelled";
        fields.put("status", new Field("status", "enum", options, "LBL_STATUS", ""));
        fields.put("parent_id", new Field("parent_id", "id", null, "LBL_LIST_RELATED_TO", ""));
        fields.put("reminder_time", new Field("reminder_time", "int", null, "LBL_REMINDER_TIME", ""));
        fields.put("outlook_id", new Field("outlook_id", "varchar", null, "LBL_OUTLOOK_ID", ""));
        fields.put("contact_name", new Field("contact_name", "relate", null, "LBL_CONTACT_NAME", ""));
        fields.put("contact_id_c", new Field("contact_id_c", "id", null, "LBL_LIST_RELATED_TO", ""));
        fields.put("contact_related_to_c", new Field("contact_related_to_c", "relate", null, "LBL_CONTACT_RELATED_TO", ""));
        // The variable is reused for a new 2-by-3 table; the status Field already holds the
        // earlier array, so this reassignment leaves it unchanged.
        options = new String[2][3];
        options[0][0] = "First Visit"; options[1][0] = "First Visit";
        options[0][1] = "Be-Back"; options[1][1] = "Be-Back";
        options[0][2] = "Service"; options[1][2] = "Service";
        // Both rows hold the same strings here, so each appointment type has identical value and
        // label.
        fields.put("appointment_type_c", new Field("appointment_type_c", "enum", options, "LBL_APPOINTMENT_TYPE", ""));
    }

    /**
     * Method to get the Opportunity related to this appointment.
     * @return Opportunity, left unfilled if retrieving it fails.
     */
    public Opportunity getRelatedOpportunity(){
        // The Opportunity is created before the try, so one is returned even when retrieve throws;
        // parent_id is passed as it stands, without checking parent_type.
        Opportunity opp = new Opportunity(con);
        try{
            opp.retrieve(fields.get("parent_id").value);
        }catch(Exception e){
            // Only the exception's class name and message are logged, and the caller gets no sign
            // that the lookup failed.
            AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
        }
        return opp;
    }

    public String setHeld() throws Exception {
        // Writes the display label "Completed"; save sends its stored value "Held".
        updateFieldValue("status", "Completed");
        // Returns whatever save(false) returns; an exception from updateFieldValue or save passes
        // to the caller.
        return save(false);
    }

    public String setReschedule(String date) throws Exception {
        updateFieldValue("status", "Scheduled");
        // The date is converted by DateHelper.toDB before being stored; if that throws, status has
        // already been set to "Scheduled" on this bean but save is never reached.
        updateFieldValue("date_start", DateHelper.toDB(date));
        // Both changes are made in memory first, so a single save sends them together.
        return save(false);
    }

}
