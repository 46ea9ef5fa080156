package alraLor.communication;

import android.content.Context;

import alraLor.bean.UserPreferences;
import alraLor.db.DBClient;
import alraLor.helper.AlertHelper;
import alraLor.soap.SOAPClient;

/*
 * CommunicationFactory is a factory class for acquirring communictor object according to user preferences
 * 
 */
public class CommunicationFactory {
	
	//getCommunicator is the only method available for acquirring communictor object
	public static Communicator getCommunicator( Context ctx, boolean bSoap ){
		// ret starts at 1 so a SOAP client that reuses an existing session id counts as logged in
		// without calling login.
		int ret = 1;
		Communicator com;
		//load user preferences if this function called for the first time
		if( !UserPreferences.loaded ){
			UserPreferences.loadPrefernces( ctx );
		}
		
		//according to user preferences, get instance of communicatot object 
		if( UserPreferences.liveData || bSoap ){
			com = new SOAPClient( UserPreferences.url ); 
			// Login only happens when no session id is held yet, so every SOAPClient built after
			// the first reuses the same session.
			if ( SOAPClient.getSess_id() == null ){
				ret = com.login( UserPreferences.userName, UserPreferences.password );
			}
		}
		else{			
			com = new DBClient( ctx );
			ret = com.login(null, null);
		}
		
		//if login is failed from either method, nullify the communicator object
		if( ret != 1 ){
			com = null;
			AlertHelper.logError( "Acquirring Communicator ", "Failed" );
		}
		return com;
	}
	
}
