/*
 * Describes a "Campaigns" record as a SugarBean with a short field list, and offers
 * getActiveCampaignsList, which counts the active, undeleted campaigns, fetches them and returns
 * their ids and trimmed names as a two-row table, or an empty table if any step fails.
 */
package alraLor.bean;

import android.content.Context;

import alraLor.helper.AlertHelper;

public class Campaigns extends SugarBean {

    public Campaigns(Context context) {
        super(context);
        moduleName = "Campaigns";
        // The fields available in this bean.
        fields.put("id", new Field("id", "id", null, "LBL_ID", ""));
        fields.put("name", new Field("name", "varchar", null, "LBL_SUBJECT", ""));
        fields.put("date_entered", new Field("date_entered", "datetime", null, "LBL_DATE_ENTERED", ""));
        fields.put("date_modified", new Field("date_modified", "datetime", null, "LBL_DATE_MODIFIED", ""));
        fields.put("modified_user_id", new Field("modified_user_id", "id", null, "LBL_MODIFIED_ID", ""));
        fields.put("created_by", new Field("created_by", "id", null, "LBL_CREATED_ID", ""));
        fields.put("deleted", new Field("deleted", "bool", null, "LBL_DELETED", "0"));
        fields.put("assigned_user_id", new Field("assigned_user_id", "relate", null, "LBL_ASSIGNED_TO_ID", ""));
        fields.put("start_date", new Field("start_date", "datetime", null, "LBL_DATE", ""));
        fields.put("end_date", new Field("end_date", "date", null, "LBL_DATE_END", ""));
        // status is an enum but given no option table, unlike the status fields of the Calls and
        // Meetings beans.
        fields.put("status", new Field("status", "enum", null, "LBL_STATUS", ""));
    }

    /**
     * Method for get active campaigns.
     * @return String[][] with the campaign ids in row 0 and the trimmed names in row 1;
     *         empty rows if retrieving fails.
     */
    public String[][] getActiveCampaignsList(){
        String[][] campaigns;
        try{
            // Only rows with status 'Active' and deleted '0' match; the same clause is used for
            // both the count and the fetch.
            String where = "campaigns.status = 'Active' AND campaigns.deleted = '0'";
            // The count is narrowed to int and passed to retrieveAll with 0, so the fetch is sized
            // by how many rows matched.
            int recordsCount = (int) getRecordsCount(where,true);
            SugarBean[] beans = retrieveAll(where, null, 0, recordsCount);
            // Ids and names share a column index; for two campaigns, ids go to [0][0] and [0][1]
            // and names to [1][0] and [1][1].
            campaigns = new String[2][beans.length];

            for(int i = 0; i < beans.length; i++){
                campaigns[0][i] = beans[i].fields.get("id").value;
                campaigns[1][i] = beans[i].fields.get("name").value;
                // If a name is null, trim throws and the catch below discards all rows gathered so
                // far.
                campaigns[1][i] = campaigns[1][i].trim();
            }
        }catch(Exception e){
            // On any failure the result is a 2-by-0 array, never null, so callers can read both
            // rows without a null check.
            campaigns = new String[2][0];
            AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
        }

        return campaigns;
    }

}
