package alraLor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import alraLor.activities.R;
import alraLor.activities.SettingsDetail;
import alraLor.bean.SugarBean;
import alraLor.bean.UserPreferences;
import alraLor.db.DBConnection;
import alraLor.helper.ImportHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: the CRM server stand-in is up, external storage is mounted on an empty folder,
 * and the app's static preferences start from a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	// UserPreferences fixes its paths once per class loader, so every test uses the same folder, emptied first.
	private static File sdcard;
	protected Application app;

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
		UserPreferences.clear(app);
		UserPreferences.myday_counts = null;
		UserPreferences.inventorylastSync = null;
		SugarBean.users = null;
		java.lang.reflect.Field com = SugarBean.class.getDeclaredField("com");
		com.setAccessible(true);
		com.set(null, null);
	}

	/** Settings saved for the stand-in's admin, live mode, as the Settings screen saves them. */
	protected void liveUser() {
		UserPreferences.url = CrmServer.URL;
		UserPreferences.userName = "admin";
		UserPreferences.password = "admin";
		UserPreferences.liveData = true;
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
		UserPreferences.url = CrmServer.URL;
		UserPreferences.userName = "admin";
		UserPreferences.password = "admin";
		UserPreferences.liveData = false;
		UserPreferences.launchSync = false;
		UserPreferences.saveSync = false;
		if (!ImportHelper.loadFromServer() || !UserPreferences.save(app))
			throw new IllegalStateException("could not log in to the stand-in");
		UserPreferences.loaded = true;
		// The app keeps one database handle per process; the last test's file is gone.
		java.lang.reflect.Field handle = DBConnection.class.getDeclaredField("db");
		handle.setAccessible(true);
		if (handle.get(null) != null)
			((SQLiteDatabase) handle.get(null)).close();
		handle.set(null, null);
		SettingsDetail screen = Robolectric.buildActivity(SettingsDetail.class).setup().get();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.download_db));
		waitFor(screen::isFinishing);
		if (!"Download Successful".equals(ShadowToast.getTextOfLatestToast()))
			throw new IllegalStateException("offline database download: " + ShadowToast.getTextOfLatestToast());
	}

	/** Runs the main looper until the condition holds (background threads post their results to it). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
