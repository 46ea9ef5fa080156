package alraLor.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import alraLor.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestCase {

	private Intent launch() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	@Test
	public void freshInstallLaunchShowsVersionThenSettings() throws Exception {
		ActivityController<Splash> c = Robolectric.buildActivity(Splash.class, launch()).setup();
		Splash splash = c.get();
		assertEquals("Version: 1.0", ((TextView) splash.findViewById(R.id.version_number)).getText().toString());
		waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
		assertEquals(Settings.class.getName(),
				shadowOf(splash).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void configuredLaunchOpensDashboard() throws Exception {
		liveUser();
		Splash splash = Robolectric.buildActivity(Splash.class, launch()).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
		assertEquals(Dashboard.class.getName(),
				shadowOf(splash).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
