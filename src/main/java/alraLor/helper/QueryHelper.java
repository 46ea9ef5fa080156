/*
 * Builds SQL fragments that limit records by the user's role access and assigned user, gives
 * today's date bounds, and returns My Day counts as strings. Preferences are loaded on demand
 * before the role lookup.
 */
package alraLor.helper;

import android.content.Context;
import android.database.DatabaseUtils;

import alraLor.bean.SugarBean;
import alraLor.bean.UserPreferences;

public class QueryHelper {

	public static String getUserWhere(Context con, String table, boolean myDay) {
		if(!UserPreferences.loaded) {
			UserPreferences.loadPrefernces(con);
		}
		
		int access = 0;
		if(UserPreferences.roles != null && UserPreferences.roles.get(table) != null) {
			access = UserPreferences.roles.get(table).list;
		}
				
		// With myDay false, access 0, 1 or 89 and above gives "1=1", a negative value gives "1=0",
		// and anything else gives an IN filter; with myDay true the result is always filtered.
		// Only access 80 with team ids lists every member, e.g. "leads.assigned_user_id IN
		// ('a','b')"; otherwise only the user's own id is listed.
		if(myDay || (access < 89 && access != 0 && access != 1)) {
			if(!myDay && access < 0) {
				return "1=0";
			}
			
			String where = table + ".assigned_user_id IN (";
			char separator = 0;
			
			if(UserPreferences.team_mem_IDs != null && access == 80) {
				for(int i = 0; i < UserPreferences.team_mem_IDs.length; i++) {
					
					// The zero char marks the first id, which is written without a comma.
					if(separator==0) {
						where += DatabaseUtils.sqlEscapeString(String.valueOf(UserPreferences.team_mem_IDs[i]));
					} else {
						where += separator + DatabaseUtils.sqlEscapeString(String.valueOf(UserPreferences.team_mem_IDs[i]));
					}
					
					separator = ',';	
				}
			} else  {
				where += DatabaseUtils.sqlEscapeString(String.valueOf(UserPreferences.userID));
			}
			
			where += ")";
			return where;
		} else {
			return "1=1";
		}		
	}

	public static String[] getTodayTimeBounds() {
		
		String[] bounds = {DateHelper.toDB(DateHelper.getCurrentDisplayDate()+" 00:00 AM"),DateHelper.toDB(DateHelper.getCurrentDisplayDate()+" 11:59 PM")};
		bounds[1] = bounds[1].replaceAll(":00",":59");
		return bounds;
	}
	
	public static String getCountForMyDay(SugarBean bean, String key) throws Exception {
		long rec = bean.getRecordsCountMyDay(key);
		// A negative count is reported as "0".
		if(rec < 0) {
			rec = 0;
		}
		return rec+"";
		
	}

	/**
	 * Expects parseMydayCounts to have set myDayCounts.
	 */
	public static String getCountForMyDay(String key) throws Exception {
		return MydayHelper.myDayCounts.getCountFromKey(key)+"";
		
	}

		
}
