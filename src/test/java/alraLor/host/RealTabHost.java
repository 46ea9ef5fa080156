package alraLor.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host fix: lets the real TabHost run (Robolectric's default shadow records tabs instead of showing them). */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
