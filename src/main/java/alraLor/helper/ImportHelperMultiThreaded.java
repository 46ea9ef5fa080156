/*
 * Syncs each module on its own thread, copying changed records between the two communicators that
 * CommunicationFactory returns, and waits for all threads before reloading the user's server data.
 * performSync sets up the static CountDownLatch and starts one thread per module through
 * startModuleSync. Each thread runs syncModule, records failures in the shared failedModules
 * string under the class lock, and counts the latch down. syncImages uploads contact photos, and
 * loadFromServer refreshes user details in UserPreferences after a login. getBean and
 * getUserFromID turn fetched rows into filled beans.
 */
package alraLor.helper;

import android.content.Context;
import android.os.Environment;

import alraLor.bean.Appointment;
import alraLor.bean.Call;
import alraLor.bean.CallTracking;
import alraLor.bean.Campaigns;
import alraLor.bean.Case;
import alraLor.bean.CfmDocumentPacket;
import alraLor.bean.CfmForms;
import alraLor.bean.CoBuyer;
import alraLor.bean.Contact;
import alraLor.bean.Field;
import alraLor.bean.Inventory;
import alraLor.bean.Note;
import alraLor.bean.Opportunity;
import alraLor.bean.SugarBean;
import alraLor.bean.Task;
import alraLor.bean.TradeIns;
import alraLor.bean.User;
import alraLor.bean.UserPreferences;
import alraLor.communication.CommunicationFactory;
import alraLor.communication.Communicator;
import alraLor.db.DBClient;
import alraLor.soap.SOAPClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

public class ImportHelperMultiThreaded {

    /**
     * Counts the module threads that are still running; performSync replaces it on each run before
     * any thread starts.
     */
    private static CountDownLatch latch;
    /**
     * Module names, each followed by ", ", appended by worker threads while holding the class
     * lock.
     */
    private static String failedModules;

    public static String performSync(Context context, boolean isMydayView, boolean isSettingsSave) {
        AlertHelper.logError("Date in where clause:", UserPreferences.lastSync);

        // The latch count must match the number of startModuleSync calls below. A settings save
        // starts ten modules plus Inventory, which makes 11. The My Day view starts only
        // Inventory, which makes 1. With neither flag nothing runs, and "All Modules" is returned.
        if (isSettingsSave)
            latch = new CountDownLatch(11);
        else if (isMydayView)
            latch = new CountDownLatch(1);
        else
            return "All Modules";

        failedModules = "";
        if (isSettingsSave) {
            startModuleSync(new Opportunity(context), context);
            try {
                // The image upload runs on the calling thread before the Contacts thread starts,
                // and its failure is only logged.
                syncImages(new Contact(context), context, true);
            } catch (Exception e) {
                AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
            }
            startModuleSync(new Contact(context), context);
            startModuleSync(new CoBuyer(context), context);
            startModuleSync(new TradeIns(context), context);
            startModuleSync(new Appointment(context), context);
            startModuleSync(new Call(context), context);
            startModuleSync(new Task(context), context);
            startModuleSync(new Case(context), context);
            startModuleSync(new Note(context), context);
            startModuleSync(new CallTracking(context), context);
        }
        if (isSettingsSave || isMydayView)
            startModuleSync(new Inventory(context), context);

        try {
            // Blocks until every thread has counted down; the server reload below then runs only
            // after all module syncs have finished.
            latch.await();
            SugarBean.loadCom(context, false);
            if (loadFromServer())
                UserPreferences.save(context);
        } catch (InterruptedException e) {
            AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
        }

        // Removes the trailing ", " that each failure entry adds, so "Calls, Notes, " becomes
        // "Calls, Notes".
        return failedModules.trim().equalsIgnoreCase("") ? null : failedModules.substring(0, failedModules.length() - 2);
    }

    /**
     * The thread counts the latch down after a success or a caught exception, so a module error
     * cannot leave performSync waiting forever.
     */
    public static void startModuleSync(final SugarBean bean, final Context context) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    syncModule(bean, context);
                } catch (Exception e) {
                    AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
                    e.printStackTrace();
                    synchronized (ImportHelperMultiThreaded.class) {
                        failedModules += bean.moduleName + ", ";
                    }
                }
                latch.countDown();
            }
        }).start();
    }

    /**
     * Makes two passes: pass 0 reads through the communicator for true and writes through the one
     * for false, and pass 1 swaps them. Any thrown exception marks the module as failed in
     * startModuleSync.
     */
    private static void syncModule(SugarBean bean, Context context) throws Exception {
        int failed = 0;
        int success = 0;
        String where = "(" + bean.moduleName.toLowerCase() + ".date_modified>='" + UserPreferences.lastSync +
                "' OR " + bean.moduleName.toLowerCase() + ".date_entered>='" + UserPreferences.lastSync + "')";
        AlertHelper.logError("Synchronizing", bean.moduleName);
        Communicator com;

        SugarBean[] beans = null;
        int total;

        for (int syncItr = 0; syncItr < 2; syncItr++) {
            com = CommunicationFactory.getCommunicator(context, syncItr == 0);

            // A pass whose reading side is the local database is skipped for modules without a
            // SyncOnSave field. When that side is the local database, only records flagged 1 or 2
            // are read.
            if (com instanceof DBClient && bean.fields.get("SyncOnSave") == null)
                continue;

            String dbWhere = "";
            if (com instanceof DBClient)
                dbWhere = " AND " + bean.moduleName.toLowerCase() + ".SyncOnSave IN ('1', '2')";

            // The count uses only the date filter, while each page query also adds dbWhere.
            total = (int) com.getEntriesCount(bean.moduleName, where, true);
            AlertHelper.logError(bean.moduleName + ": Found total updated recrds from " + (com instanceof DBClient ? "Local DB" : "Server"),
                    total + "");
            // Pages of 20 from offset i-1: for total 41 the offsets are 0, 20 and 40.
            for (int i = 1; i <= total; i += 20) {
                com = CommunicationFactory.getCommunicator(context, syncItr == 0);

                // Requests every field the template bean defines, in the order the fields
                // enumeration returns them.
                String[] selectFields = new String[bean.fields.size()];
                Enumeration beanFields = bean.fields.elements();
                int fieldIndex = 0;
                while (beanFields.hasMoreElements())
                    selectFields[fieldIndex++] = ((Field) beanFields.nextElement()).name;

                ArrayList<ArrayList<String[]>> records = com.getEntryList(bean.moduleName, selectFields,
                        where + dbWhere, 20, i - 1, "date_modified desc, id ASC", true);

                if (records != null) {
                    beans = new SugarBean[records.size()];
                    for (int recordIndex = 0; recordIndex < records.size(); recordIndex++) {
                        ArrayList<String[]> record = records.get(recordIndex);
                        beans[recordIndex] = getBean(bean.moduleName, context);
                        for (int j = 0; j < record.size(); j++) {
                            // Each row entry is a {name, value} pair; a null value leaves that
                            // field as the fresh bean has it.
                            final String name = record.get(j)[0];
                            if (record.get(j)[1] != null)
                                beans[recordIndex].setFieldValue(name, record.get(j)[1]);
                        }

                        // When UserPreferences.liveData is false, user IDs are turned into names
                        // from SugarBean.users, and a missing ID gives an empty name.
                        if (!UserPreferences.liveData) {
                            Field field = beans[recordIndex].fields.get("assigned_user_id");
                            if (field != null)
                                beans[recordIndex].setFieldValue("assigned_user_name", ImportHelperMultiThreaded.getUserFromID(field.value));

                            field = beans[recordIndex].fields.get("modified_user_id");
                            if (field != null)
                                beans[recordIndex].setFieldValue("modified_by_name", ImportHelperMultiThreaded.getUserFromID(field.value));

                            field = beans[recordIndex].fields.get("created_by");
                            if (field != null)
                                beans[recordIndex].setFieldValue("created_by_name", ImportHelperMultiThreaded.getUserFromID(field.value));
                        }
                    }
                }

                success += beans.length;

                // The writing communicator is the opposite side of the one that was read in this
                // pass.
                com = CommunicationFactory.getCommunicator(context, syncItr == 1);
                Vector<String[]> nameLists = new Vector<String[]>();
                Vector<String[]> valueLists = new Vector<String[]>();
                // Name arrays, value arrays and isNewWithID flags line up by record index for the
                // single setEntryList call.
                boolean[] isNewWithID = new boolean[beans.length];
                for (int j = 0; j < beans.length; j++) {
                    beans[j].updateAdditionalFields(true);
                    nameLists.add(beans[j].getNameArray(true));
                    valueLists.add(beans[j].getValueArray(true));
                    isNewWithID[j] = beans[j].isNewWithID(true);
                }

                String[] ret = com.setEntryList(bean.moduleName, nameLists, valueLists, isNewWithID, true);

                // A "-1" result counts as a failed record; failed and success add up over both
                // passes.
                for (int j = 0; j < ret.length; j++)
                    if (ret[j].equalsIgnoreCase("-1"))
                        failed++;
            }

            AlertHelper.logError(bean.moduleName + ": Successful records in updation", (success - failed) + "");
            if (failed > 0)
                AlertHelper.logError(bean.moduleName + ": Failed records in updation", failed + "");
            if (bean.moduleName == null)
                throw new Exception("Module is null");
            // If the last page fetched in a pass held no records, the pass throws, ending the sync
            // as a failure.
            if (beans != null && beans.length == 0)
                throw new Exception("No record Found");
        }

        // SyncOnSave flags are reset on the local database only after both passes finish with no
        // failed record.
        if (failed > 0)
            throw new Exception("Failed records in updation: " + failed);
        if (bean.fields.get("SyncOnSave") != null) {
            com = CommunicationFactory.getCommunicator(context, false);
            if (com instanceof DBClient)
                com.resetSyncFlag(bean.moduleName);
        }
    }

    /**
     * Loads every Contact-type record modified since lastSync and flagged 1 or 2 in one request
     * (limit total, offset 0). For each record with a non-empty s_dl_photo_path_c it uploads that
     * contact's face image. Upload errors are logged per record and do not stop the loop.
     */
    public static void syncImages(SugarBean bean, Context context, boolean freezeRecord) throws Exception {
        String where = bean.moduleName.toLowerCase() + ".date_modified>='" + UserPreferences.lastSync + "'";
        SugarBean[] beans = null;
        int total;

        AlertHelper.logError("Synchronizing", bean.moduleName);

        Communicator com = CommunicationFactory.getCommunicator(context, false);

        String dbWhere = " AND " + bean.moduleName.toLowerCase() + ".SyncOnSave IN ('1', '2')";
        total = (int) com.getEntriesCount(bean.moduleName, where, true);
        AlertHelper.logError("Found total updated recrds from " + (bean.usingDB() ? "Local DB" : "Server"),
                total + "");

        String[] selectFields = new String[bean.fields.size()];
        Enumeration beanFields = bean.fields.elements();
        int fieldIndex = 0;
        while (beanFields.hasMoreElements())
            selectFields[fieldIndex++] = ((Field) beanFields.nextElement()).name;

        ArrayList<ArrayList<String[]>> records = com.getEntryList(bean.moduleName, selectFields,
                where + dbWhere, total, 0, "date_modified desc, id ASC", true);

        if (records != null) {
            beans = new SugarBean[records.size()];
            for (int i = 0; i < records.size(); i++) {
                ArrayList<String[]> record = records.get(i);
                beans[i] = getBean(bean.moduleName, context);
                for (int j = 0; j < record.size(); j++) {
                    final String name = record.get(j)[0];
                    if (record.get(j)[1] != null)
                        beans[i].setFieldValue(name, record.get(j)[1]);
                }

                if (!UserPreferences.liveData) {
                    Field field = beans[i].fields.get("assigned_user_id");
                    if (field != null)
                        beans[i].setFieldValue("assigned_user_name", ImportHelperMultiThreaded.getUserFromID(field.value));

                    field = beans[i].fields.get("modified_user_id");
                    if (field != null)
                        beans[i].setFieldValue("modified_by_name", ImportHelperMultiThreaded.getUserFromID(field.value));

                    field = beans[i].fields.get("created_by");
                    if (field != null)
                        beans[i].setFieldValue("created_by_name", ImportHelperMultiThreaded.getUserFromID(field.value));
                }
            }
        }

        int recordCount = beans.length;

        for (int i = 0; i < recordCount; i++) {
            Field field = beans[i].fields.get("s_dl_photo_path_c");
            if (field != null && field.value != null && !field.value.equals("")) {

                // Path for the source file
                String filePath = "AlraLor" + File.separator + "Opportunity" + File.separator;

                // Builds the upload URL from the SOAP URL by removing "/soap.php" and adding the
                // images utility path.
                String serverURL = UserPreferences.url.replaceAll("/soap.php", "") + "/custom/modules/Contacts/images/iphone_utility.php";
                // Removes the "_face" and "_photo" suffixes to get the contact ID, so "abc_face"
                // gives "abc" and the file uploaded is AlraLor/Opportunity/abc_face.jpg on
                // external storage.
                String contactId = field.value.replace("_face", "").replace("_photo", "");

                try {
                    String result = UploadHelper.uploadFileViaPost(serverURL, "task=uploadFile&contactId=" + contactId,
                            Environment.getExternalStorageDirectory() + "/" + filePath + contactId + "_face.jpg", "userfile");
                    if (!result.contains("error"))
                        AlertHelper.logError("Image UPLOAD", "Image Uploaded with name " + field.value);
                } catch (Exception e) {
                    AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
                }
            }
        }
    }

    /**
     * Returns false only when the login result is not 1. Errors while fetching the user's details
     * are logged and still return true, so the caller saves whatever was fetched.
     */
    public static boolean loadFromServer() {
        SOAPClient com = new SOAPClient(UserPreferences.url);
        boolean res = true;

        int ret = com.login(UserPreferences.userName, UserPreferences.password);
        if (ret == 1) {
            try {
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

                UserPreferences.userID = com.getCurrentUserID();
                UserPreferences.team_mem_IDs = com.getTeamInfo();
                UserPreferences.user_roles = com.getUserRoles(modules);
                UserPreferences.dst_settings = com.getDstSettigs();
                UserPreferences.myday_counts = com.getMydayCounts();
            } catch (Exception e) {
                AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
            }
        } else
            res = false;

        return res;
    }

    /**
     * Matches module names without regard to case. A name that is not listed gives a plain
     * SugarBean.
     */
    private static SugarBean getBean(String moduleName, Context con) {
        if (moduleName.equalsIgnoreCase("Opportunities"))
            return new Opportunity(con);
        else if (moduleName.equalsIgnoreCase("Meetings"))
            return new Appointment(con);
        else if (moduleName.equalsIgnoreCase("Calls"))
            return new Call(con);
        else if (moduleName.equalsIgnoreCase("Tasks"))
            return new Task(con);
        else if (moduleName.equalsIgnoreCase("Cases"))
            return new Case(con);
        else if (moduleName.equalsIgnoreCase("Inv_Inventory"))
            return new Inventory(con);
        else if (moduleName.equalsIgnoreCase("Users"))
            return new User(con);
        else if (moduleName.equalsIgnoreCase("Contacts"))
            return new Contact(con);
        else if (moduleName.equalsIgnoreCase("Notes"))
            return new Note(con);
        else if (moduleName.equalsIgnoreCase("Trd_TradeIns"))
            return new TradeIns(con);
        else if (moduleName.equalsIgnoreCase("CFM_CoBuyer"))
            return new CoBuyer(con);
        else if (moduleName.equalsIgnoreCase("Call_Tracking"))
            return new CallTracking(con);
        else if (moduleName.equalsIgnoreCase("cfm_documentpacket"))
            return new CfmDocumentPacket(con);
        else if (moduleName.equalsIgnoreCase("cfm_forms"))
            return new CfmForms(con);
        else if (moduleName.equalsIgnoreCase("campaigns"))
            return new Campaigns(con);
        else
            return new SugarBean(con);
    }

    /**
     * SugarBean.users is read as two rows: row 0 holds IDs and row 1 the names at the same index.
     * The match ignores case and surrounding spaces, and an unknown ID or a null table gives "".
     */
    private static String getUserFromID(String userID) {
        if (SugarBean.users != null) {
            for (int i = 0; i < SugarBean.users[0].length; i++) {
                if (SugarBean.users[0][i].trim().equalsIgnoreCase(userID.trim()))
                    return SugarBean.users[1][i];
            }
        }
        return "";
    }
}
