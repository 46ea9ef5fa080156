/*
 * Robolectric tests of app start-up and the Dashboard: Splash sends a configured user to Dashboard
 * and a fresh install to Settings, Settings checks the login and saves it in live or offline mode,
 * and Dashboard's tiles and buttons open their screens. firstRunSettings fills the splash and
 * settingsIntent fields, and the tests that later hand Settings' result back through receiveResult
 * rely on them, so it must run first in those tests. follow builds whatever activity an intent
 * names, so that a crash during that screen's start-up fails the test. Most screens load off the
 * main thread, which is why the tests wait on conditions instead of asserting at once.
 */
package alraLor.activities;

import static alraLor.activities.Screens.menuForResult;
import static alraLor.activities.Screens.spinnerShown;
import static alraLor.activities.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import alraLor.AppTestCase;
import alraLor.CrmServer;
import alraLor.bean.UserPreferences;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestCase {

	/**
	 * Uses the same launch intent the package manager gives a home screen, so Splash starts
	 * exactly as it would when the user taps the icon.
	 */
	private Intent launch() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	@Test
	public void configuredLaunchOpensDashboard() throws Exception {
		// With a user already configured, Splash should skip Settings; peek leaves the queued
		// intent in place until it exists, and the get call then takes it.
		liveUser();
		Splash splash = Robolectric.buildActivity(Splash.class, launch()).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
		assertEquals(Dashboard.class.getName(),
				shadowOf(splash).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Splash on a fresh install, showing the version, followed to the Settings screen it opens. */
	private Splash splash;
	/**
	 * The intent Splash started for result. It is kept so that receiveResult can match the request
	 * Splash is waiting on.
	 */
	private Intent settingsIntent;

	private Settings firstRunSettings() throws Exception {
		splash = Robolectric.buildActivity(Splash.class, launch()).setup().get();
		assertEquals("Version: 1.0", text(splash, R.id.version_number));
		// Splash starts Settings after a delay or off the main thread, so the test waits with the
		// non-consuming peek before taking the intent.
		waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
		settingsIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals(Settings.class.getName(), settingsIntent.getComponent().getClassName());
		return Robolectric.buildActivity(Settings.class, settingsIntent).setup().get();
	}

	/**
	 * Writes only the three text fields; Settings reads and checks them itself when Save is
	 * pressed.
	 */
	private static void fill(Activity a, String url, String user, String pass) {
		((TextView) a.findViewById(R.id.url_edit)).setText(url);
		((TextView) a.findViewById(R.id.id_edit)).setText(user);
		((TextView) a.findViewById(R.id.pass_edit)).setText(pass);
	}

	private static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	/** Picks a spinner row as a user does; the selection listener runs on the next layout pass. */
	private static void choose(Spinner s, int pos) {
		s.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The started intent's activity, built as Android would (a crash in its start-up fails the test). */
	@SuppressWarnings("unchecked")
	private static Activity follow(Intent started) throws Exception {
		// The cast is unchecked because the class comes from the intent's component name.
		// Class.forName throws if that name is not a class, and setup runs create, start and
		// resume.
		return Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
	}

	@Test
	public void firstRunSettingsSaveLiveLogsInAndOpensDashboard() throws Exception {
		Settings settings = firstRunSettings();
		Spinner live = spinner(settings, R.id.live_data), launchSync = spinner(settings, R.id.launch_sync),
				saveSync = spinner(settings, R.id.save_sync);
		// On a fresh install the defaults are offline mode with both sync options on.
		assertEquals("No", live.getSelectedItem());
		assertEquals("Yes", launchSync.getSelectedItem());
		assertEquals("Yes", saveSync.getSelectedItem());
		// Row 0 of live_data is not the default "No" row. Picking it forces both sync spinners to
		// "No" and disables them, because syncing has no meaning against the live server.
		choose(live, 0);
		assertEquals("No", launchSync.getSelectedItem());
		assertEquals("No", saveSync.getSelectedItem());
		assertFalse(launchSync.isEnabled() || saveSync.isEnabled());
		fill(settings, "dsite", "admin", "admin"); // a short name: the endpoint is made of it, over https
		settings.findViewById(R.id.save_button).performClick();
		// Save logs in off the main thread and finishes the screen only after the login succeeds.
		waitFor(settings::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// The login stored the server's user id, and the short name was expanded into a full https
		// SOAP endpoint.
		assertEquals("1", UserPreferences.userID);
		assertEquals("https://crm-host.example/dsite/soap.php", UserPreferences.url);

		// Android would pass Settings' result to Splash this way. Splash then starts Dashboard
		// with a plain start, not for result, so getNextStartedActivity is what finds it.
		shadowOf(splash).receiveResult(settingsIntent, Activity.RESULT_OK,
				shadowOf(settings).getResultIntent());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
		follow(next);
	}

	@Test
	public void offlineSaveWithDatabaseOffersDownloadAndStillReturnsOk() throws Exception {
		// Creates an empty local database at the app's path before saving, so that the offline
		// save finds an existing database and asks whether to download a newer one.
		new File(UserPreferences.APP_SDCARD_FOLDER_PATH).mkdirs();
		SQLiteDatabase.openOrCreateDatabase(UserPreferences.DB_PATH, null).close();
		Settings settings = firstRunSettings();
		fill(settings, CrmServer.URL, "admin", "admin");
		settings.findViewById(R.id.save_button).performClick();
		try {
			waitFor(() -> "Download latest Database".equals(alertMessage()));
			// No live option was chosen, so the save kept offline mode.
			assertFalse(UserPreferences.liveData);
			// Declining the download must still finish Settings with RESULT_OK.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(settings.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		} finally {
			// Runs even when an assertion above fails, so the database opened in this test does
			// not stay open for later tests.
			dropDatabaseHandle();
		}
	}

	@Test
	public void wrongPasswordIsRefusedAndCancelLeavesTheApp() throws Exception {
		Settings settings = firstRunSettings();
		fill(settings, CrmServer.URL, "admin", "wrong");
		settings.findViewById(R.id.save_button).performClick();
		// A refused login shows this alert, leaves the screen open and writes no url to the
		// "alraLorConfig" preferences.
		waitFor(() -> "Please check credentials and try again.".equals(alertMessage()));
		assertFalse(settings.isFinishing());
		assertNull(app.getSharedPreferences("alraLorConfig", 0).getString("url", null));

		settings.findViewById(R.id.cancel_button).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		// Splash finishes itself when Settings is cancelled, which leaves the app.
		shadowOf(splash).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void settingsTileShowsSavedValuesAndEditRefreshesThem() throws Exception {
		liveUser();
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		tile(dashboard, "Settings").performClick();
		// The Settings tile starts SettingsDetail, which shows the saved values as read-only text.
		SettingsDetail detail = (SettingsDetail) follow(shadowOf(dashboard).getNextStartedActivity());
		assertEquals(CrmServer.URL, text(detail, R.id.url_edit));
		assertEquals("admin", text(detail, R.id.id_edit));
		assertEquals("admin", text(detail, R.id.pass_edit));
		assertEquals("Yes", text(detail, R.id.live_data));
		assertEquals("No", text(detail, R.id.launch_sync));
		assertEquals("No", text(detail, R.id.save_sync));

		Intent edit = menuForResult(detail, R.id.edit);
		Settings settings = (Settings) follow(edit);
		assertEquals(CrmServer.URL, text(settings, R.id.url_edit));
		assertEquals("Yes", spinner(settings, R.id.live_data).getSelectedItem());
		fill(settings, CrmServer.URL, "sam", "sam123");
		settings.findViewById(R.id.save_button).performClick();
		waitFor(settings::isFinishing);
		// Passes on Settings' real result code and data. SettingsDetail answers by starting a new
		// copy of itself rather than refreshing in place, so the new values are read from that
		// copy.
		shadowOf(detail).receiveResult(edit, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		SettingsDetail refreshed = (SettingsDetail) follow(shadowOf(detail).getNextStartedActivity());
		assertEquals("sam", text(refreshed, R.id.id_edit));
		assertEquals("sam123", text(refreshed, R.id.pass_edit));
	}

	@Test
	public void dashboardTilesOpenTheirScreensAndAddOpensWizard() throws Exception {
		liveUser();
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		View appointments = tile(dashboard, "Appointments");
		Calendar now = Calendar.getInstance();
		// The Appointments tile shows today's full weekday name, short month name and day of
		// month; these are compared in Locale.US and the first two are trimmed.
		assertEquals(now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US), text(appointments, R.id.today).trim());
		assertEquals(now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US), text(appointments, R.id.month).trim());
		assertEquals("" + now.get(Calendar.DAY_OF_MONTH), text(appointments, R.id.month_day));

		openEveryTile(dashboard);
		dashboard.findViewById(R.id.add_button).performClick();
		ShadowActivity.IntentForResult wizard = shadowOf(dashboard).getNextStartedActivityForResult();
		// The wizard is started for result with request code 2, which Dashboard uses to recognise
		// the wizard's answer.
		assertEquals(2, wizard.requestCode);
		assertEquals(OppWizStep1.class.getName(), wizard.intent.getComponent().getClassName());
		follow(wizard.intent);
	}

	@Test
	public void offlineDashboardTilesOpenTheirScreensFromTheDatabase() throws Exception {
		offlineUser();
		openEveryTile(Robolectric.buildActivity(Dashboard.class).setup().get());
	}

	/**
	 * Each pair gives a tile's label and the simple class name of the activity it must start.
	 */
	private void openEveryTile(Dashboard dashboard) throws Exception {
		String[][] tiles = { { "My Day", "NewMyDay" }, { "Opportunities", "OppListView" },
				{ "Appointments", "ApptListView" }, { "Calls", "CallsListView" }, { "Tasks", "TasksListView" },
				{ "Cases", "CasesListView" }, { "Inventory", "InvListView" }, { "Settings", "SettingsDetail" } };
		for (String[] t : tiles) {
			tile(dashboard, t[0]).performClick();
			Intent started = shadowOf(dashboard).getNextStartedActivity();
			// The tile label is the assertion message, so a failure names the tile that opened the
			// wrong screen.
			assertEquals(t[0], "alraLor.activities." + t[1], started.getComponent().getClassName());
			follow(started);
			// the screen's first load ran on its thread and its result reached the screen
			waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
					|| !ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void dashboardLeftWhileSyncingKeepsNoDialogAndGetsNoAlert() throws Exception {
		liveUser();
		ActivityController<Dashboard> screen = Robolectric.buildActivity(Dashboard.class).setup();
		screen.get().findViewById(R.id.sync_button).performClick();
		// Sync shows a loading spinner while it runs in the background.
		assertTrue(spinnerShown());
		// left (or the phone turned) while the sync runs
		screen.pause().stop().destroy();
		// Destroying the screen must also dismiss the spinner, or the dialog would stay attached
		// to a dead window.
		assertFalse(spinnerShown());

		// Gives the background sync time to end, and idle then runs anything it posted to the main
		// thread. No alert may appear for a screen that is already gone.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alertMessage());
	}
}
