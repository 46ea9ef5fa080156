/*
 * Reads user records and returns their ids and display names as two parallel arrays. getUsersList
 * counts the records, retrieves them sorted by full name, and keeps each entry that has an id and
 * a non-blank name. The sort expression depends on the kind of client held in the inherited com
 * field.
 */
package alraLor.bean;

import android.content.Context;

import alraLor.db.DBClient;
import alraLor.helper.AlertHelper;

import java.util.ArrayList;

public class User extends SugarBean {

	public User(Context context) {
		super(context);
		moduleName = "Users";
		
		fields.put("id", new Field("id", "id", null, "", ""));
		fields.put("first_name", new Field("first_name", "varchar", null, "", ""));
		fields.put("last_name", new Field("last_name", "varchar", null, "", ""));
	}

	/**
	 * List of Users
	 * 
	 * @return String[][] Array list of user ID as array[0] and user name as array[1]
	 */
	public String[][] getUsersList() {
			String[][] usersList = null;
		ArrayList<String> usersIDs = new ArrayList<String>();
		ArrayList<String> usersNames = new ArrayList<String>();

		try {
			// The total count serves as the retrieve limit, so all users are fetched in one call
			// starting at offset 0.
			int rowsCount = (int) getRecordsCount(null, true);
	      SugarBean[] users;
	      // A DBClient uses the || operator for string joining, while any other client gets the
	      // CONCAT form. Both forms sort by first name, then a space, then last name.
	      if(com instanceof DBClient) {
	         users = retrieveAllForSync(null, "users.first_name||' '||users.last_name asc", 0,
                  rowsCount);
	      }
	      else {
	         users = retrieveAllForSync(null, "CONCAT(users.first_name,' ' ,users.last_name) asc", 0,
                  rowsCount);
	      }
			
			for (int i = 0; i < users.length; i++) {
	         String userId = users[i].fields.get("id").value;
	         String userName = users[i].fields.get("first_name").value+" "+users[i].fields.get("last_name").value;
	         
	         // Entries with a missing id or a name that is blank after trimming are skipped, so
	         // index i in both result rows always refers to the same kept user.
	         if(!(userId==null || userName==null || userName.trim().equalsIgnoreCase(""))) {
	            usersIDs.add(userId);
               usersNames.add(userName.trim());	            
	         }
			} 
		
		} catch (Exception ex) {
			// Any failure returns an empty 2 by 0 array and discards users already collected, so
			// callers can still read rows 0 and 1 safely.
			usersList = new String[2][0];
			AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
		}
		
		if (usersList == null) {
			// Row 0 gets the ids and row 1 the trimmed names, in the order they were retrieved.
			usersList = new String[2][usersIDs.size()];
			for (int i = 0; i < usersIDs.size(); i++) {
				usersList[0][i] = usersIDs.get(i);
            usersList[1][i] = usersNames.get(i);
			}
		}
		return usersList;
	}
}
