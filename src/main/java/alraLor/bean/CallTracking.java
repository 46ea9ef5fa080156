/*
 * Describes a "Call_Tracking" record as a SugarBean whose only behaviour is its constructor, which
 * puts each field into the inherited fields map under its own name, with a type string and a label
 * key. No field here gets an option table: every options argument is null. The fields cover the
 * call itself (timing, numbers, status, recording), then the caller, agent, account and store,
 * plus an opportunity_id_c id, a monitored flag and a rating. The constructor ends by removing a
 * SyncOnSave entry from that same map, so it is absent from this bean's fields whether or not the
 * superclass put it there.
 */
package alraLor.bean;

import android.content.Context;

public class CallTracking extends SugarBean {

    public CallTracking(Context context) {
        super(context);
        moduleName = "Call_Tracking";
        // The fields available in this bean.
        fields.put("id", new Field("id", "id", null, "LBL_ID", ""));
        fields.put("name", new Field("name", "varchar", null, "LBL_NAME", ""));
        fields.put("date_entered", new Field("date_entered", "datetime", null, "LBL_DATE_ENTERED", ""));
        fields.put("date_modified", new Field("date_modified", "datetime", null, "LBL_DATE_MODIFIED", ""));
        // modified_user_id and created_by carry the type string "assigned_user_name" rather than
        // "id", unlike the same-named fields in the other beans.
        fields.put("modified_user_id", new Field("modified_user_id", "assigned_user_name", null, "LBL_MODIFIED_ID", ""));
        fields.put("created_by", new Field("created_by", "assigned_user_name", null, "LBL_CREATED_ID", ""));
        fields.put("description", new Field("description", "text", null, "LBL_DESCRIPTION", ""));
        fields.put("deleted", new Field("deleted", "bool", null, "LBL_DELETED", "0"));
        fields.put("assigned_user_id", new Field("assigned_user_id", "relate", null, "LBL_ASSIGNED_TO_ID", ""));
        fields.put("call_id", new Field("call_id", "varchar", null, "LBL_CALL_ID", ""));
        fields.put("call_source", new Field("call_source", "varchar", null, "LBL_CALL_SOURCE", ""));
        fields.put("call_type", new Field("call_type", "varchar", null, "LBL_CALL_TYPE", ""));
        fields.put("event_name", new Field("event_name", "varchar", null, "LBL_EVENT_NAME", ""));
        // event_timestamp is typed varchar, so its value is held as plain text rather than as a
        // datetime.
        fields.put("event_timestamp", new Field("event_timestamp", "varchar", null, "LBL_EVENT_TIMESTAMP", ""));
        // call_start and call_end are datetime, while the conversation_start, conversation_end and
        // conversation_duration fields below are varchar; call_duration is the only int among the
        // timing fields.
        fields.put("call_start", new Field("call_start", "datetime", null, "LBL_CALL_START", ""));
        fields.put("call_end", new Field("call_end", "datetime", null, "LBL_CALL_END", ""));
        fields.put("call_duration", new Field("call_duration", "int", null, "LBL_CALL_DURATION", ""));
        fields.put("conversation_start", new Field("conversation_start", "varchar", null, "LBL_CONVERSATION_START", ""));
        fields.put("conversation_end", new Field("conversation_end", "varchar", null, "LBL_CONVERSATION_END", ""));
        fields.put("conversation_duration", new Field("conversation_duration", "varchar", null, "LBL_CONVERSATION_DURATION", ""));
        // profile_link, web_reference and call_recording_url use the type "url";
        // agent_voice_notes_url, though it names a URL, is varchar.
        fields.put("profile_link", new Field("profile_link", "url", null, "LBL_PROFILE_LINK", ""));
        fields.put("termination_cause", new Field("termination_cause", "varchar", null, "LBL_TERMINATION_CAUSE", ""));
        fields.put("in_lead_tracker_info", new Field("in_lead_tracker_info", "varchar", null, "LBL_IN_LEAD_TRACKER_INFO", ""));
        fields.put("web_reference", new Field("web_reference", "url", null, "LBL_WEB_REFERENCE", ""));
        fields.put("service", new Field("service", "varchar", null, "LBL_SERVICE", ""));
        fields.put("follow_up_code", new Field("follow_up_code", "varchar", null, "LBL_FOLLOW_UP_CODE", ""));
        // The caller block is all varchar, including caller_do_not_call, so even that flag is kept
        // as text rather than as bool.
        fields.put("caller_id", new Field("caller_id", "varchar", null, "LBL_CALLER_ID", ""));
        fields.put("caller_phone_type", new Field("caller_phone_type", "varchar", null, "LBL_CALLER_PHONE_TYPE", ""));
        fields.put("caller_full_name", new Field("caller_full_name", "varchar", null, "LBL_CALLER_FULL_NAME", ""));
        fields.put("caller_first_name", new Field("caller_first_name", "varchar", null, "LBL_CALLER_FIRST_NAME", ""));
        fields.put("caller_last_name", new Field("caller_last_name", "varchar", null, "LBL_CALLER_LAST_NAME", ""));
        fields.put("caller_address_city", new Field("caller_address_city", "varchar", null, "LBL_CALLER_ADDRESS_CITY", ""));
        fields.put("caller_address_state", new Field("caller_address_state", "varchar", null, "LBL_CALLER_ADDRESS_STATE", ""));
        fields.put("caller_address_postalcode", new Field("caller_address_postalcode", "varchar", null, "LBL_CALLER_ADDRESS_POSTALCODE", ""));
        fields.put("caller_address_country", new Field("caller_address_country", "varchar", null, "LBL_CALLER_ADDRESS_COUNTRY", ""));
        fields.put("caller_address", new Field("caller_address", "varchar", null, "LBL_CALLER_ADDRESS", ""));
        fields.put("caller_email_address", new Field("caller_email_address", "varchar", null, "LBL_CALLER_EMAIL_ADDRESS", ""));
        fields.put("caller_do_not_call", new Field("caller_do_not_call", "varchar", null, "LBL_CALLER_DO_NOT_CALL", ""));
        fields.put("number_id", new Field("number_id", "varchar", null, "LBL_NUMBER_ID", ""));
        // phone_number, destination_number, call_tfn and call_redirect_number are typed "phone",
        // while cell_number further down is varchar.
        fields.put("phone_number", new Field("phone_number", "phone", null, "LBL_PHONE_NUMBER", ""));
        fields.put("number_label", new Field("number_label", "varchar", null, "LBL_NUMBER_LABEL", ""));
        fields.put("destination_number", new Field("destination_number", "phone", null, "LBL_DESTINATION_NUMBER", ""));
        fields.put("branding_name", new Field("branding_name", "varchar", null, "LBL_BRANDING_NAME", ""));
        fields.put("user_defined", new Field("user_defined", "varchar", null, "LBL_USER_DEFINED", ""));
        // The agent block is all varchar, including agent_email_address.
        fields.put("agent_code", new Field("agent_code", "varchar", null, "LBL_AGENT_CODE", ""));
        fields.put("agent_username", new Field("agent_username", "varchar", null, "LBL_AGENT_USERNAME", ""));
        fields.put("agent_first_name", new Field("agent_first_name", "varchar", null, "LBL_AGENT_FIRST_NAME", ""));
        fields.put("agent_last_name", new Field("agent_last_name", "varchar", null, "LBL_AGENT_LAST_NAME", ""));
        fields.put("agent_department", new Field("agent_department", "varchar", null, "LBL_AGENT_DEPARTMENT", ""));
        fields.put("agent_store", new Field("agent_store", "varchar", null, "LBL_AGENT_STORE", ""));
        fields.put("agent_email_address", new Field("agent_email_address", "varchar", null, "LBL_AGENT_EMAIL_ADDRESS", ""));
        fields.put("agent_voice_notes_url", new Field("agent_voice_notes_url", "varchar", null, "LBL_AGENT_VOICE_NOTES_URL", ""));
        // account_id is varchar, not "id", like the rest of the account block.
        fields.put("account_id", new Field("account_id", "varchar", null, "LBL_ACCOUNT_ID", ""));
        fields.put("account_name", new Field("account_name", "varchar", null, "LBL_ACCOUNT_NAME", ""));
        fields.put("account_address_city", new Field("account_address_city", "varchar", null, "LBL_ACCOUNT_ADDRESS_CITY", ""));
        fields.put("account_address_state", new Field("account_address_state", "varchar", null, "LBL_ACCOUNT_ADDRESS_STATE", ""));
        fields.put("account_address_postalcode", new Field("account_address_postalcode", "varchar", null, "LBL_ACCOUNT_ADDRESS_POSTALCODE", ""));
        fields.put("account_address_country", new Field("account_address_country", "varchar", null, "LBL_ACCOUNT_ADDRESS_COUNTRY", ""));
        fields.put("account_address", new Field("account_address", "varchar", null, "LBL_ACCOUNT_ADDRESS", ""));
        fields.put("account_partner_id", new Field("account_partner_id", "varchar", null, "LBL_ACCOUNT_PARTNER_ID", ""));
        fields.put("account_provider", new Field("account_provider", "varchar", null, "LBL_ACCOUNT_PROVIDER", ""));
        fields.put("account_email_address", new Field("account_email_address", "varchar", null, "LBL_ACCOUNT_EMAIL_ADDRESS", ""));
        // store_id is varchar too, matching the other store fields.
        fields.put("store_id", new Field("store_id", "varchar", null, "LBL_STORE_ID", ""));
        fields.put("store_name", new Field("store_name", "varchar", null, "LBL_STORE_NAME", ""));
        fields.put("store_address_city", new Field("store_address_city", "varchar", null, "LBL_STORE_ADDRESS_CITY", ""));
        fields.put("store_address_state", new Field("store_address_state", "varchar", null, "LBL_STORE_ADDRESS_STATE", ""));
        fields.put("store_address_postalcode", new Field("store_address_postalcode", "varchar", null, "LBL_STORE_ADDRESS_POSTALCODE", ""));
        fields.put("store_address_country", new Field("store_address_country", "varchar", null, "LBL_STORE_ADDRESS_COUNTRY", ""));
        fields.put("store_address", new Field("store_address", "varchar", null, "LBL_STORE_ADDRESS", ""));
        fields.put("store_email_address", new Field("store_email_address", "varchar", null, "LBL_STORE_EMAIL_ADDRESS", ""));
        // These caller and call fields are put after the store block rather than with the earlier
        // caller and call fields.
        fields.put("caller_middle_name", new Field("caller_middle_name", "varchar", null, "LBL_CALLER_MIDDLE_NAME", ""));
        fields.put("cell_number", new Field("cell_number", "varchar", null, "LBL_CELL_NUMBER", ""));
        fields.put("caller_type", new Field("caller_type", "varchar", null, "LBL_CALLER_TYPE", ""));
        fields.put("call_status", new Field("call_status", "varchar", null, "LBL_CALL_STATUS", ""));
        fields.put("call_recording_url", new Field("call_recording_url", "url", null, "LBL_CALL_RECORDING_URL", ""));
        fields.put("call_tfn", new Field("call_tfn", "phone", null, "LBL_CALL_TFN", ""));
        fields.put("call_redirect_number", new Field("call_redirect_number", "phone", null, "LBL_CALL_REDIRECT_NUMBER", ""));
        // Apart from id, opportunity_id_c is the only field typed "id", and it is given an empty
        // label argument.
        fields.put("opportunity_id_c", new Field("opportunity_id_c", "id", null, "", ""));
        // monitored is bool like deleted, but its fifth argument is empty where deleted's is "0".
        fields.put("monitored", new Field("monitored", "bool", null, "LBL_MONITORED", ""));
        fields.put("rating", new Field("rating", "int", null, "LBL_RATING", ""));
        // Runs after every put, so the constructor's result is fixed here: the fields map holds no
        // SyncOnSave entry, whatever the superclass added.
        fields.remove("SyncOnSave");
    }

}
