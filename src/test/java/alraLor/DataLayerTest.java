package alraLor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import alraLor.bean.Call;
import alraLor.bean.Contact;
import alraLor.bean.Opportunity;
import alraLor.bean.SugarBean;
import alraLor.bean.UserPreferences;
import alraLor.helper.ImportHelper;
import alraLor.helper.MydayHelper;
import alraLor.soap.SOAPClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

/** The data layer through the app's beans and helpers: live mode against the stand-in, offline mode on the shipped schema. */
public class DataLayerTest extends AppTestCase {

	/** Some tests log in as other users; the next test class starts without their session. */
	@After
	public void logOut() throws Exception {
		// The SOAP session id is static, so without this the next test would reuse this test's
		// login.
		forgetSession();
	}

	@Test
	public void liveSavedOpportunityCallAndContactComeBack() throws Exception {
		liveUser();
		Contact contact = new Contact(app);
		contact.updateFieldValue("first_name", "Ada");
		// The non-ASCII letter and the & and ' must come back unchanged after the SOAP round trip.
		contact.updateFieldValue("last_name", "Byrön & O'Neil");
		contact.updateFieldValue("salutation", "Ms.");
		contact.updateFieldValue("phone_mobile", "5550001111");
		String contactId = contact.save(false);

		Opportunity opp = new Opportunity(app);
		opp.updateFieldValue("name", "Ada Byron - 2012 Honda Accord");
		opp.updateFieldValue("sales_stage", "Sold Delivered");
		// Links the opportunity to the contact just saved, by its returned id.
		opp.updateFieldValue("contact_id4_c", contactId);
		String oppId = opp.save(false);

		Call call = new Call(app);
		call.updateFieldValue("name", "Call Ada");
		call.updateFieldValue("status", "Completed");
		call.updateFieldValue("date_start", "2024-05-01 14:30:00");
		call.updateFieldValue("parent_type", "Opportunities");
		call.updateFieldValue("parent_id", oppId);
		call.updateFieldValue("assigned_user_id", "1");
		call.save(false);

		Contact c = new Contact(app);
		c.retrieve(contactId);
		assertEquals("Ada", c.getFieldValue("first_name"));
		assertEquals("Byrön & O'Neil", c.getFieldValue("last_name"));
		assertEquals("Ms.", c.getFieldValue("salutation"));
		assertEquals("5550001111", c.getFieldValue("phone_mobile"));

		Opportunity o = new Opportunity(app);
		o.retrieve(oppId);
		assertEquals("Ada Byron - 2012 Honda Accord", o.getFieldValue("name"));
		assertEquals("Sold Delivered", o.getFieldValue("sales_stage"));
		assertEquals(contactId, o.getFieldValue("contact_id4_c"));
		// Read straight from the server, the stage is Closed Won, although the bean gave back Sold
		// Delivered; get(0)[1] is the value of the first name/value pair.
		assertEquals("Closed Won", new SOAPClient().getEntry("Opportunities", new String[] { "sales_stage" }, oppId).get(0)[1]);

		SugarBean[] calls = new Call(app).retrieveAll("calls.parent_type='Opportunities' AND calls.parent_id='" + oppId + "'",
				null, 0, 20);
		assertEquals(1, calls.length);
		assertEquals("Call Ada", calls[0].getFieldValue("name"));
		assertEquals("Completed", calls[0].getFieldValue("status"));
		assertEquals("2024-05-01 14:30:00", calls[0].getFieldValue("date_start"));
		// The name is not set on the call; it comes from assigned_user_id "1".
		assertEquals("Admin User", calls[0].getFieldValue("assigned_user_name"));
	}

	@Test
	public void offlineDbClientReadsAndWritesTheShippedSchema() throws Exception {
		offlineUser(false);
		Contact contact = new Contact(app);
		// Confirms the offline settings made the bean use the local database client.
		assertTrue(contact.usingDB());
		contact.updateFieldValue("first_name", "Otto");
		contact.updateFieldValue("last_name", "Local");
		contact.updateFieldValue("salutation", "Dr.");
		String id = contact.save(false);

		Contact read = new Contact(app);
		read.retrieve(id);
		assertEquals("Otto", read.getFieldValue("first_name"));
		assertEquals("Dr.", read.getFieldValue("salutation"));
		// A new record saved offline is flagged 1.
		assertEquals("1", read.getFieldValue("SyncOnSave"));

		read.updateFieldValue("last_name", "Changed");
		read.save(false);
		SugarBean[] found = new Contact(app).retrieveAll("contacts.last_name='Changed'", null, 0, 20);
		assertEquals(1, found.length);
		assertEquals(id, found[0].getFieldValue("id"));
		// Editing a record that already exists locally turns its flag into 2.
		assertEquals("2", found[0].getFieldValue("SyncOnSave"));

		Call call = new Call(app);
		call.updateFieldValue("name", "Offline call");
		call.updateFieldValue("status", "Completed");
		call.save(false);
		// The schema-built database holds no calls beforehand, so the unfiltered list holds only
		// this one.
		SugarBean[] calls = new Call(app).retrieveAll(null, "date_start desc", 0, 20);
		assertEquals(1, calls.length);
		assertEquals("Completed", calls[0].getFieldValue("status"));
	}

	/** DBClient clears the pending flag only when SOAPClient.setEntry returns; a refused push must throw and keep it. */
	@Test
	public void offlineSaveIsPushedAndARefusedPushKeepsItsFlag() throws Exception {
		// saveSync true makes each offline save try to push to the server at once.
		offlineUser(true);
		Contact contact = new Contact(app);
		contact.updateFieldValue("first_name", "Pia");
		String id = contact.save(false);
		Contact read = new Contact(app);
		read.retrieve(id);
		// Flag 0 means the push reached the server, which the next line confirms.
		assertEquals("0", read.getFieldValue("SyncOnSave"));
		assertEquals("Pia", new SOAPClient().getEntry("Contacts", new String[] { "first_name" }, id).get(0)[1]);

		// a record the server does not know (written by a sync), then edited on the device
		Contact local = new Contact(app);
		local.updateFieldValue("first_name", "Lou");
		// save(true) writes the record locally only, the way a sync does, so the server never
		// learns its id.
		String localId = local.save(true);
		local.updateFieldValue("first_name", "Lou2");
		local.save(false);
		read = new Contact(app);
		read.retrieve(localId);
		assertEquals("Lou2", read.getFieldValue("first_name"));
		// The push of this edit is not accepted, so the record keeps flag 2 for a later sync.
		assertEquals("2", read.getFieldValue("SyncOnSave"));
	}

	@Test
	public void loadFromServerFillsTheUserSettingsThatSaveParses() throws Exception {
		credentials("sam", "sam123", true);
		// Returns true on success and fills the static UserPreferences fields read below.
		assertTrue(ImportHelper.loadFromServer());
		assertEquals("seed-user-sam", UserPreferences.userID);
		assertArrayEquals(new String[] { "1" }, UserPreferences.team_mem_IDs);
		assertNotNull(UserPreferences.user_roles);
		assertNotNull(UserPreferences.dst_settings);
		assertNotNull(UserPreferences.myday_counts);

		// save parses the raw settings into roles, dstSettings and myDayCounts, which are only
		// checked after it.
		assertTrue(UserPreferences.save(app));
		assertEquals(75, UserPreferences.roles.get("opportunities").list);
		assertEquals(90, UserPreferences.roles.get("calls").list);
		assertEquals(2, UserPreferences.dstSettings.get("America/New_York").dstMonth);
		assertEquals(7200, UserPreferences.dstSettings.get("America/New_York").stdStartTimeSec);
		assertTrue(MydayHelper.myDayCounts.walk_ins_ids.contains("seed-opp-sam"));
		// The walk-in count must match the number of walk-in ids.
		assertEquals(MydayHelper.myDayCounts.walk_ins_ids.size(), MydayHelper.myDayCounts.walk_ins);

		// With a wrong password loadFromServer reports false instead of throwing.
		UserPreferences.password = "bad";
		assertFalse(ImportHelper.loadFromServer());
	}

	/** UserPreferences.save fails on an empty team array, so a user without a team must get null. */
	@Test
	public void userWithoutTeamGetsNoTeamIds() throws Exception {
		liveUser();
		String login = "solo" + UUID.randomUUID().toString().substring(0, 8);
		// blank names keep this user out of the user lists other tests read
		new SOAPClient().setEntry("Users", new String[] { "id", "user_name", "password", "team" },
				new String[] { "", login, "pw", "" }, false, false);
		UserPreferences.userName = login;
		UserPreferences.password = "pw";
		// Cleared so loadFromServer has to look up this user's id.
		UserPreferences.userID = null;
		assertTrue(ImportHelper.loadFromServer());
		assertNotNull(UserPreferences.userID);
		// A user with no team gets null, not an empty array.
		assertNull(UserPreferences.team_mem_IDs);
		assertTrue(UserPreferences.save(app));
	}

	/** Offline settings with the local database built from the shipped schema, as a downloaded one would be. */
	private void offlineUser(boolean saveSync) throws Exception {
		credentials("admin", "admin", false);
		UserPreferences.userID = "1";
		UserPreferences.saveSync = saveSync;
		UserPreferences.loaded = true;
		// The folder may not exist on a fresh install.
		File file = new File(UserPreferences.DB_PATH);
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		String schema = new String(Files.readAllBytes(new File("src/main/sql/schema.sql").toPath()), "UTF-8");
		// Whole comment lines are stripped before splitting on each ';'. Empty pieces, such as the
		// one after the last semicolon, are skipped. The split assumes no ';' inside literals.
		for (String statement : schema.replaceAll("(?m)^--.*$", "").split(";"))
			if (statement.trim().length() > 0)
				db.execSQL(statement);
		// The schema is written and the file closed before the app opens its own handle.
		db.close();
		// a fresh process: the app keeps its one database handle for ever
		dropDatabaseHandle();
	}

	/** A fresh process has no SOAP session yet. */
	private static void forgetSession() throws Exception {
		// sess_id is private and static, so it is reached by reflection and set on a null target.
		Field session = SOAPClient.class.getDeclaredField("sess_id");
		session.setAccessible(true);
		session.set(null, null);
	}
}
