package alraLor.soap;

import alraLor.bean.UserPreferences;
import alraLor.communication.Communicator;
import alraLor.helper.AlertHelper;

import java.util.ArrayList;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/*
 * SOAPClient talks to the CRM server's soap.php (SOAP 1.1, namespace urn:crm) through HttpTransportR.
 * The session id is static: one login serves every SOAPClient of the process.
 */
public class SOAPClient implements Communicator {
	private static final String NAMESPACE = "urn:crm";
	// login runs on the UI thread from bean constructors, so a dead server must fail it quickly
	private static final int LOGIN_TIMEOUT = 5000;
	private static final int TIMEOUT = 30000;

	private static String sess_id = null;
	private String url;

	public SOAPClient( String url ){
		this.url = url;
	}

	public SOAPClient(){
		this( UserPreferences.url );
	}

	/* null until a login succeeds; a failed login sets it back to null */
	public static String getSess_id(){
		return sess_id;
	}

	/* Returns 1 when the server accepts the user, 0 otherwise (also on any error); never throws */
	public int login( String username, String password ){
		try{
			SoapObject auth = new SoapObject( NAMESPACE, "user_auth" );
			auth.addProperty( "user_name", username );
			auth.addProperty( "password", password );
			auth.addProperty( "version", "1.0" );
			SoapObject request = new SoapObject( NAMESPACE, "login" );
			request.addProperty( "user_auth", auth );
			request.addProperty( "application_name", UserPreferences.APP_NAME );
			String id = text( property( call( "login", request, LOGIN_TIMEOUT ), "id" ) );
			if( id != null && id.length() > 0 && !id.equals( "-1" ) ){
				sess_id = id;
				return 1;
			}
		}catch( Exception ex ){
			AlertHelper.logError( ex.getClass().getCanonicalName(), ex.getMessage() );
		}
		sess_id = null;
		return 0;
	}

	public ArrayList<ArrayList<String[]>> getEntryList( String moduleName,
			String[] select_fields, String where, int total, int offset,
			String orderBy, boolean performingSync ) throws Exception {
		SoapObject request = sessionRequest( "get_entry_list" );
		request.addProperty( "module_name", moduleName );
		request.addProperty( "query", where == null ? "" : where );
		request.addProperty( "order_by", orderBy == null ? "" : orderBy );
		request.addProperty( "offset", offset );
		request.addProperty( "select_fields", array( select_fields ) );
		request.addProperty( "max_results", total );
		// like DBClient: a sync sees deleted rows too
		request.addProperty( "deleted", performingSync ? 1 : 0 );
		return entries( property( call( "get_entry_list", request, TIMEOUT ), "entry_list" ) );
	}

	/* The {name, value} pairs of the record, empty when the id is unknown */
	public ArrayList<String[]> getEntry( String moduleName, String[] select_fields, String id ) throws Exception {
		SoapObject request = sessionRequest( "get_entry" );
		request.addProperty( "module_name", moduleName );
		request.addProperty( "id", id );
		request.addProperty( "select_fields", array( select_fields ) );
		ArrayList<ArrayList<String[]>> list = entries( property( call( "get_entry", request, TIMEOUT ), "entry_list" ) );
		return list.isEmpty() ? new ArrayList<String[]>() : list.get( 0 );
	}

	/* Returns the record id; throws when the server refuses the record (DBClient keeps its sync flag then) */
	public String setEntry( String moduleName, String[] name, String[] value, boolean isNewWithID, boolean performingsync ) throws Exception {
		SoapObject request = sessionRequest( "set_entry" );
		request.addProperty( "module_name", moduleName );
		request.addProperty( "name_value_list", nameValueList( name, value, isNewWithID ) );
		Object result = call( "set_entry", request, TIMEOUT );
		String id = text( property( result, "id" ) );
		Object error = property( result, "error" );
		String number = text( property( error, "number" ) );
		if( id == null || id.length() == 0 || id.equals( "-1" )
				|| ( number != null && number.length() > 0 && !number.equals( "0" ) ) )
			throw new Exception( "set_entry " + moduleName + " failed: " + text( property( error, "description" ) ) );
		return id;
	}

	/* One id per input list, "-1" for each entry the server did not save; never throws */
	public String[] setEntryList( String moduleName, Vector<String[]> nameLists,
			Vector<String[]> valueLists, boolean[] newWithIDs, boolean performingsync ){
		String[] ids = new String[nameLists.size()];
		for( int i = 0; i < ids.length; i++ )
			ids[i] = "-1";
		try{
			SoapObject lists = new SoapObject( NAMESPACE, "name_value_lists" );
			for( int i = 0; i < ids.length; i++ )
				lists.addProperty( "item", nameValueList( nameLists.get( i ), valueLists.get( i ), newWithIDs[i] ) );
			SoapObject request = sessionRequest( "set_entries" );
			request.addProperty( "module_name", moduleName );
			request.addProperty( "name_value_lists", lists );
			Object result = property( call( "set_entries", request, TIMEOUT ), "ids" );
			for( int i = 0; i < ids.length && i < count( result ); i++ ){
				String id = text( ( (SoapObject) result ).getProperty( i ) );
				if( id != null && id.length() > 0 )
					ids[i] = id;
			}
		}catch( Exception ex ){
			AlertHelper.logError( ex.getClass().getCanonicalName(), ex.getMessage() );
		}
		return ids;
	}

	public long getEntriesCount( String moduleName, String where, boolean performingsync ) throws Exception {
		SoapObject request = sessionRequest( "get_entries_count" );
		request.addProperty( "module_name", moduleName );
		request.addProperty( "query", where == null ? "" : where );
		request.addProperty( "deleted", performingsync ? 1 : 0 );
		return Long.parseLong( text( property( call( "get_entries_count", request, TIMEOUT ), "result_count" ) ).trim() );
	}

	/* Returns the server's error number ("0" = related) */
	public String setRelationship( String FromModule, String FromID, String ToModule, String ToID ) throws Exception {
		SoapObject value = new SoapObject( NAMESPACE, "set_relationship_value" );
		value.addProperty( "module1", FromModule );
		value.addProperty( "module1_id", FromID );
		value.addProperty( "module2", ToModule );
		value.addProperty( "module2_id", ToID );
		SoapObject request = sessionRequest( "set_relationship" );
		request.addProperty( "set_relationship_value", value );
		return text( property( call( "set_relationship", request, TIMEOUT ), "number" ) );
	}

	/* Ids of the ToModule records related to the FromModule record */
	public String[] getRelationships( String FromModule, String FromID, String ToModule ) throws Exception {
		SoapObject request = sessionRequest( "get_relationships" );
		request.addProperty( "module_name", FromModule );
		request.addProperty( "module_id", FromID );
		request.addProperty( "related_module", ToModule );
		request.addProperty( "related_module_query", "" );
		request.addProperty( "deleted", 0 );
		Object list = property( call( "get_relationships", request, TIMEOUT ), "ids" );
		String[] ids = new String[count( list )];
		for( int i = 0; i < ids.length; i++ )
			ids[i] = text( property( ( (SoapObject) list ).getProperty( i ), "id" ) );
		return ids;
	}

	/* The sync flag exists only in the local database */
	public void resetSyncFlag( String tableName ){
	}

	public String getCurrentUserID() throws Exception {
		return text( call( "get_user_id", sessionRequest( "get_user_id" ), TIMEOUT ) );
	}

	/* Ids of the users in the current user's team, null when there is none */
	public String[] getTeamInfo() throws Exception {
		String[] ids = strings( call( "getTeamInfo", sessionRequest( "getTeamInfo" ), TIMEOUT ) );
		return ids.length == 0 ? null : ids;
	}

	/* Roles XML of the given modules, read by UserPreferences.parseRoles */
	public String getUserRoles( Vector<String> modules ) throws Exception {
		SoapObject request = sessionRequest( "getUserRoles" );
		request.addProperty( "modules", array( modules.toArray( new String[modules.size()] ) ) );
		return compact( text( call( "getUserRoles", request, TIMEOUT ) ) );
	}

	/* DST rules XML, read by UserPreferences.parseDST */
	public String getDstSettigs() throws Exception {
		return compact( text( call( "getDstSettings", sessionRequest( "getDstSettings" ), TIMEOUT ) ) );
	}

	/* My Day counts XML, read by MydayHelper.parseMydayCounts; null on failure */
	public String getMydayCounts(){
		try{
			return compact( text( call( "getMydayCounts", sessionRequest( "getMydayCounts" ), TIMEOUT ) ) );
		}catch( Exception ex ){
			AlertHelper.logError( ex.getClass().getCanonicalName(), ex.getMessage() );
		}
		return null;
	}

	/* {url of the zipped database, server GMT time of the snapshot}; authenticates with the credentials itself */
	public String[] getDbFile( String userName, String password ) throws Exception {
		SoapObject request = new SoapObject( NAMESPACE, "getDbFile" );
		request.addProperty( "user_name", userName );
		request.addProperty( "password", password );
		return strings( call( "getDbFile", request, TIMEOUT ) );
	}

	/* {url of the zipped sync files} for the records matching the query */
	public String[] getSyncFilePath( String userName, String password, String query ) throws Exception {
		SoapObject request = new SoapObject( NAMESPACE, "getSyncFilePath" );
		request.addProperty( "user_name", userName );
		request.addProperty( "password", password );
		request.addProperty( "query", query );
		return strings( call( "getSyncFilePath", request, TIMEOUT ) );
	}

	/* Path of the filled form relative to the site root (e.g. tmp/x.pdf), null on failure */
	public String getPdfPath( String oppId, String formId, String packet ){
		try{
			SoapObject request = sessionRequest( "getPdfPath" );
			request.addProperty( "opp_id", oppId );
			request.addProperty( "form_id", formId );
			request.addProperty( "packet", packet );
			return text( call( "getPdfPath", request, TIMEOUT ) );
		}catch( Exception ex ){
			AlertHelper.logError( ex.getClass().getCanonicalName(), ex.getMessage() );
		}
		return null;
	}

	/* Path starting with "/" of the merged template page (it replaces "/soap.php" in the url), null on failure */
	public String parseTemplate( String[] names, String[] values ){
		try{
			SoapObject request = sessionRequest( "parseTemplate" );
			request.addProperty( "name_value_list", nameValueList( names, values, false ) );
			return text( call( "parseTemplate", request, TIMEOUT ) );
		}catch( Exception ex ){
			AlertHelper.logError( ex.getClass().getCanonicalName(), ex.getMessage() );
		}
		return null;
	}

	/* Sends the request and returns the content of the response's "return" element */
	private Object call( String operation, SoapObject request, int timeout ) throws Exception {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope( SoapEnvelope.VER11 );
		envelope.setOutputSoapObject( request );
		new HttpTransportR( url, timeout ).call( "\"" + NAMESPACE + "#" + operation + "\"", envelope );
		return envelope.getResponse();
	}

	private SoapObject sessionRequest( String operation ){
		SoapObject request = new SoapObject( NAMESPACE, operation );
		request.addProperty( "session", sess_id );
		return request;
	}

	private static SoapObject array( String[] items ){
		SoapObject array = new SoapObject( NAMESPACE, "array" );
		for( int i = 0; i < items.length; i++ )
			array.addProperty( "item", items[i] );
		return array;
	}

	/* {name, value} items; new_with_id asks the server to create the record with the given id */
	private static SoapObject nameValueList( String[] names, String[] values, boolean newWithID ){
		SoapObject list = new SoapObject( NAMESPACE, "name_value_list" );
		for( int i = 0; i < names.length; i++ )
			list.addProperty( "item", nameValue( names[i], values[i] ) );
		if( newWithID )
			list.addProperty( "item", nameValue( "new_with_id", "true" ) );
		return list;
	}

	private static SoapObject nameValue( String name, String value ){
		SoapObject item = new SoapObject( NAMESPACE, "name_value" );
		item.addProperty( "name", name );
		item.addProperty( "value", value );
		return item;
	}

	/* entry_list items -> one list of {name, value} per record */
	private static ArrayList<ArrayList<String[]>> entries( Object entryList ){
		ArrayList<ArrayList<String[]>> records = new ArrayList<ArrayList<String[]>>();
		for( int i = 0; i < count( entryList ); i++ ){
			Object nameValues = property( ( (SoapObject) entryList ).getProperty( i ), "name_value_list" );
			ArrayList<String[]> record = new ArrayList<String[]>();
			for( int j = 0; j < count( nameValues ); j++ ){
				Object item = ( (SoapObject) nameValues ).getProperty( j );
				record.add( new String[]{ text( property( item, "name" ) ), text( property( item, "value" ) ) } );
			}
			records.add( record );
		}
		return records;
	}

	private static String[] strings( Object array ){
		String[] items = new String[count( array )];
		for( int i = 0; i < items.length; i++ )
			items[i] = text( ( (SoapObject) array ).getProperty( i ) );
		return items;
	}

	/* Number of children; an empty or missing element counts as an empty array */
	private static int count( Object array ){
		return ( array instanceof SoapObject ) ? ( (SoapObject) array ).getPropertyCount() : 0;
	}

	private static Object property( Object struct, String name ){
		if( struct instanceof SoapObject && ( (SoapObject) struct ).hasProperty( name ) )
			return ( (SoapObject) struct ).getProperty( name );
		return null;
	}

	private static String text( Object primitive ){
		return primitive == null ? null : primitive.toString();
	}

	/* The XML parsers of the callers need no whitespace between tags */
	private static String compact( String xml ){
		return xml == null ? null : xml.trim().replaceAll( ">\\s+<", "><" );
	}
}
