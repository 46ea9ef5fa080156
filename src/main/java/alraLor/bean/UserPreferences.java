/*
 * Holds the app's file paths and the current session settings in static fields shared across the
 * whole process. loadPrefernces copies stored values from the "alraLorConfig" SharedPreferences
 * into these fields. It then turns the roles and DST XML strings into maps and has MydayHelper
 * parse the day counts. save writes the fields back, fetches the user id over SOAP if it is
 * missing, parses the same data again and clears SugarBean.com. clear resets the fields in memory
 * only.
 */
package alraLor.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import alraLor.helper.AlertHelper;
import alraLor.helper.MydayHelper;
import alraLor.soap.SOAPClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserPreferences {
	public static final String APP_NAME = "AlraLor";
	public static final String DB_NAME = "auto_accelerator.db";
	public static final String LOG_FILE_NAME = "auto_accelerator.log";
	public static final String SYNC_FILES_FOLDER = "SyncFiles";
	public static final String APP_DIRECTORY = File.separator + APP_NAME + File.separator;
	public static final String SYNC_FILES_DIRECTORY = APP_DIRECTORY + SYNC_FILES_FOLDER + File.separator;
	/**
	 * These paths are built once, when the class loads, from the external storage directory; the
	 * database and log paths are derived from this folder.
	 */
	public static final String APP_SDCARD_FOLDER_PATH = Environment.getExternalStorageDirectory() + APP_DIRECTORY;
	public static final String SYNC_FILES_PATH = APP_SDCARD_FOLDER_PATH + SYNC_FILES_FOLDER+File.separator;
	public static final String DB_PATH = APP_SDCARD_FOLDER_PATH + DB_NAME;
	public static final String LOG_FILE_PATH = APP_SDCARD_FOLDER_PATH + LOG_FILE_NAME;
	public static String userID=null;
	public static String[] team_mem_IDs=null;
	public static String user_roles=null;
	public static String dst_settings=null;
	public static String myday_counts=null;
	public static String lastSync=null;
	public static String inventorylastSync = null;
	public static String url=null;
	public static String userName=null;
	public static String password=null;
	public static boolean liveData = true;
	public static boolean loaded=false;
	public static boolean launchSync=false;
	public static boolean saveSync=false;
	public static HashMap<String, alraLor.bean.Role> roles=null;
	public static HashMap<String, alraLor.bean.DstData> dstSettings=null;

	/**
	 * Loading the preference from shared preference object
	 * 
	 * @param contxt Context object you can pass getApplicationContext() here
	 * @return boolean True is operation was success other return False
	 */
	public static boolean loadPrefernces(Context contxt) {
		try {
			SharedPreferences settings = contxt.getSharedPreferences("alraLorConfig", Context.MODE_PRIVATE);
			
			url = settings.getString("url", null);
			userName = settings.getString("userName", null);
			password = settings.getString("password", null);
			lastSync = settings.getString("lastSync", null);
		   inventorylastSync = settings.getString("inventorylastSync", null);
			launchSync = settings.getBoolean("launchSync", false);
			saveSync = settings.getBoolean("saveSync", false);
			// A missing liveData key loads as false, even though the field starts as true before
			// any load.
			liveData = settings.getBoolean("liveData", false);
			userID = settings.getString("userID", null);
			user_roles = settings.getString("user_roles", null);
			dst_settings = settings.getString("dst_settings", null);
			myday_counts = settings.getString("myday_counts", null);
			// The team member ids are stored as one comma-joined string, so "a,b" becomes
			// {"a","b"}. If the key is absent, team_mem_IDs keeps its current value.
			String team_mem_IDsString = settings.getString("team_mem_IDs", null);
			if(team_mem_IDsString != null){
				team_mem_IDs = team_mem_IDsString.split(",");
			}
			if (user_roles != null) {
				// Parsing must come after the raw strings are read, because parseRoles, parseDST
				// and MydayHelper work from the static fields set above.
				parseRoles();
			}
			if (dst_settings != null) {
				parseDST();
			}
			if(myday_counts != null){
				MydayHelper.parseMydayCounts();
			}
			// loaded is true only if every read and parse above finishes without throwing.
			loaded = true;
		} catch (Exception ex) {
			loaded = false;
       	AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
		}
		return loaded;
	}

	/**
	 * This function saves the cuurent user preferences to the shared preferences object
	 * If it fails it returns false, otherwise true.
	 * 
	 * @param contxt Context object you can pass getApplicationContext() here
	 * @return boolean True is operation was success other return False
	 */
	public static boolean save(Context contxt) {
		try {
			boolean succ = true;
			SharedPreferences settings = contxt.getSharedPreferences("alraLorConfig", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("url", url);
			editor.putString("userName", userName);
			editor.putString("password", password);
			editor.putString("lastSync", lastSync);
			editor.putString("inventorylastSync", inventorylastSync);
			editor.putString("user_roles", user_roles);
			editor.putString("dst_settings", dst_settings);
			editor.putString("myday_counts", myday_counts);			
			editor.putBoolean("liveData", liveData);
			editor.putBoolean("launchSync", launchSync);
			editor.putBoolean("saveSync", saveSync);
			if(team_mem_IDs != null){
				StringBuilder sb = new StringBuilder();
				// Every id is followed by a comma, and the final comma is then cut off, so
				// {"a","b"} is written as "a,b", the same form loadPrefernces splits.
				for (int i=0;i<team_mem_IDs.length;i++){
					sb.append(team_mem_IDs[i]).append(',');
				}				
				editor.putString("team_mem_IDs",sb.substring(0 , sb.length()-1).toString());
			}
			else{
				editor.putString("team_mem_IDs",null);
			}
			
			// The user id is fetched only when none is known. A login result other than 1 leaves
			// userID null, and null is what gets stored. This makes a network call on the calling
			// thread.
			if (userID == null) {
				SOAPClient soapClient = new SOAPClient(url);
				if (soapClient.login(userName, password) == 1) {
					userID = soapClient.getCurrentUserID();
				}
			}
			editor.putString("userID", userID);
			// The values are committed before parsing, so they are stored even if a parse step
			// fails; parseRoles and parseDST catch their own errors.
			editor.commit();
			// Parse Roles
			if (user_roles != null) {
				parseRoles();
			}
			// Parse DST Settings
			if (dst_settings != null) {
				parseDST();
			}
			// Parse My Day Counts
			if(myday_counts != null){
				MydayHelper.parseMydayCounts();
			}
			
			// Clears the shared client held in SugarBean.com now that the settings, such as url
			// and credentials, may have changed.
			SugarBean.com = null;
			return succ;
		} catch (Exception ex) {
			AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
		}
		return false;
	}
	
	/**
	 * Clear the preferences and set values to null
	 */
	public static void clear(Context context) {
		// Only the static fields change, so the stored preferences stay intact and a later
		// loadPrefernces brings them back. myday_counts and inventorylastSync are not reset here,
		// and context is not used.
		try{
			userID = null;
			team_mem_IDs = null;
			lastSync = null;
			url=null;
			userName=null;
			password=null;
			user_roles=null;
			dst_settings=null;
			roles=null;
			dstSettings=null;
			liveData = false;
			loaded = false;
			launchSync = false;
			saveSync = false;
		}
		catch(Exception ex) {
			AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
		}
	}

	/**
	 * Parse the xml string and return the xml DOM document
	 * 
	 * @param xmlString	user defined xml string
	 * @return	DOM document object
	 * @throws Exception If operation fails throws exception
	 */
	public static Document getXMLDocument(String xmlString) throws Exception {
    	DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
    	try {
    		// Parsers that do not support this feature throw, and that exception is ignored so
    		// parsing still goes ahead.
    		dbfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    	} catch (ParserConfigurationException pce) {
    		// parser does not support this feature
    	}
    	dbfac.setExpandEntityReferences(false);
    	DocumentBuilder db = dbfac.newDocumentBuilder();
    	// Every space character is removed before parsing, including spaces inside text values, so
    	// "a b" becomes "ab". Tabs and newlines are kept, and the bytes use the platform default
    	// charset.
    	return db.parse(new ByteArrayInputStream(xmlString.replaceAll(" ", "").getBytes()));
    }

	/**
	 * Parse the user roles xmls and update user preferences
	 */
	public static void parseRoles() {
		// The map is replaced before parsing starts. It is set to null if the document cannot be
		// processed, so callers must handle a null map.
		roles = new HashMap<String, alraLor.bean.Role>();
		try {
			Document doc = getXMLDocument(UserPreferences.user_roles);
			NodeList modules = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < modules.getLength(); i++) {
				alraLor.bean.Role role = new alraLor.bean.Role();
				Node moduleNode = modules.item(i);
				String moduleName = moduleNode.getNodeName();
				NodeList accesses = moduleNode.getChildNodes();
				for (int j = 0; j < accesses.getLength(); j++) {
					Node accessNode = accesses.item(j);
					String accessName = accessNode.getNodeName();
					int accessValue = -1;
					try {
						// The number is read as the text of the first child of the access node's
						// first child. A missing node or a non-numeric value leaves -1 and logs
						// the error.
						accessValue = Integer.parseInt(accessNode.getFirstChild().getFirstChild().getNodeValue().trim());
					} catch (Exception e) {
						AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
					}
					// -1 means no value, so a field whose stored value is -1 is also skipped and
					// keeps its default in Role.
					if (accessValue != -1) {
						if (accessName.equalsIgnoreCase("access")) {
							role.access = accessValue;
						} else if (accessName.equalsIgnoreCase("view")) {
							role.view = accessValue;
						} else if (accessName.equalsIgnoreCase("list")) {
							role.list = accessValue;
						} else if (accessName.equalsIgnoreCase("edit")) {
							role.edit = accessValue;
						} else if (accessName.equalsIgnoreCase("delete")) {
							role.delete = accessValue;
						}
					}
				}
				// Keys are lowercased, so lookups must use lowercase module names, and a repeated
				// module name replaces the earlier entry.
				roles.put(moduleName.toLowerCase(), role);
			}
		} catch (Exception ex) {
			roles = null;
			AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
		}
	}

	/**
	 * Parse the DST settings xmls and update user preferences
	 */
	public static void parseDST() {
		dstSettings = new HashMap<String, alraLor.bean.DstData>();
		try {
			Document doc = getXMLDocument(dst_settings);
			NodeList timezones = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < timezones.getLength(); i++) {
				alraLor.bean.DstData dstData = new alraLor.bean.DstData();
				Node timezoneNode = timezones.item(i);
				String timezoneName = "";
				NodeList dstNodes = timezoneNode.getChildNodes();
				for (int j = 0; j < dstNodes.getLength(); j++) {
					Node dstNode = dstNodes.item(j);
					String dstNodeName = dstNode.getNodeName();
					if (dstNodeName.equalsIgnoreCase("name")) {
						// Unlike roles, DST values sit directly as text inside each element, one
						// level down rather than two.
						timezoneName = dstNode.getFirstChild().getNodeValue().trim();
					} else {
						int dstNodeValue = -1;
						try {
							// A missing or non-numeric value leaves -1 and logs the error, so that
							// element is skipped.
							dstNodeValue = Integer.parseInt(dstNode.getFirstChild().getNodeValue().trim());
						} catch (Exception e) {
							AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
						}
						if (dstNodeValue != -1) {
							if (dstNodeName.equalsIgnoreCase("dstOffset")) {
								dstData.dstOffset = dstNodeValue;
							} else if (dstNodeName.equalsIgnoreCase("dstMonth")) {	
								dstData.dstMonth = dstNodeValue;
							} else if (dstNodeName.equalsIgnoreCase("dstStartday")) {
								dstData.dstStartday = dstNodeValue;
							} else if (dstNodeName.equalsIgnoreCase("dstWeekday")) {
								dstData.dstWeekday = dstNodeValue;
							} else if (dstNodeName.equalsIgnoreCase("dstStartTimeSec")) {
								dstData.dstStartTimeSec = dstNodeValue;
							} else if (dstNodeName.equalsIgnoreCase("stdMonth")) {
								dstData.stdMonth = dstNodeValue;
							} else if (dstNodeName.equalsIgnoreCase("stdStartday")) {
								dstData.stdStartday = dstNodeValue;
							} else if (dstNodeName.equalsIgnoreCase("stdWeekday")) {
								dstData.stdWeekday = dstNodeValue;
							} else if (dstNodeName.equalsIgnoreCase("stdStartTimeSec")) {
								dstData.stdStartTimeSec = dstNodeValue;
							}
						}
					}
				}
				// A timezone with no name element, or an empty name, is dropped; a repeated name
				// replaces the earlier entry.
				if (!timezoneName.equalsIgnoreCase("")) {
					dstSettings.put(timezoneName, dstData);
				}
			}
		} catch (Exception ex) {
			// On any failure the whole map becomes null, dropping timezones already parsed.
			dstSettings = null;
			AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
		}
	}

}
