/*
 * Pulls server changes into the local database and pushes local changes back to the server,
 * reporting which modules failed. performSync gets a sync file path over SOAP and downloads the
 * zipped files. It applies the inventory delete and insert files through the native
 * performDbUpdate, and on a settings save it also applies every other module's files and then
 * sends each module's flagged local records to the server. The static failedModules string is
 * shared by performSync, runSyncQueries and syncModuleToServer. It is cleared only at the start of
 * performSync, so the other two add to the current run's list.
 */
package alraLor.helper;

import android.content.Context;
import android.util.Log;

import alraLor.bean.Appointment;
import alraLor.bean.Call;
import alraLor.bean.CallTracking;
import alraLor.bean.Case;
import alraLor.bean.CoBuyer;
import alraLor.bean.Contact;
import alraLor.bean.Note;
import alraLor.bean.Opportunity;
import alraLor.bean.SugarBean;
import alraLor.bean.Task;
import alraLor.bean.TradeIns;
import alraLor.bean.UserPreferences;
import alraLor.db.DBClient;
import alraLor.soap.SOAPClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ImportHelperFileSync {

    static {
        System.loadLibrary("aa_sync");
    }

    /**
     * Marks the boundary between SQL statements in a sync file; executeRawQuery and deleteFiles
     * split on it.
     */
    public static final String SQL_SPLITTER = "---IPHONE SYNC---";
    /**
     * Holds the same text as SQL_SPLITTER, so both kinds of list split the same way.
     */
    public static final String FILES_PATH_SPLITTER = "---IPHONE SYNC---";
    /**
     * Comma-separated module or file names that failed in the current run; empty means no failure.
     */
    private static String failedModules;

    public static String performSync(Context context, boolean isMydayView, boolean isSettingsSave) {
        AlertHelper.logError("Date in where clause:", UserPreferences.lastSync);
        failedModules = "";
        SOAPClient com = new SOAPClient(UserPreferences.url);
        // The clause compares against lastSync on a settings save and against inventorylastSync
        // otherwise. For a stamp T it reads date_modified > 'T' OR date_entered > 'T'.
        String whereClause = "date_modified > '";
        if (isSettingsSave)
            whereClause += UserPreferences.lastSync +
                    "' OR date_entered > '" + UserPreferences.lastSync + "'";
        else
            whereClause += UserPreferences.inventorylastSync +
                    "' OR date_entered > '" + UserPreferences.inventorylastSync + "'";

        String[] returnArray;
        try {
            returnArray = com.getSyncFilePath(UserPreferences.userName, UserPreferences.password, whereClause);
            // Only the first element of the SOAP result is used, as the URL of the zip to
            // download.
            new DownloadHelper().downloadZippedFile(returnArray[0]);
        } catch (Exception e) {
            AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
            // A failed download removes any partly written sync directory and ends the run at
            // once, returning a short description instead of a module list.
            SDCardHelper.deleteDirectoryRecursive(UserPreferences.SYNC_FILES_DIRECTORY);
            Log.d("Downloading Zipped file", "Failed...");
            return "downloading sync files";
        }

        // The delete file runs before the insert file, so a changed record is removed before its
        // new row is inserted. These files are not deleted one by one; the whole directory is
        // removed later.
        for (String name : new String[]{"inv_inventory_delete", "inv_inventory_insert"})
            try {
                // generateSyncFilePath joins names with no separator, so each call passes one name
                // to get exactly one path.
                performDbUpdate(UserPreferences.DB_PATH, SQL_SPLITTER, generateSyncFilePath(context, new String[]{name}),
                        SQL_SPLITTER.trim(), UserPreferences.LOG_FILE_PATH);
            } catch (Exception e) {
                AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
                // A failure in one file is recorded and the loop goes on, so one bad file does not
                // stop the others.
                failedModules += (failedModules.length() > 0 ? ", " : "") + name;
            }

        if (isSettingsSave) {
            String filePaths;
            // Each module's delete file comes just before its insert file, so deletes are applied
            // before inserts.
            String[] syncFileNames = {"call_tracking_delete", "calls_delete", "calls_insert", "campaigns_delete",
                    "campaigns_insert", "cases_delete", "cfm_cobuyer_delete", "cfm_cobuyer_insert",
                    "cfm_documentpacket_delete", "cfm_forms_delete", "cfm_forms_insert", "contacts_delete",
                    "contacts_insert", "documents_delete", "email_templates_delete", "email_templates_insert",
                    "meetings_delete", "meetings_insert", "notes_delete", "notes_insert", "opportunities_delete",
                    "opportunities_insert", "opportunity_cobuyer_delete", "opportunity_cobuyer_insert",
                    "opportunity_tradeins_delete", "opportunity_tradeins_insert", "securitygroups_delete",
                    "securitygroups_insert", "securitygroups_users_delete", "securitygroups_users_insert",
                    "tasks_delete", "tasks_insert", "trd_tradeins_delete", "trd_tradeins_insert", "users_delete",
                    "users_insert"};
            for (int i = 0; i < syncFileNames.length; i++) {
                try {
                    filePaths = generateSyncFilePath(context, new String[]{syncFileNames[i]});
                    Log.d("Sync File", syncFileNames[i]);
                    performDbUpdate(UserPreferences.DB_PATH, SQL_SPLITTER, filePaths, SQL_SPLITTER.trim(),
                            UserPreferences.LOG_FILE_PATH);
                    // Each file is removed only after performDbUpdate returns without an
                    // exception; a failed file is left until the directory cleanup.
                    deleteFiles(filePaths);
                } catch (Exception e) {
                    AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
                    failedModules += (failedModules.length() > 0 ? ", " : "") + syncFileNames[i];
                }
            }

            // Pushes each module's changed local records to the server. Contact images are
            // uploaded just before the Contacts records, and an image failure is only logged, not
            // added to failedModules.
            syncModuleToServer(new Opportunity(context), context);
            try {
                ImportHelper.syncImages(new Contact(context), context, true);
            } catch (Exception e) {
                AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
            }
            syncModuleToServer(new Contact(context), context);
            syncModuleToServer(new CoBuyer(context), context);
            syncModuleToServer(new TradeIns(context), context);
            syncModuleToServer(new Appointment(context), context);
            syncModuleToServer(new Call(context), context);
            syncModuleToServer(new Task(context), context);
            syncModuleToServer(new Case(context), context);
            syncModuleToServer(new Note(context), context);
            syncModuleToServer(new CallTracking(context), context);
        }

        // Clears every downloaded file, whether or not it was applied.
        SDCardHelper.deleteDirectoryRecursive(UserPreferences.SYNC_FILES_DIRECTORY);

        try {
            // Reloads the user's IDs, roles and settings from the server; new preferences are
            // saved only when the login succeeds.
            SugarBean.loadCom(context, false);
            if (ImportHelper.loadFromServer())
                UserPreferences.save(context);
        } catch (Exception e) {
            AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
        }

        // Returns null on full success, otherwise the list, such as "calls_insert, Opportunities".
        return failedModules.trim().equalsIgnoreCase("") ? null : failedModules;
    }

    /**
     * Runs the bean's module files, for example contacts_delete.txt then contacts_insert.txt,
     * against the local database. Both files are deleted only if both ran; otherwise the module
     * name is added to failedModules.
     */
    public static void runSyncQueries(SugarBean bean, Context context) {

        DBClient dbClient = new DBClient(context);

        try {
            File deleteFile = SDCardHelper.readFileFromCache("/AlraLor/SyncFiles/", bean.moduleName.toLowerCase() +
                    "_delete.txt");
            executeRawQuery(deleteFile, dbClient);
            executeRawQuery(SDCardHelper.readFileFromCache("/AlraLor/SyncFiles/", bean.moduleName.toLowerCase() +
                    "_insert.txt"), dbClient);

            SDCardHelper.deleteFromCache("/AlraLor/SyncFiles/", bean.moduleName.toLowerCase() +
                    "_delete.txt");
            SDCardHelper.deleteFromCache("/AlraLor/SyncFiles/", bean.moduleName.toLowerCase() +
                    "_insert.txt");
        } catch (Exception e) {
            AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
            failedModules += bean.moduleName;
        }

    }

    /**
     * A null file is a no-op. Lines are joined with '\n' and split on SQL_SPLITTER, and each
     * non-blank piece runs as one query. For example, "A\n---IPHONE SYNC---\nB\n" runs "A\n" and
     * then "\nB\n".
     */
    private static void executeRawQuery(File sqlFile, DBClient dbClient) throws Exception {
        if (sqlFile == null) return;
        StringBuilder text = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(sqlFile));
        String line;

        while ((line = br.readLine()) != null) {
            text.append(line);
            text.append('\n');
        }

        if (!text.toString().equalsIgnoreCase("")) {
            String[] queries = text.toString().split(SQL_SPLITTER);

            for (int i = 0; i < queries.length; i++) {
                if (queries[i].trim().equalsIgnoreCase(""))
                    continue;
                dbClient.executeRawQuery(queries[i]);
            }
        }

    }

    /**
     * Handles only beans that have a SyncOnSave field, selecting records entered or modified at or
     * after lastSync that carry flag 1 or 2. It saves them in pages of 20 and clears the flag only
     * if no record failed.
     */
    private static void syncModuleToServer(SugarBean bean, Context context) {
        int failed = 0;
        String where = "(" + bean.moduleName.toLowerCase() + ".date_modified>='" + UserPreferences.lastSync +
                "' OR " + bean.moduleName.toLowerCase() + ".date_entered>='" + UserPreferences.lastSync + "')";
        AlertHelper.logError("Synchronizing", bean.moduleName);

        SugarBean[] beans;
        SugarBean.loadCom(context, false);
        if (bean.fields.get("SyncOnSave") != null) {
            String dbWhere = " AND " + bean.moduleName.toLowerCase() + ".SyncOnSave IN ('1', '2')";
            try {
                int total = (int) bean.getRecordsCount(where + dbWhere, true);
                AlertHelper.logError("Found total updated recrds from " + (bean.usingDB() ? "Local DB" : "Server"),
                        total + "");
                int success = 0;
                // Offsets run i-1 = 0, 20, 40…; with total 45 that gives three pages of 20, 20 and
                // 5.
                for (int i = 1; i <= total; i += 20) {
                    // The shared communicator is set with false before each page is read and with
                    // true before it is saved, so the setting must be reapplied for every page.
                    SugarBean.loadCom(context, false);
                    beans = bean.retrieveAllForSync(where + dbWhere, "date_modified desc", i - 1,
                            20);
                    success += beans.length;
                    SugarBean.loadCom(context, true);
                    String[] ret = bean.saveAll(beans, true);
                    // A return value of "-1" marks a record that failed to save.
                    for (int j = 0; j < ret.length; j++)
                        if (ret[j].equalsIgnoreCase("-1"))
                            failed++;

                }
                AlertHelper.logError("Successful records in updation", (success - failed) + "");
                if (failed > 0)
                    AlertHelper.logError("Failed records in updation", failed + "");
                // Throwing here sends control to the catch, which adds the module to failedModules
                // and skips resetSyncFlag, so the failed records keep their flag for the next run.
                if (failed > 0)
                    throw new Exception("Failed records in updation: " + failed);
                if (bean.fields.get("SyncOnSave") != null)
                    bean.resetSyncFlag();
            } catch (Exception e) {
                AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
                failedModules += (failedModules.length() > 0 ? ", " : "") + bean.moduleName;
            }
        }
    }

    public static native String performDbUpdate(String path, String separator, String files,
                                                String separatorTrimmed, String logFilePath) throws Exception;

    /**
     * Joins SYNC_FILES_PATH + name + ".txt" for each name with nothing in between; for
     * {"calls_insert"} it gives SYNC_FILES_PATH + "calls_insert.txt".
     */
    public static String generateSyncFilePath(Context context, String[] fileNames) {
        String filePathString = "";
        for (String fileName : fileNames)
            filePathString += UserPreferences.SYNC_FILES_PATH + fileName + ".txt";
        return filePathString;
    }

    /**
     * Splits the list on SQL_SPLITTER, removes the SYNC_FILES_PATH prefix to get a bare file name,
     * and deletes that name from SYNC_FILES_DIRECTORY. A null list does nothing.
     */
    private static void deleteFiles(String filesPaths) {
        if (filesPaths != null) {
            String[] paths = filesPaths.split(SQL_SPLITTER);
            for (int i = 0; i < paths.length; i++) {
                String fileName = paths[i].replace(UserPreferences.SYNC_FILES_PATH, "");
                SDCardHelper.deleteFromCache(UserPreferences.SYNC_FILES_DIRECTORY, fileName);
            }
        }
    }
}
