package alraLor.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host fix: lets the real TabHost.TabSpec run. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
