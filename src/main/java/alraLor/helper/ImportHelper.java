/*
 * Brings the local database in step with the server. downloadDB fetches a zipped database over
 * HTTP, unpacks it to AlraLor/auto_accelerator.db and starts a sync. performSync walks each module
 * in turn through syncModule, which pages records changed since UserPreferences.lastSync between
 * the two stores, and it collects the names of modules that fail. Contact photos are uploaded
 * first through syncImages. It finishes by refreshing the user's settings with loadFromServer,
 * while progress is reported through static DatabaseDownloader messages and a ProgressDialog.
 */
package alraLor.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import alraLor.bean.Appointment;
import alraLor.bean.Call;
import alraLor.bean.CallTracking;
import alraLor.bean.Case;
import alraLor.bean.CoBuyer;
import alraLor.bean.Contact;
import alraLor.bean.Field;
import alraLor.bean.Inventory;
import alraLor.bean.Note;
import alraLor.bean.Opportunity;
import alraLor.bean.SugarBean;
import alraLor.bean.Task;
import alraLor.bean.TradeIns;
import alraLor.bean.UserPreferences;
import alraLor.soap.SOAPClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportHelper {
	public static String downloadDB(String downloadUrl, ProgressDialog progressDialog, Activity activity)
	throws Exception {
		int TotalBytesRead = 0;
		// Null, blank or "-1" URLs are rejected before any connection, all with the same "Empty
		// URL" message.
		if (downloadUrl==null  || downloadUrl.trim().equalsIgnoreCase("") || downloadUrl.trim().equalsIgnoreCase("-1")) throw new Exception("Empty URL");
		URL url = new URL(downloadUrl);
		
        HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
        httpConn.setRequestMethod("GET");
        httpConn.connect();
        // Any status other than 200 aborts the import, with the code carried in the exception
        // message.
        if (httpConn.getResponseCode()!= HttpURLConnection.HTTP_OK) throw new Exception(httpConn.getResponseCode()+" (HTTP NOT OK)");
        
        // Integer division floors, so a 1500-byte file gives a max of 1. A missing length
        // (-1) gives 0.
        int kbFilesize = httpConn.getContentLength()/1024;
        progressDialog.setMax(kbFilesize);
        DatabaseDownloader.setProgressMessage("Downloading Zipped DB...");
        
 		File dir = new File(Environment.getExternalStorageDirectory(),"AlraLor");
 	    if(!dir.exists())
 	    {
 	       dir.mkdirs();
 	    }

        // The zip is written to a fixed name, so each download replaces the previous one.
        FileOutputStream writeFile = new FileOutputStream(Environment.getExternalStorageDirectory()+"/AlraLor/auto_accelerator.zip");
        InputStream is = new BufferedInputStream(httpConn.getInputStream());
        byte[] buffer = new byte[1024];
        int bufferlength = 0; // used to store a temporary size of the buffer

        while ((bufferlength = is.read(buffer)) != -1) {
        	 TotalBytesRead += bufferlength;
        	 // Progress is in kilobytes to match the max set above; after 3000 bytes the bar shows
        	 // 2.
        	 progressDialog.setProgress(TotalBytesRead/1024);
             writeFile.write(buffer, 0, bufferlength); // write the byte array to the file
        }
        
        writeFile.flush();
        writeFile.close();
        is.close();

        DatabaseDownloader.setProgressMessage("Extracting Database...");
		ZipInputStream isz = new ZipInputStream(new FileInputStream(Environment.getExternalStorageDirectory()+"/AlraLor/auto_accelerator.zip"));
		ZipEntry entry = null; 
		// Only the first non-directory entry is extracted: directories are skipped and the loop
		// breaks after one file, which lands in auto_accelerator.db whatever the entry's own name.
		while((entry = isz.getNextEntry()) != null ) 
		{ 
			if(entry.isDirectory()) {
				continue; 
			}
			FileOutputStream writeDBFile = new FileOutputStream(Environment.getExternalStorageDirectory()+"/AlraLor/auto_accelerator.db");
			while ((bufferlength = isz.read(buffer)) != -1) {
	             writeDBFile.write(buffer, 0, bufferlength); // write the byte array to the file
			}
			
			writeDBFile.flush();
			writeDBFile.close();
			
			break; 
		} 
		isz.close();
		
		// The zip is removed once extracted, leaving only the database file.
		File file = new File(Environment.getExternalStorageDirectory()+"/AlraLor", "auto_accelerator.zip");
		if (file.exists()) {
			file.delete();
		}
		
		DatabaseDownloader.setProgressMessage("Performing Sync...");
		// The sync runs through ImportHelperFileSync with both flags set, and its return value is
		// passed back unchanged.
		return ImportHelperFileSync.performSync(activity.getApplicationContext(), true, true);
	}
	
	/**
	 * @param context
	 * @param SyncInventory
	 * @param SyncAll
	 * @return error modules
	 */
	public static String performSync(Context context, boolean SyncInventory, boolean SyncAll) {
		// lastSync is logged because it bounds every module's where clause.
		AlertHelper.logError("Date in where clause:", UserPreferences.lastSync);
		String error_modules = "";
		
		// Each module sits in its own try, so a failure is logged and named in error_modules
		// without stopping the rest.
		if (SyncAll) {
			try {
				Opportunity opportunity = new Opportunity(context);
				syncModule(opportunity, context);
			} catch (Exception ex) {
				AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
				error_modules += "Opportunities, ";
			}
			// Contact photos are uploaded before the Contacts module sync; a failure here is only
			// logged and not added to error_modules.
			try {
				Contact contact = new Contact(context);
				syncImages(contact, context, true);
			} catch (Exception ex) {
				AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
			}
			try {
				Contact contact = new Contact(context);
				syncModule(contact, context);
			} catch (Exception ex) {
				AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
				error_modules += "Contacts, ";
			}
			try {
				CoBuyer co_buyer = new CoBuyer(context);
				syncModule(co_buyer, context);
			} catch (Exception ex) {
				AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
				error_modules += "CoBuyer, ";
			}
			try {
				TradeIns trade_ins = new TradeIns(context);
				syncModule(trade_ins, context);
			} catch (Exception ex) {
				AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
				error_modules += "Trade-Ins, ";
			}
			try {
				Appointment appointment = new Appointment(context);
				syncModule(appointment, context);
			} catch (Exception ex) {
				AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
				error_modules += "Appointments, ";
			}
			try {
				Call call = new Call(context);
				syncModule(call, context);
			} catch (Exception ex) {
				AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
				error_modules += "Calls, ";
			}
			try {
				Task task = new Task(context);
				syncModule(task, context);
			} catch (Exception ex) {
				AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
				error_modules += "Tasks, ";
			}
			try {
				Case cases = new Case (context);
				syncModule(cases, context);
			} catch (Exception ex) {
				AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
				error_modules += "Cases, ";
			}
			try {
				Note note = new Note(context);
				syncModule(note, context);
			} catch (Exception ex) {
				AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
				error_modules += "Notes, ";
			}
			try {
				CallTracking callTracking = new CallTracking(context);
				syncModule(callTracking, context);
			} catch (Exception ex) {
				AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
				error_modules += "Call Tracking, ";
			}
		}
		// Inventory runs when either flag is set, so SyncInventory alone syncs just this module.
		if (SyncAll || SyncInventory) {
			try {
				Inventory inventory = new Inventory(context);
				syncModule(inventory, context);
			} catch (Exception ex) {
				AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
				error_modules += "Inventory, ";
			}
		}
		
		
		// loadCom is called with false once the modules are done, the same setting syncImages
		// uses.
		SugarBean.loadCom(context, false);
		
		// Preferences are saved only when the fresh login succeeds.
		if(ImportHelper.loadFromServer()) {
			UserPreferences.save(context);
        }
		
		// Returns null when nothing failed; otherwise the trailing ", " is cut, so "Contacts,
		// Notes, " becomes "Contacts, Notes".
		return (error_modules.trim().equalsIgnoreCase(""))?null:error_modules.substring(0, error_modules.length()-2);
	}
	
	/**
	 * synchronizes the particular module, logging progress for further debugging
	 * @param sugarBeanInstance
	 * @param context
	 * @throws Exception if any problem occurs
	 */
	private static void syncModule(SugarBean sugarBeanInstance, Context context) throws Exception {
		// Selects records modified or created on or after lastSync, with the table prefixed by the
		// lowercased module name.
		String where = "("+sugarBeanInstance.moduleName.toLowerCase()+".date_modified>='"+UserPreferences.lastSync+"' OR "+sugarBeanInstance.moduleName.toLowerCase()+".date_entered>='"+UserPreferences.lastSync+"')";
		AlertHelper.logError(
				"Synchronizing",
				sugarBeanInstance.moduleName);
		
		// Two passes run, with loadCom given true on the first and false on the second; within
		// each pass, records are read under one setting and saved under the opposite, so the
		// second pass copies in the reverse direction.
		for (int i=0; i<2; i++) {
			SugarBean.loadCom(context, i==0);
			// When the bean is using the database but has no SyncOnSave field, the pass is
			// skipped, since the flag filter below needs that column.
			if (sugarBeanInstance.usingDB() && sugarBeanInstance.fields.get("SyncOnSave")==null) continue;
			String db_where="";
			// Local reads are limited to rows whose SyncOnSave is '1' or '2'.
			if (sugarBeanInstance.usingDB()) db_where=" AND "+sugarBeanInstance.moduleName.toLowerCase()+".SyncOnSave IN ('1', '2')";
			
			// The count uses the same where clause and setting as the page reads, so total bounds
			// the paging loop.
			int total = (int) sugarBeanInstance.getRecordsCount(where+db_where, true);
			AlertHelper.logError(
					"Found total updated recrds from "+(sugarBeanInstance.usingDB()?"Local DB":"Server"), 
					total+"");
		
			int limit = 20, opsRecordsCount=0, failed_count = 0;
			// Pages of 20 with 0-based offsets: a total of 45 gives offsets 0, 20 and 40.
			for(int k=1; k<=total; k+=limit) {
				// loadCom is set again before each read because the save below switches it.
				SugarBean.loadCom(context, i==0);
				SugarBean sugarBeans[] = sugarBeanInstance.retrieveAllForSync(where+db_where, "date_modified desc", k-1, limit);
				opsRecordsCount += sugarBeans.length;
				
				SugarBean.loadCom(context, i==1);
				String ret[] = sugarBeanInstance.saveAll(sugarBeans, true);
				for (int j=0; j<ret.length; j++) {
					// A "-1" in saveAll's results marks one failed record; other values count as
					// successes.
					if (ret[j].equalsIgnoreCase("-1")) failed_count++;
				}
			}
			
			AlertHelper.logError("Successful records in updation"	, (opsRecordsCount-failed_count)+"");
			if (failed_count>0) AlertHelper.logError("Failed records in updation", failed_count+"");
			// Any failed record aborts the method here, so a failure in the first pass skips the
			// second.
			if (failed_count>0) throw new Exception("Failed records in updation: "+failed_count);
		}
		
		// Flags are cleared once after both passes; a failed record throws above, so they stay
		// set and the module is reported as failed.
		if (sugarBeanInstance.fields.get("SyncOnSave")!=null) sugarBeanInstance.resetSyncFlag();
	}
	
	public static void syncImages(SugarBean sugarBeanInstance, Context context, boolean performingSync) throws Exception {
		// Unlike syncModule, only date_modified bounds the selection, and the SyncOnSave filter is
		// always applied.
		String where = sugarBeanInstance.moduleName.toLowerCase()+".date_modified>='"+UserPreferences.lastSync+"'";
		AlertHelper.logError(
				"Synchronizing",
				sugarBeanInstance.moduleName);
		
		SugarBean.loadCom(context, false);
		String db_where=" AND "+sugarBeanInstance.moduleName.toLowerCase()+".SyncOnSave IN ('1', '2')";
		int total = (int) sugarBeanInstance.getRecordsCount(where+db_where, true);
		AlertHelper.logError(
				"Found total updated recrds from "+(sugarBeanInstance.usingDB()?"Local DB":"Server"), 
				total+"");
	
		// All matching records are read in one call, offset 0 with limit equal to the count,
		// rather than in pages.
		SugarBean sugarBeans[] = sugarBeanInstance.retrieveAllForSync(where+db_where, "date_modified desc", 0, total);
		
		int opsRecordsCount=sugarBeans.length;
	        		
		for (int i=0; i<opsRecordsCount; i++) {
			// Records without a non-empty s_dl_photo_path_c value have nothing to upload and are
			// passed over.
			Field field = sugarBeans[i].fields.get("s_dl_photo_path_c");
			if (field!=null && field.value!=null && !field.value.equals("")) {
				// Photos are read from AlraLor/Opportunity on the sdcard, even though
				// these are Contacts.
				String filePath = "AlraLor"+File.separator+"Opportunity"+File.separator;
				String serverURL = UserPreferences.url.replaceAll("/soap.php", "");
				
        		serverURL = serverURL+"/custom/modules/Contacts/images/iphone_utility.php";
                // The contact id is the field value with "_face" and "_photo" removed; "abc_face"
                // gives "abc", and the upload reads abc_face.jpg.
                String contact_id=field.value.replace("_face", "").replace("_photo", "");
                String params ="task=" + "uploadFile" + "&" + "contactId="+contact_id;
                
                try {
                	String ret = UploadHelper.uploadFileViaPost(serverURL, params, Environment.getExternalStorageDirectory() + "/" + filePath + contact_id+"_face.jpg", "userfile");

                	// A reply containing "error" is not logged; either way the loop carries on.
                	if (!ret.contains("error")) {
                        AlertHelper.logError("Image UPLOAD", "Image Uploaded with name "+field.value);
                    }
                } catch (Exception e) {
                	// Upload failures are logged per record, so one bad photo does not stop the
                	// others.
                	AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
                }
			}
		}
	}
	
	/**
	 * login into server through soap call and retrieve the user's settings
	 * @return true if login was successful
	 */
	public static boolean loadFromServer() {
		SOAPClient soapClient = new SOAPClient(UserPreferences.url);
		int ret = soapClient.login(UserPreferences.userName, UserPreferences.password);
		// A login result of 1 means success; any other value returns false without fetching
		// settings.
		if (ret == 1) {
        	try {
        		// Module names whose role permissions are requested from the server.
        		Vector<String> modules = new Vector<String>();
	        	modules.add("Meetings");
	        	modules.add("Calls");
	        	modules.add("Cases");
	        	modules.add("CFM_CoBuyer");
	        	modules.add("Contacts");
	        	modules.add("Inv_Inventory");
	        	modules.add("Notes");
	        	modules.add("Opportunities");
	        	modules.add("Tasks");
	        	modules.add("Trd_TradeIns");
	        	modules.add("Users");
	        	modules.add("Call_Tracking");
	        	
	        	// The settings calls share one try, so if one throws, those after it are skipped
	        	// but the method still returns true.
	        	UserPreferences.userID = soapClient.getCurrentUserID();
		    	UserPreferences.team_mem_IDs = soapClient.getTeamInfo();
		    	UserPreferences.user_roles = soapClient.getUserRoles(modules);
		    	UserPreferences.dst_settings = soapClient.getDstSettigs();
		    	UserPreferences.myday_counts = soapClient.getMydayCounts();
        	} catch(Exception ex) {
        		AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
        	}
			return true;
        } else {
        	return false;
        }
	}
}
