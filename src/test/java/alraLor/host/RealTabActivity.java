package alraLor.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Host fix: lets the real TabActivity run, so tab intents start their activities as on a device. */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivityGroup {
}
