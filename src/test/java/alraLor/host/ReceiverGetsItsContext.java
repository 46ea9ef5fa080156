package alraLor.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix: Robolectric hands a registered receiver the sender's context; a device hands it the context that
 * registered it (the activity, ContextImpl.getOuterContext()), which MessageReceiver casts to ActivityGroup.
 */
@Implements(BroadcastReceiver.class)
public class ReceiverGetsItsContext extends ShadowBroadcastReceiver {
	@RealObject
	private BroadcastReceiver self;

	@Override
	public void onReceive(Context sender, Intent intent, AtomicBoolean abort) {
		Context context = sender;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.broadcastReceiver == self)
				context = ReflectionHelpers.callInstanceMethod(w.context, "getOuterContext");
		super.onReceive(context, intent, abort);
	}
}
