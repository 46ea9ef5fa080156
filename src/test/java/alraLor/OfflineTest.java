package alraLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import alraLor.activities.Dashboard;
import alraLor.activities.OppListView;
import alraLor.activities.R;
import alraLor.activities.Settings;
import alraLor.activities.SettingsDetail;
import alraLor.bean.Contact;
import alraLor.bean.SugarBean;
import alraLor.bean.Task;
import alraLor.bean.UserPreferences;
import alraLor.db.DBClient;
import alraLor.helper.DateHelper;
import alraLor.soap.SOAPClient;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Offline mode: downloading the database, syncing both ways from the Dashboard, at launch and for the inventory. */
public class OfflineTest extends AppTestCase {
	// Records this test made on the shared stand-in, marked deleted there afterwards so other tests see the seed only.
	private final ArrayList<String[]> probes = new ArrayList<>();

	@After
	public void dropProbesAndDatabaseHandle() throws Exception {
		// Records are marked deleted rather than removed, so other tests' lists show only the seed
		// data.
		for (String[] p : probes)
			server(p[0], p[1], "deleted", "1");
		dropDatabaseHandle();
	}

	@Test
	public void offlineSettingsOfferTheDownloadAndTheListsShowServerRecords() throws Exception {
		offlineUser(); // SettingsDetail's menu "download DB"
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.save_button).performClick();
		// The offer comes after the save; waitFor polls until the alert with this message is
		// shown.
		waitFor(() -> "Download latest Database".equals(alertMessage()));
		File db = new File(UserPreferences.DB_PATH);
		// Setting the time to 0 lets the check at the end prove that the download rewrote the
		// file.
		db.setLastModified(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the UI work the click posted, so the progress dialog exists before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // shown after the offer
		waitFor(settings::isFinishing);
		assertEquals("Download Successful", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertTrue(db.lastModified() > 0); // written again

		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		tile(dashboard, "Opportunities").performClick();
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		OppListView list = (OppListView) Robolectric.buildActivity(OppListView.class, started).setup().get();
		// The list loads in the background; its adapter is null until then.
		waitFor(() -> list.getListAdapter() != null);
		assertTrue(names(list.getListAdapter()).contains("John Smith - 2012 Honda Accord"));
	}

	@Test
	public void downloadWithTheServerUnreachableFails() throws Exception {
		credentials("admin", "admin", false);
		UserPreferences.loaded = true;
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 and closing at once gives a port with nothing listening, so the
		// download's connection through the proxy is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + s.getLocalPort());
		}
		try {
			SettingsDetail detail = Robolectric.buildActivity(SettingsDetail.class).setup().get();
			detail.onOptionsItemSelected(new RoboMenuItem(R.id.download_db));
			waitFor(detail::isFinishing);
			assertEquals("Download Failed", ShadowToast.getTextOfLatestToast());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void dashboardSyncBringsServerChangesAndSendsOfflineEdits() throws Exception {
		// These probes exist before offlineUser, so the download puts them in the local database.
		String renamed = probe("Opportunities", "name", "Offline probe renamed");
		String dropped = probe("Opportunities", "name", "Offline probe dropped");
		String edited = probe("Tasks", "name", "Offline probe task");
		String photo = probe("Contacts", "first_name", "Probe", "last_name", "Photo");
		offlineUser();
		Thread.sleep(1100); // the sync asks for changes made after the mark's second
		server("Opportunities", renamed, "name", "Renamed on the server");
		// Marked deleted on the server, so the sync must remove the local copy; the check below
		// expects null.
		server("Opportunities", dropped, "deleted", "1");

		Task created = new Task(app);
		created.updateFieldValue("name", "Created offline");
		created.save(false);
		probes.add(new String[] { "Tasks", created.getFieldValue("id") });
		Task edit = new Task(app);
		edit.retrieve(edited);
		edit.updateFieldValue("name", "Edited offline");
		edit.save(false);
		// New offline record: flag 1; edited record: flag 2, and both must be 0 after the sync.
		assertEquals("1", local("Tasks", created.getFieldValue("id"), "SyncOnSave"));
		assertEquals("2", local("Tasks", edited, "SyncOnSave"));
		// a licence photo taken offline, as OppDetailView keeps it
		File jpg = new File(UserPreferences.APP_SDCARD_FOLDER_PATH + "Opportunity", photo + "_face.jpg");
		jpg.getParentFile().mkdirs();
		Files.write(jpg.toPath(), new byte[] { 1, 2, 3 });
		Contact contact = new Contact(app);
		contact.retrieve(photo);
		contact.updateFieldValue("s_dl_photo_path_c", photo + "_photo");
		contact.save(false);

		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		dashboard.findViewById(R.id.sync_button).performClick();
		waitFor(() -> "Sync Successful".equals(alertMessage()));
		assertEquals("Renamed on the server", local("Opportunities", renamed, "name"));
		assertEquals(null, local("Opportunities", dropped, "name"));
		assertEquals("Created offline", serverField("Tasks", created.getFieldValue("id"), "name"));
		assertEquals("Edited offline", serverField("Tasks", edited, "name"));
		assertEquals("0", local("Tasks", created.getFieldValue("id"), "SyncOnSave"));
		assertEquals("0", local("Tasks", edited, "SyncOnSave"));
		// The upload is fetched from the path beside soap.php, e.g.
		// .../site/custom/modules/Contacts/images/custphoto/X_face.jpg; the 3 bytes written above
		// must come back.
		try (InputStream in = new URL(CrmServer.URL.replace("soap.php", "custom/modules/Contacts/images/custphoto/")
				+ photo + "_face.jpg").openStream()) {
			assertEquals(3, in.readAllBytes().length);
		}
	}

	@Test
	public void withSaveSyncAnOfflineSaveGoesToTheServerAtOnce() throws Exception {
		offlineUser();
		UserPreferences.saveSync = true;
		// Saved as well as set, so the rebuilt client works from stored settings.
		UserPreferences.save(app);
		SugarBean.loadCom(app, false); // the local client as the app builds it again (each sync does)
		Task task = new Task(app);
		task.updateFieldValue("name", "Pushed at once");
		task.save(false);
		probes.add(new String[] { "Tasks", task.getFieldValue("id") });
		assertEquals("Pushed at once", serverField("Tasks", task.getFieldValue("id"), "name"));
		assertEquals("0", local("Tasks", task.getFieldValue("id"), "SyncOnSave"));
	}

	@Test
	public void launchSyncRunsWhenTheLastSyncIsOverAWeekOld() throws Exception {
		offlineUser();
		String later = probe("Opportunities", "name", "Made after the download");
		UserPreferences.launchSync = true;
		// Both marks are 8 days old, so the Dashboard starts a full sync on launch.
		UserPreferences.lastSync = UserPreferences.inventorylastSync = daysAgo(8);
		UserPreferences.save(app);
		Robolectric.buildActivity(Dashboard.class).setup();
		waitFor(() -> "Sync Successful".equals(alertMessage()));
		assertEquals("Made after the download", local("Opportunities", later, "name"));
		// The mark must now lie within the last day; compared as strings in the same format.
		assertTrue(UserPreferences.lastSync.compareTo(daysAgo(1)) > 0);
	}

	@Test
	public void outdatedInventoryPromptSyncsOnlyTheInventory() throws Exception {
		String car = probe("Inv_Inventory", "name", "Probe car", "status_c", "Available");
		String opp = probe("Opportunities", "name", "Probe opportunity");
		offlineUser();
		UserPreferences.launchSync = true;
		// A full sync 5 days old is not due at launch, but an inventory sync 4 days old brings up
		// the prompt.
		String lastSync = UserPreferences.lastSync = daysAgo(5);
		UserPreferences.inventorylastSync = daysAgo(4);
		UserPreferences.save(app);
		server("Inv_Inventory", car, "status_c", "Sold");
		server("Opportunities", opp, "name", "Renamed on the server");

		Robolectric.buildActivity(Dashboard.class).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Out dated Inventory!", shadowOf(prompt).getTitle().toString());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Sync Now"
		waitFor(() -> "Sync Successful".equals(alertMessage()));
		assertEquals("Sold", local("Inv_Inventory", car, "status_c"));
		// The opportunity keeps its old name and lastSync its old mark, so only the inventory was
		// synced.
		assertEquals("Probe opportunity", local("Opportunities", opp, "name"));
		assertEquals(lastSync, UserPreferences.lastSync);
		assertTrue(UserPreferences.inventorylastSync.compareTo(daysAgo(1)) > 0);
	}

	/** A new record made on the server by another client; returns its id. */
	private String probe(String module, String... nameValues) throws Exception {
		// id null makes the server create a record; its new id is recorded for cleanup.
		String id = server(module, null, nameValues);
		probes.add(new String[] { module, id });
		return id;
	}

	/** Another client's set_entry (id null: a new record); returns the id. */
	private static String server(String module, String id, String... nameValues) throws Exception {
		SOAPClient soap = soap();
		// One slot per name/value pair plus the id slot in front. For example
		// ("name","x","status_c","y") gives names {id, name, status_c}. The arguments must come in
		// pairs.
		String[] names = new String[nameValues.length / 2 + 1], values = new String[names.length];
		names[0] = "id";
		values[0] = id == null ? "" : id;
		for (int i = 0; i < nameValues.length; i += 2) {
			names[i / 2 + 1] = nameValues[i];
			values[i / 2 + 1] = nameValues[i + 1];
		}
		return soap.setEntry(module, names, values, false, false);
	}

	/** A field of a record on the server. */
	private static String serverField(String module, String id, String field) throws Exception {
		// Returns the value paired with the asked field, or null if the reply does not contain it.
		for (String[] nv : soap().getEntry(module, new String[] { field }, id))
			if (nv[0].equals(field))
				return nv[1];
		return null;
	}

	private static SOAPClient soap() {
		SOAPClient soap = new SOAPClient(CrmServer.URL);
		// The session is static and shared by all SOAPClient instances, so this logs in only when
		// none exists.
		if (SOAPClient.getSess_id() == null)
			soap.login("admin", "admin");
		return soap;
	}

	/** A field of a record in the app's local database, null when the record is not there. */
	private String local(String module, String id, String field) throws Exception {
		// Returns the first pair's value; an empty reply means the record is not in the local
		// database.
		for (String[] nv : new DBClient(app).getEntry(module, new String[] { field }, id))
			return nv[1];
		return null;
	}

	private static String daysAgo(int days) {
		// Formats in GMT with the app's database format; the day count is multiplied as a long.
		SimpleDateFormat gmt = new SimpleDateFormat(DateHelper.dbFormat, Locale.US);
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return gmt.format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	private static ArrayList<String> names(ListAdapter adapter) {
		ArrayList<String> names = new ArrayList<>();
		// Items that are not beans are skipped.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof SugarBean)
				names.add(((SugarBean) adapter.getItem(i)).getFieldValue("name"));
		return names;
	}

	@Test
	public void downloadWhoseImportFailsKeepsTheOldSyncMark() throws Exception {
		offlineUser();
		// Both marks are given the same value, so either one changing would show up.
		String mark = UserPreferences.lastSync = UserPreferences.inventorylastSync = daysAgo(3);
		UserPreferences.save(app);
		// A folder with the zip's name makes writing the download fail.
		new File(UserPreferences.APP_SDCARD_FOLDER_PATH, "auto_accelerator.zip").mkdirs(); // the zip cannot be written
		SettingsDetail detail = Robolectric.buildActivity(SettingsDetail.class).setup().get();
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.download_db));
		waitFor(detail::isFinishing);
		assertEquals("Download Failed", ShadowToast.getTextOfLatestToast());
		// The mark is unchanged in memory, and after a reload from storage, which loaded=false
		// forces.
		assertEquals(mark, UserPreferences.lastSync);
		UserPreferences.loaded = false;
		UserPreferences.loadPrefernces(app);
		assertEquals(mark, UserPreferences.lastSync);
		assertEquals(mark, UserPreferences.inventorylastSync);
	}

	@Test
	public void syncWhoseRecordTheServerRefusesReportsItAndKeepsItsFlag() throws Exception {
		offlineUser();
		String mark = UserPreferences.lastSync;
		Task task = new Task(app); // a record the server no longer knows, as a sync wrote it
		task.updateFieldValue("name", "Gone from the server");
		// save(true) stores the record locally only, as a sync would, so the server does not know
		// this id.
		String id = task.save(true);
		task.updateFieldValue("name", "Edited offline");
		task.save(false);
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		dashboard.findViewById(R.id.sync_button).performClick();
		// Waits for any sync outcome, then insists it is the failure that names the Tasks module.
		waitFor(() -> String.valueOf(alertMessage()).startsWith("Sync "));
		assertEquals("Sync Failed on Tasks", alertMessage());
		assertEquals("2", local("Tasks", id, "SyncOnSave"));
		// A failed sync leaves the last sync mark where it was.
		assertEquals(mark, UserPreferences.lastSync);
	}
}
