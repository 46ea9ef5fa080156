/*
 * Shows one call record, taken from the static field call, as a screen with two tabs; an absent
 * call or one with an empty id gets an error alert instead. onCreate fills the header from the
 * call's fields and shows a loading dialog. A worker thread then loads the related opportunity
 * into the static field opp. Back on the UI thread it builds the two tab activities, which read
 * call and opp. A broadcast receiver lets the tabs push new date and status text into the static
 * header views. The options menu opens an editor or an opportunity picker; a picked opportunity is
 * written into the call and saved, and the screen then restarts itself.
 */
package alraLor.activities;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;

import alraLor.bean.Call;
import alraLor.bean.Opportunity;
import alraLor.helper.AlertHelper;
import alraLor.helper.DateHelper;
import alraLor.helper.HtmlHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.TabHelper;

public class CallDetailView extends TabActivity implements TabHost.OnTabChangeListener  {

	/*
	 * Shared state for the tab activities
	 */
	public static Call call;
	/**
	 * Assigned by the worker thread in onCreate before the tabs are added, so the tab activities
	 * read the value loaded for the current call.
	 */
	public static Opportunity opp;
	/**
	 * Static so the receiver can write to them; they are assigned only on the path where a call
	 * was found.
	 */
	public static TextView sheduleDate, status;
	/**
	 * Stays null when no call was found, which is how onDestroy knows whether a receiver was
	 * registered.
	 */
	public MessageReceiver messageReceiver;

	/*
	 * Instance Variables
	 */
	private android.app.ProgressDialog dialog;
	/**
	 * Built while the activity is constructed on the UI thread, so runnables posted to it from the
	 * worker run on that thread.
	 */
	private android.os.Handler handler = new android.os.Handler();
	private android.widget.TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.call_detail_view);
		TextView title = (TextView) this.findViewById(R.id.title);
	    title.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
		// Shown before the call check, so both branches and onDestroy can rely on dialog being
		// non-null.
		this.dialog = android.app.ProgressDialog.show(this, null, "Loading...");
		// An absent call or an empty id closes the loading dialog, shows the error alert and skips
		// the rest, so no receiver is registered and setTabs never runs on that path.
		if (CallDetailView.call == null || CallDetailView.call.fields.get("id").value.equalsIgnoreCase("")) {
			this.dialog.dismiss();
			AlertHelper.showAlert(this, "Error!", "Unable to Find record.", false);
		} else {

			TextView name = (TextView) this.findViewById(R.id.call_name);
			CallDetailView.status = (TextView) this.findViewById(R.id.call_status);
			TextView user = (TextView) this.findViewById(R.id.call_username);
			CallDetailView.sheduleDate = (TextView) this.findViewById(R.id.schedule_date);

			if (name != null)
				name.setText(HtmlHelper.spannedString(CallDetailView.call.fields.get("name").value).toString());

			if (CallDetailView.status != null) {
				CallDetailView.status.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "georgia.ttf"));
				CallDetailView.status.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
				// The trailing two spaces match the padding the receiver adds when it updates this
				// text.
				CallDetailView.status.setText(CallDetailView.call.fields.get("status").value + "  ");
			}

			if (user != null) {
				user.setText(CallDetailView.call.fields.get("assigned_user_name").value + "  ");
			}
			if (CallDetailView.sheduleDate != null) {
				CallDetailView.sheduleDate.setText(DateHelper.toDisplay(CallDetailView.call.fields.get("date_start").value) + "  ");
			}

			(new Thread(new Runnable() {
				public void run() {
					// Runs off the UI thread so the loading dialog stays responsive while the
					// related opportunity is fetched.
					CallDetailView.opp = CallDetailView.call.getRelatedOpportunity();
					CallDetailView.this.handler.post(new Runnable() {
						public void run() {
							// Posted through the handler so setTabs and the dismiss run on the UI
							// thread that created the views and the dialog. A screen destroyed
							// meanwhile (onDestroy closed the dialog) builds nothing.
							if (!CallDetailView.this.dialog.isShowing())
								return;
							CallDetailView.this.setTabs();
							CallDetailView.this.dialog.dismiss();
						}
					});

				}
			})).start();
			this.messageReceiver = new MessageReceiver();
			// Only broadcasts with exactly this action string reach MessageReceiver.
			IntentFilter intentFilter = new IntentFilter("com.alraLor.MESSAGE_TO_PARENT");
			this.registerReceiver(this.messageReceiver, intentFilter);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.dialog.dismiss();
		// Registered only when a call was found; released here however the screen ends (back,
		// refreshViews or the system).
		if (this.messageReceiver != null)
			this.unregisterReceiver(this.messageReceiver);
		MemoryHelper.cleanMemory(this.findViewById(R.id.rootView));
	}

	/**
	 * Tab 0 is the details activity and tab 1 the related opportunity; the blank indicators rely
	 * on the background drawables that onTabChanged sets. Both tabs must be added before
	 * onTabChanged runs, because it addresses widget children 0 and 1 directly.
	 */
	private void setTabs() {
		this.tabHost = this.getTabHost();
		Intent intent = new Intent().setClass(this, CallDetailViewDetail.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabHost.TabSpec spec = this.tabHost.newTabSpec("details").setIndicator(" ").setContent(intent);
		this.tabHost.addTab(spec);

		intent = new Intent().setClass(this, CallDetailViewRelatedOpp.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = this.tabHost.newTabSpec("related_opp").setIndicator(" ").setContent(intent);
		this.tabHost.addTab(spec);

		this.tabHost.setCurrentTab(0);
		TabHelper.setTabLayout(this.tabHost);
		// Called by hand to paint the initial selection, because the listener is only registered
		// on the last line of this method.
		this.onTabChanged(null);
		TabHelper.RemoveBottomStrip(this.tabHost);
		this.tabHost.setOnTabChangedListener(this);
	}

	/**
	 * The label is ignored: both tabs are reset to their default drawable, then the current one
	 * gets its selected drawable. For example, with tab 1 current, child 0 ends as details_tab_def
	 * and child 1 as related_opp_tab_selected.
	 */
	public void onTabChanged(String label) {
		this.tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.details_tab_def));
		this.tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.related_opp_tab_def));
		switch (this.tabHost.getCurrentTab()) {
		case 0:
			this.tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.details_tab_selected));
			break;
		case 1:
			this.tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.related_opp_tab_selected));
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.appt_detail_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the two handled items; any other item's result comes from the superclass.
		boolean handled = true;
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.edit:
			intent = new Intent(this, CallEditView.class);
			break;
		case R.id.link_to:
			intent = new Intent(this, OppListView.class);
			intent.putExtra("returnID", true);
			break;
		default:
			break;
		}
		if (intent != null) {
			// Both items use request code 1, so onActivityResult treats the editor and the picker
			// alike. A result without oppID skips the save and only refreshes.
			this.startActivityForResult(intent, 1);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result from either child goes to the superclass and leaves the
		// screen as it is.
		if (1 == requestCode && Activity.RESULT_OK == resultCode) {
			final String pid = data.getStringExtra("oppID");
			String contactName = data.getStringExtra("contactName");
			if (pid != null) {
				CallDetailView.call.updateFieldValue("parent_id", pid);
				CallDetailView.call.updateFieldValue("id", CallDetailView.call.fields.get("id").value);
				CallDetailView.call.updateFieldValue("parent_type", "Opportunities");
				CallDetailView.call.updateFieldValue("contact_name", contactName);
				CallDetailView.call.updateFieldValue("contact_id_c", data.getStringExtra("contact_id4_c"));
				try {
					String result = CallDetailView.call.save(false);
					// A "-1" from save marks failure; the alert is shown and the view is not
					// refreshed.
					if (result.equalsIgnoreCase("-1")) {
						AlertHelper.showAlert(this, "Unable to Link Opportunity.", null, false);
						return;
					}
				} catch (Exception e) {
					// As on "-1": the alert stays and the view is not refreshed.
					AlertHelper.showAlert(this, e.getClass().getCanonicalName(), e.getMessage(), false);
					return;
				}
			}
			// Reached after a successful save or when no opportunity id came back.
			this.refreshViews();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Finishes and restarts this screen; the static call is not cleared, so the new instance
	 * reloads its header, opportunity and tabs from the same record.
	 */
	public void refreshViews() {
		Intent intent = new Intent(this, CallDetailView.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.finish();
		this.startActivity(intent);
	}

	/*
	 * Called when the Back Button is pressed.
	 */
	public void onBackPressed() {
		// Cleared before leaving, so a later CallDetailView that finds call unset shows the error
		// alert instead of stale data.
		CallDetailView.call = null;
		CallDetailView.opp = null;
		super.onBackPressed();
	}

	private class MessageReceiver extends BroadcastReceiver {
		/**
		 * Each extra is optional; a missing one leaves its header view unchanged.
		 */
		public void onReceive(Context context, Intent intent) {
			String date = intent.getStringExtra("date");
			if (date != null)
				CallDetailView.sheduleDate.setText(date + "  ");

			String statusStr = intent.getStringExtra("status");
			if (statusStr != null)
				CallDetailView.status.setText(statusStr + "  ");
		}
	}
}
