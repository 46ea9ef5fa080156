package alraLor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import alraLor.activities.Dashboard;
import alraLor.activities.R;
import alraLor.activities.SettingsDetail;
import alraLor.bean.SugarBean;
import alraLor.bean.UserPreferences;
import alraLor.db.DBConnection;
import alraLor.helper.ImportHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: the CRM server stand-in is up, external storage is mounted on an empty folder,
 * and the app's static preferences start from a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	// UserPreferences fixes its paths once per class loader, so every test uses the same folder, emptied first.
	private static File sdcard;
	protected Application app;
	// records a test made on the shared stand-in, marked deleted afterwards so other tests in the JVM see the seed only
	private final List<SugarBean> made = new ArrayList<>();

	@Before
	public void freshInstall() throws Exception {
		CrmServer.start();
		if (sdcard == null)
			sdcard = Files.createTempDirectory("sdcard").toFile();
		delete(sdcard);
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		app.registerActivityLifecycleCallbacks(EMBEDDED_KNOW_THEIR_PARENT);
		UserPreferences.clear(app);
		UserPreferences.myday_counts = null;
		UserPreferences.inventorylastSync = null;
		SugarBean.users = null;
		java.lang.reflect.Field com = SugarBean.class.getDeclaredField("com");
		com.setAccessible(true);
		com.set(null, null);
	}

	/**
	 * Host fix: Robolectric's ShadowActivity answers getParent() from its own field, never set for an activity a
	 * LocalActivityManager embeds; on a device it is the embedding group (the list screens show their dialog over
	 * it, the detail tabs' Back goes to it). Hand each activity its real parent before its onCreate runs.
	 */
	private static final Application.ActivityLifecycleCallbacks EMBEDDED_KNOW_THEIR_PARENT = new Application.ActivityLifecycleCallbacks() {
		public void onActivityPreCreated(Activity a, Bundle b) {
			shadowOf(a).setParent(ReflectionHelpers.getField(a, "mParent"));
		}
		public void onActivityCreated(Activity a, Bundle b) {}
		public void onActivityStarted(Activity a) {}
		public void onActivityResumed(Activity a) {}
		public void onActivityPaused(Activity a) {}
		public void onActivityStopped(Activity a) {}
		public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		public void onActivityDestroyed(Activity a) {}
	};

	@After
	public void deleteMade() throws Exception {
		for (SugarBean b : made) {
			b.updateFieldValue("deleted", "1");
			b.save(false);
		}
	}

	/** Marks the saved record deleted after the test; returns it. */
	protected <T extends SugarBean> T deleteAfter(T record) {
		made.add(record);
		return record;
	}

	/** The record with this id as the app reads it back (from the stand-in, or the local database offline). */
	public static <T extends SugarBean> T stored(Class<T> type, String id) throws Exception {
		T back = type.getConstructor(Context.class).newInstance(RuntimeEnvironment.getApplication());
		back.retrieve(id);
		return back;
	}

	/** The saved record as the app reads it back. */
	@SuppressWarnings("unchecked")
	public static <T extends SugarBean> T stored(T record) throws Exception {
		return stored((Class<T>) record.getClass(), record.fields.get("id").value);
	}

	/** The Settings screen's fields for the stand-in: its URL, this user and password, live mode or not. */
	protected static void credentials(String user, String password, boolean live) {
		UserPreferences.url = CrmServer.URL;
		UserPreferences.userName = user;
		UserPreferences.password = password;
		UserPreferences.liveData = live;
	}

	/** Settings saved for the stand-in's admin, live mode, as the Settings screen saves them. */
	protected void liveUser() {
		credentials("admin", "admin", true);
		logIn();
	}

	private void logIn() {
		if (!ImportHelper.loadFromServer() || !UserPreferences.save(app))
			throw new IllegalStateException("could not log in to the stand-in");
		UserPreferences.loaded = true;
	}

	/**
	 * Settings saved for the stand-in's admin with Live Data, Sync at launch and Save Sync all "No", then the
	 * offline database downloaded as SettingsDetail's menu "download DB" does it (DatabaseDownloader: getDbFile,
	 * ImportHelper.downloadDB, the full sync); returns once the app toasted "Download Successful".
	 */
	protected void offlineUser() throws Exception {
		credentials("admin", "admin", false);
		UserPreferences.launchSync = false;
		UserPreferences.saveSync = false;
		logIn();
		// The app keeps one database handle per process; the last test's file is gone.
		dropDatabaseHandle();
		SettingsDetail screen = Robolectric.buildActivity(SettingsDetail.class).setup().get();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.download_db));
		waitFor(screen::isFinishing);
		if (!"Download Successful".equals(ShadowToast.getTextOfLatestToast()))
			throw new IllegalStateException("offline database download: " + ShadowToast.getTextOfLatestToast());
	}

	/** Closes and forgets the app's one database handle, as a new process starts without it. */
	protected static void dropDatabaseHandle() throws Exception {
		java.lang.reflect.Field handle = DBConnection.class.getDeclaredField("db");
		handle.setAccessible(true);
		if (handle.get(null) != null)
			((SQLiteDatabase) handle.get(null)).close();
		handle.set(null, null);
	}

	/** The message of the alert dialog on screen, null when none is showing. */
	protected static String alertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** The title of the alert dialog on screen, null when none is showing. */
	protected static String alertTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getTitle());
	}

	/** The Dashboard tile with this label, as the grid lays it out. */
	protected static View tile(Dashboard d, String label) {
		GridView grid = (GridView) d.findViewById(R.id.modules_grid_view);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < grid.getChildCount(); i++)
			if (label.equals(grid.getChildAt(i).getTag()))
				return grid.getChildAt(i);
		throw new AssertionError("no tile " + label);
	}

	/** Runs the main looper until the condition holds (background threads post their results to it). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
