/*
 * Declares the record operations that both the local SQLite client and the SOAP client provide, so
 * CommunicationFactory can return either one behind this type. The factory returns null unless
 * login returned 1.
 */
package alraLor.communication;

import java.util.ArrayList;
import java.util.Vector;

/**
 *  Interface Communicator defining all the communication methods 
 *
 */
public interface Communicator {

	public int login( String username, String passworde );
	/**
	 * Each row is a list of {column name, value} pairs. In DBClient, -1 for total or offset means
	 * no limit, and performingSync drops the deleted='0' filter.
	 */
	public ArrayList<ArrayList<String[]>> getEntryList( String moduleName,
			String[] select_fields, String where, int total, int offset,
			String orderBy, boolean performingSync) throws Exception; 
	public ArrayList<String[]> getEntry( String moduleName,
			String[] select_fields, String id ) throws Exception;
	public String setEntry( String moduleName, String[] name, String[] value, boolean isNewWithID, boolean performingsync ) throws Exception;
	/**
	 * Returns one id per record, with "-1" where that record failed.
	 */
	public String[] setEntryList( String moduleName, Vector<String[]> nameLists,
			Vector<String[]> valueLists, boolean[] newWithIDs, boolean performingsync );
	public long getEntriesCount( String moduleName, String where, boolean performingsync ) throws Exception;
	public String setRelationship(String FromModule, String FromID, String ToModule, String ToID ) throws Exception;
	public String[] getRelationships( String FromModule, String FromID, String ToModule ) throws Exception;
	public void resetSyncFlag(String tableName);
}
