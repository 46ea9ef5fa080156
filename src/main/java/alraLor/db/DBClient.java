package alraLor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import alraLor.bean.UserPreferences;
import alraLor.communication.Communicator;
import alraLor.helper.AlertHelper;
import alraLor.helper.HtmlHelper;
import alraLor.soap.SOAPClient;

import java.util.ArrayList;
import java.util.UUID;
import java.util.Vector;

/*
 * Class DBclient, which contains method to operate in local DB
 * 
 * */

public class DBClient implements Communicator {
	/**
	 * Static, so every DBClient shares the last connection handed out by DBConnection.
	 */
	private static SQLiteDatabase db;
	private static SOAPClient soapClient = null;

	/*Constructor of class , creates database connection*/
	public DBClient( Context ctx ){
		db = DBConnection.getConnection( ctx );
		if( !UserPreferences.loaded )
			UserPreferences.loadPrefernces( ctx );
		// With saveSync on, local saves are also pushed to the server through this client; it
		// stays null if login fails, and local saves then go ahead without the push.
		if( UserPreferences.saveSync ){
			soapClient = new SOAPClient( UserPreferences.url ); 
			if ( SOAPClient.getSess_id() == null ){
				if( soapClient.login( UserPreferences.userName, UserPreferences.password )!= 1 )
					soapClient = null;
			}
		}
	}
	
	/*For local database no real login is done, returns 1 if the connection is open, otherwise 0 */	
	public int login(String username, String passworde) {
		return (db == null)?0:1;
	}
	
	//method to load record of module along with their data, according to given table fields
	public ArrayList<ArrayList<String[]>> getEntryList( String moduleName, String[] select_fields, String where,  int total, int offset, String orderBy, boolean performingSync) throws Exception {
		
		ArrayList<ArrayList<String[]>> data=new ArrayList<ArrayList<String[]>>();
		
		if (where == null)
		{
			where = "";
		}
		
		//replacing custom fields of table with existing data fields
		 where = where.replace("_cstm", "");
		 
		 // if this method isn't called from sync, add delete='0', while doing non delete query
		 if(!performingSync){
			 where += ((where.trim().equalsIgnoreCase(""))?"":" AND ") +moduleName.toLowerCase() + ".deleted='0'";
		 }
		 
		 
		//set orderby, if not given
		if (orderBy == null || orderBy.trim().equalsIgnoreCase("")){
			orderBy = "date_modified desc";
		}
		//add limit to query if parameters total and  offset is provided for limiting entry counts
		if (offset != -1 && total != -1){
			// The limit is appended to the order clause, giving for example "date_modified desc
			// limit 20,10" for offset 20 and total 10.
			orderBy += " limit " + offset + "," + total;				
		} 
		

		//fire  query to get cursor of entries
		Cursor cur = db.query( moduleName.toLowerCase(), select_fields, where, null, null, null, orderBy );
		
		//cheak for entries found or not
		if(cur.getCount()>0){
			//nove at first element
			cur.moveToFirst();
			
			// for each row of cursor
			for(int i=0;i<cur.getCount();i++){
				
				ArrayList<String[]> row = new ArrayList<String[]>();
				
				//for each column of row
				for(int j=0;j<cur.getColumnCount();j++){
					
					String[] column = new String[2];
					column[0]=cur.getColumnName(j);
					// Every value is read as a string, so numeric columns come back in text form
					// and null columns come back as null.
					column[1]=cur.getString(j);
					
					//add column field and name as array in row				
					row.add(column);						
				}
				
				//move to next row
				cur.moveToNext();
				//add content of row in main data arraylist
				data.add(row);
			}
		}
		//close cursor
		cur.close();
		return data;
	}
	
	//method to get to a particular record from table
	public ArrayList<String[]> getEntry(String moduleName, String[] select_fields, String id) throws Exception {
		
		ArrayList<String[]> data=new ArrayList<String[]>();
		
		//get cursor by query in selected table field as given for given id
		Cursor cur = db.query( moduleName.toLowerCase(), select_fields, "id=?", new String[]{ String.valueOf(id) }, null, null, null );
		
		//cheak for valid cursor with valid count
		if(cur.getCount()>0){
			
			//move cursor at first element
			cur.moveToFirst();
			
			// for each column in row
			for(int j=0;j<cur.getColumnCount();j++){
				String[] column = new String[2];
				column[0]=cur.getColumnName(j);
				column[1]=cur.getString(j);
				//add column field and name as array in data
				data.add(column);	
			}
		}
		//close cursor
		cur.close();		
		return data;
	}

	/*useful for module creation also: an insert is done when isNewWithID is set or the id field is empty, in which case a new id is generated. Otherwise the entry with the given id is updated*/
	public String setEntry(String moduleName, String[] name, String[] value, boolean isNewWithID, boolean performingsync )throws Exception{
		if(moduleName==null || name==null || value ==null)
			return "-1";
		ContentValues values = new ContentValues();
		String id = "";
		boolean insert = isNewWithID;
		// The caller's value array is changed in place: an empty id gets a new UUID and an empty
		// deleted becomes "0".
		for (int j = 0; j < name.length; j++) {
			// If name has no id field, id stays "" and any update matches no row.
			if(name[j].equalsIgnoreCase("id")) {
				id = value[j];
				if(id.equalsIgnoreCase("")){
					id = UUID.randomUUID().toString();	
					value[j] = id;
					isNewWithID = insert = true;
				}
				else{
					insert = isNewWithID;
				}
			}
			if(name[j].equalsIgnoreCase("deleted")){
				String delete = value[j];
				if(delete == null || delete.equalsIgnoreCase(""))
					value[j] = "0";
			}
			// Values go through HtmlHelper.spannedString before they are stored, so the local copy
			// holds that output rather than the raw input.
			values.put(name[j], HtmlHelper.spannedString(value[j]).toString());
		}
		long returnVal;
		if(!insert)
		{
			if(!performingsync)
			{
				// SyncOnSave 2 marks an update that is waiting to reach the server, and 1 marks an
				// insert; sync writes leave the flag alone.
				values.put("SyncOnSave", "2");
			}
			returnVal = db.update(moduleName.toLowerCase(), values, "id = ?", new String[]{ id });
			// An update that touched no rows counts as failure, the same as a failed insert.
			if(returnVal == 0)
				returnVal = -1;
		}
		else
		{
			if(!performingsync)
			{
				values.put("SyncOnSave", "1");
			}
			returnVal = db.insert(moduleName.toLowerCase(), null, values);
		}
        
		if(returnVal != -1){
			
			if(UserPreferences.saveSync && soapClient != null && !performingsync)
			{
				try
				{
					// After a successful push the flag goes back to 0. If the push fails the flag
					// stays set and the local id is still returned.
					soapClient.setEntry(moduleName, name, value, isNewWithID, performingsync);
					ContentValues flagValues = new ContentValues();
					flagValues.put("SyncOnSave", "0");
					returnVal = db.update(moduleName.toLowerCase(), flagValues, "id = ?", new String[]{ id });
				}
				catch(Exception ex)
				{
					AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
				}				
			}
			return id;
		}
		return "-1";
	}
	/*it is method to create or insert list of record at once.*/
	public String[] setEntryList( String moduleName, Vector<String[]> nameLists, Vector<String[]> valueLists, boolean[] isNewWithIDs, boolean performingSync) {
		String[] ids = new String[nameLists.size()]; 
		for(int i = 0;i<nameLists.size();i++){
			try{
				// A failure on one entry is logged and recorded as "-1" without stopping the rest
				// of the list.
				ids[i] = setEntry(moduleName,nameLists.get(i),valueLists.get(i), isNewWithIDs[i], performingSync);
			}
			catch (Exception ex)
			{
				AlertHelper.logError( ex.getClass().getCanonicalName(),  ex.getMessage() );
				ids[i] = "-1";
			}
		}
		return ids;
	}

	/* Method return total number of entries in description table*/
	public long getEntriesCount( String moduleName, String where, boolean performingsync ) throws Exception {
		
		if (where == null)
		{
			where = "";
		}

		 where = where.replace("_cstm", "");
		 
		 // Uses the same where rewriting as getEntryList, so counts agree with listed rows.
		 if(!performingsync){
			 where += ((where.trim().equalsIgnoreCase(""))?"":" AND ") + moduleName.toLowerCase() + ".deleted='0'";
		 }
		 
		 // This counts rows by loading a full cursor, so the cost grows with the size of the
		 // match.
		 Cursor cur = db.query( moduleName.toLowerCase(), null, where, null, null, null, null );
		 long count = cur.getCount();
		 cur.close();
		 return count;
	}

	/*method to create and fire query to create relationship between different modules*/
	public String setRelationship(String FromModule, String FromID,
			String ToModule, String ToIDs) throws Exception {
		/*TODO Code for Module relationships in DB*/
		return null;
	}

	/*method to get the first related record id through relationship for a module*/
	public String[] getRelationships(String FromModule, String FromID,
			String ToModule) throws Exception {
		String[] id = new String[0];
		String table = null; 
		
		// Only these two Opportunities relations have a local join table; any other pair gives an
		// empty array.
		if(FromModule.equalsIgnoreCase("Opportunities")){
			if(ToModule.equalsIgnoreCase("CFM_CoBuyer")){
				table = "Opportunity_CoBuyer";
			}
			else if(ToModule.equalsIgnoreCase("Trd_TradeIns")){
				table = "Opportunity_TradeIns";
			}
			if(table != null){
				Cursor cur = db.query( table.toLowerCase(), new String[]{"rhs_id"}, "lhs_id=?", new String[]{ String.valueOf(FromID) }, null, null, null );
				if(cur.getCount()>0){
					cur.moveToFirst();
					id = new String[1];
					// Returns the first non-null rhs_id. If all of them are null, the one slot is
					// left null.
					for(int i=0;i<cur.getCount();i++){
						id[0] = cur.getString(0);
						if(id[0]!=null)
							break;
						cur.moveToNext();
					}
					cur.close();
					return id;
				}
				cur.close();
			}
		}
		
		return id;
	}
	
	public void executeRawQuery(String query){
		db.execSQL(query);
	}

	@Override
	public void resetSyncFlag(String tableName) {
		// Clears the pending-sync flag on every row of the table.
		db.execSQL("UPDATE "+tableName.toLowerCase()+" SET SyncOnSave='0'");
	}

}
