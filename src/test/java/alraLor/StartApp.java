package alraLor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README "Start"), not part of the test suite: with the stand-in up and a fresh install, launches
 * the manifest's launcher activity as Android would, follows it to the screen it opens and prints that screen.
 */
public class StartApp extends AppTestCase {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		print(splash);
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		print(screen);
	}

	private static void print(Activity a) {
		System.out.println("== " + a.getClass().getName());
		texts(a.getWindow().getDecorView());
	}

	private static void texts(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("   " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i));
	}
}
