/*
 * Restyles a TabHost's tab indicators and hides the strip under the tab bar. setTabLayout reshapes
 * each indicator view in place. RemoveBottomStrip reaches private TabWidget state through
 * reflection and only logs when neither of its routes works.
 */
package alraLor.helper;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TabHelper {

	public static void setTabLayout(TabHost tabHost) {

		LinearLayout.LayoutParams lp;
		RelativeLayout rl;
		TextView tv;
		
		for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
	    {
	    	// Each indicator must be a RelativeLayout whose second child is a TextView: the first
	    	// child is removed, after which index 0 is that text view.
	    	rl = ((RelativeLayout)tabHost.getTabWidget().getChildAt(i));
	        rl.setBackgroundColor(Color.TRANSPARENT);
	        rl.removeViewAt(0);
	        // The cast holds because TabWidget, a LinearLayout, gives its children LinearLayout
	        // params; a top margin of -2 pulls each tab up by 2 pixels.
	        lp = (LinearLayout.LayoutParams) rl.getLayoutParams();
	        lp.width = LayoutParams.WRAP_CONTENT;
	        lp.height = LayoutParams.WRAP_CONTENT;
	        lp.gravity = Gravity.CENTER_VERTICAL;
	        lp.topMargin = -2;
	        rl.setLayoutParams(lp);
	        tv = (TextView) rl.getChildAt(0);
	        tv.setTypeface(null,Typeface.BOLD);
	        tv.setPadding(10, 5, 10, 7);
	    }

	}
	
	public static void RemoveBottomStrip(TabHost tabHost){
	    TabWidget tw = tabHost.getTabWidget();
	    Field leftStripField;
	    try {
	        // Missing fields raise NoSuchFieldException, which switches to the method route below;
	        // any other failure, such as an access error, is only logged.
	        leftStripField = tw.getClass().getDeclaredField("mBottomLeftStrip");
	        Field rightStripField = tw.getClass().getDeclaredField("mBottomRightStrip");
	        if (!leftStripField.isAccessible()) {
	            leftStripField.setAccessible(true);
	        }
	        if (!rightStripField.isAccessible()) {
	            rightStripField.setAccessible(true);
	        }
	        // Transparent drawables replace both strips, so nothing visible is drawn there.
	        leftStripField.set(tw, new ColorDrawable(Color.TRANSPARENT));
	        rightStripField.set(tw, new ColorDrawable(Color.TRANSPARENT));
	    } catch (NoSuchFieldException e) {
	        AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
	        // newer TabWidget versions expose the strip through this method instead
	        try
	        {
	            // getDeclaredMethod searches only the runtime class itself, not its superclasses.
	            Method setStripEnabled = tw.getClass().getDeclaredMethod("setStripEnabled", boolean.class);
	            setStripEnabled.invoke(tw, false);
	        }
	        catch(Exception ex)
	        {
	            AlertHelper.logError(ex.getClass().getCanonicalName(), ex.getMessage());
	        }
	    }catch (Exception e) {
	        AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
	    }
	}
	
}
