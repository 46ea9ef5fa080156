package alraLor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import alraLor.AppTestCase;
import alraLor.bean.Call;
import alraLor.bean.Opportunity;
import alraLor.bean.SugarBean;
import alraLor.helper.DateHelper;
import alraLor.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Calls: list (J18), detail with its tabs (J19), edit and new (J20), live mode against the stand-in. */
public class CallTest extends AppTestCase {

	// records this test made, marked deleted afterwards so other tests in the JVM see the seed data only
	private final List<SugarBean> made = new ArrayList<>();

	@After
	public void deleteMade() throws Exception {
		for (SugarBean b : made) {
			b.updateFieldValue("deleted", "1");
			b.save(false);
		}
	}

	@Test
	public void listPagesNewestFirstSearchesAndOpensRowsAndAdd() throws Exception {
		liveUser();
		for (int i = 0; i < 21; i++)
			call("Old call " + i, "2001-01-01 10:00:00", "");
		long total = new Call(app).getRecordsCount(null, false);
		CallsListView list = Robolectric.buildActivity(CallsListView.class).setup().get();
		waitFor(() -> rows(list) > 0);
		assertEquals(20, rows(list));
		assertNewestFirst(list, "date_start");

		pull(list, R.id.call_list_view);
		waitFor(() -> rows(list) > 20);
		assertEquals(total, rows(list));
		assertNewestFirst(list, "date_start");
		assertTrue(text(row(list, rows(list) - 1), R.id.call_name).startsWith("Old call"));

		((EditText) list.findViewById(R.id.search_edit)).setText("Mary Jones");
		list.findViewById(R.id.search_button).performClick();
		waitFor(() -> rows(list) == 1);
		View row = row(list, 0);
		assertEquals("Mary Jones", text(row, R.id.contact_name));

		row.findViewById(R.id.tableRow).performClick();
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(CallDetailView.class.getName(), detail.getComponent().getClassName());
		assertEquals("Thank-you call to Mary Jones", CallDetailView.call.fields.get("name").value);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		assertEquals(CallEditView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", CallDetailView.call.fields.get("id").value);
	}

	@Test
	public void clearSearchAfterPullShowsFirstRowsAgain() throws Exception {
		liveUser();
		CallsListView list = Robolectric.buildActivity(CallsListView.class).setup().get();
		waitFor(() -> rows(list) > 0);
		String first = ((SugarBean) list.getListAdapter().getItem(0)).fields.get("id").value;
		((EditText) list.findViewById(R.id.search_edit)).setText("Peter Brown");
		list.findViewById(R.id.search_button).performClick();
		waitFor(() -> rows(list) == 1);
		android.widget.ListAdapter filtered = list.getListAdapter();
		pull(list, R.id.call_list_view);
		waitFor(() -> list.getListAdapter() != filtered);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.clear_search));
		waitFor(() -> rows(list) > 1);
		assertEquals(first, ((SugarBean) list.getListAdapter().getItem(0)).fields.get("id").value);
	}

	@Test
	public void heldSavesStatusAndDialsChosenNumber() throws Exception {
		liveUser();
		Call c = call("Held test call", "2001-01-01 10:00:00", opp("Held Opp").fields.get("id").value);
		CallDetailView host = openDetail(c);
		CallDetailViewDetail details = (CallDetailViewDetail) host.getLocalActivityManager().getActivity("details");

		details.findViewById(R.id.held).performClick();
		details.onContextItemSelected(new RoboMenuItem(3));
		// the tab finishes (on a device that closes its host too)
		waitFor(details::isFinishing);

		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550001111", dial.getData().toString());
		assertEquals("Completed  ", ((TextView) host.findViewById(R.id.call_status)).getText().toString());
		assertEquals("Completed", stored(c).fields.get("status").value);
	}

	@Test
	public void heldWithoutPhoneNumbersSaysSoAndSavesNothing() throws Exception {
		liveUser();
		Call c = call("No phone test call", "2001-01-01 10:00:00", "");
		CallDetailView host = openDetail(c);

		host.getLocalActivityManager().getActivity("details").findViewById(R.id.held).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Phone# Found", shadowOf(alert).getTitle().toString());
		assertEquals("Scheduled", stored(c).fields.get("status").value);
	}

	@Test
	public void rescheduleSavesNewDateAndUpdatesHeader() throws Exception {
		liveUser();
		Call c = call("Reschedule test call", "2001-01-01 10:00:00", "");
		c.updateFieldValue("status", "Completed");
		c.save(false);
		CallDetailView host = openDetail(c);
		Activity details = host.getLocalActivityManager().getActivity("details");

		details.findViewById(R.id.reschedule).performClick();
		pickDateTime(2030, 4, 15, 14, 30);
		waitFor(() -> host.findViewById(R.id.schedule_date) != null
				&& ((TextView) host.findViewById(R.id.schedule_date)).getText().toString().startsWith("05/15/2030"));

		assertEquals("Reschedule test call", text(host.getWindow().getDecorView(), R.id.call_name));
		assertEquals("Sam Seller  ", text(host.getWindow().getDecorView(), R.id.call_username));
		assertEquals("05/15/2030 02:30 PM  ", ((TextView) host.findViewById(R.id.schedule_date)).getText().toString());
		assertEquals("Scheduled  ", ((TextView) host.findViewById(R.id.call_status)).getText().toString());
		Call back = stored(c);
		assertEquals(DateHelper.toDB("05/15/2030 02:30 PM"), back.fields.get("date_start").value);
		assertEquals("Scheduled", back.fields.get("status").value);
	}

	@Test
	public void noteDialogSavesDescription() throws Exception {
		liveUser();
		Call c = call("Note test call", "2001-01-01 10:00:00", "");
		CallDetailView host = openDetail(c);
		Activity details = host.getLocalActivityManager().getActivity("details");

		details.findViewById(R.id.notes_layout).performClick();
		Dialog note = ShadowDialog.getLatestDialog();
		note.findViewById(R.id.tap_here_label).performClick();
		((EditText) note.findViewById(R.id.note_edit)).setText("Call back on Friday");
		note.findViewById(R.id.save).performClick();

		assertEquals("Call back on Friday", text(details.getWindow().getDecorView(), R.id.call_note));
		assertEquals("Call back on Friday", stored(c).fields.get("description").value);
	}

	@Test
	public void relatedOppTabShowsOpportunityAndDials() throws Exception {
		liveUser();
		Call c = call("Related test call", "2001-01-01 10:00:00", opp("Related Opp").fields.get("id").value);
		CallDetailView host = openDetail(c);
		host.getTabHost().setCurrentTab(1);
		Activity tab = host.getLocalActivityManager().getActivity("related_opp");

		View root = tab.getWindow().getDecorView();
		assertEquals("Related Opp", text(root, R.id.opp_name));
		assertEquals("5 Test Lane\nSpringfield, IL. \n62701", text(root, R.id.opp_address));
		assertEquals("VIN123", text(root, R.id.opp_vin));
		assertEquals("Red / Black", text(root, R.id.opp_ext_int));
		assertEquals(View.VISIBLE, root.findViewById(R.id.phone_mobile_layout).getVisibility());
		root.findViewById(R.id.phone_mobile).performClick();
		assertEquals("tel:5550001111", shadowOf(app).getNextStartedActivity().getData().toString());
	}

	@Test
	public void relatedOppTabWithoutOpportunityAsksToLink() throws Exception {
		liveUser();
		Call c = call("Unlinked test call", "2001-01-01 10:00:00", "");
		CallDetailView host = openDetail(c);
		host.getTabHost().setCurrentTab(1);
		Activity tab = host.getLocalActivityManager().getActivity("related_opp");

		tab.findViewById(R.id.notes_layout).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Related Opportunity", shadowOf(alert).getTitle().toString());
		assertEquals("First you must link any opportunity to this call.", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void menuEditOpensEditScreenAndLinkToSavesPickedOpportunity() throws Exception {
		liveUser();
		Opportunity o = opp("Link Target Opp");
		Call c = call("Link test call", "2001-01-01 10:00:00", "");
		CallDetailView host = openDetail(c);
		ShadowActivity hostShadow = Shadow.extract(host);

		host.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
		Intent edit = hostShadow.getNextStartedActivityForResult().intent;
		assertEquals(CallEditView.class.getName(), edit.getComponent().getClassName());
		CallEditView editor = Robolectric.buildActivity(CallEditView.class, edit).setup().get();
		editor.findViewById(R.id.cancel_button).performClick();
		assertTrue(editor.isFinishing());

		host.onOptionsItemSelected(new RoboMenuItem(R.id.link_to));
		Intent pick = hostShadow.getNextStartedActivityForResult().intent;
		OppListView opps = Robolectric.buildActivity(OppListView.class, pick).setup().get();
		waitFor(() -> opps.getListView().getAdapter() != null);
		((EditText) opps.findViewById(R.id.search_edit)).setText("Link Target Opp");
		opps.findViewById(R.id.search_button).performClick();
		waitFor(() -> opps.getListView().getAdapter() != null && opps.getListView().getAdapter().getCount() == 1);
		row(opps.getListView(), 0).findViewById(R.id.tableRow).performClick();
		assertTrue(opps.isFinishing());

		hostShadow.receiveResult(pick, shadowOf(opps).getResultCode(), shadowOf(opps).getResultIntent());
		assertTrue(host.isFinishing());
		assertEquals(CallDetailView.class.getName(), hostShadow.getNextStartedActivity().getComponent().getClassName());
		Call back = stored(c);
		assertEquals(o.fields.get("id").value, back.fields.get("parent_id").value);
		assertEquals("Opportunities", back.fields.get("parent_type").value);
		assertEquals("Linda Test", back.fields.get("contact_name").value);
	}

	@Test
	public void newCallRefusesBlankDateThenSavesAndListShowsIt() throws Exception {
		liveUser();
		CallsListView list = Robolectric.buildActivity(CallsListView.class).setup().get();
		waitFor(() -> rows(list) > 0);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		CallEditView editor = Robolectric.buildActivity(CallEditView.class, add).setup().get();
		made.add(CallDetailView.call);
		waitFor(() -> ((android.widget.Spinner) editor.findViewById(R.id.user_edit_spinner)).getAdapter() != null);

		((EditText) editor.findViewById(R.id.subject_edit)).setText("Brand new call");
		editor.findViewById(R.id.save_button).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Missing Required Field!", shadowOf(alert).getTitle().toString());
		assertEquals("Please fill in Date/Time", shadowOf(alert).getMessage().toString());
		assertFalse(editor.isFinishing());

		editor.findViewById(R.id.date_edit).performClick();
		pickDateTime(2031, 0, 2, 9, 5);
		assertEquals("01/02/2031 09:05 AM", text(editor.getWindow().getDecorView(), R.id.date_edit));
		editor.findViewById(R.id.save_button).performClick();
		waitFor(editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		waitFor(() -> rows(list) > 0 && "Brand new call".equals(text(row(list, 0), R.id.call_name)));
		Call back = stored(CallDetailView.call);
		assertEquals(DateHelper.toDB("01/02/2031 09:05 AM"), back.fields.get("date_start").value);
		assertEquals("Scheduled", back.fields.get("status").value);
	}

	@Test
	public void offlineSearchesByContactNameAndSavesNewRecordLocally() throws Exception {
		offlineUser();
		CallsListView list = Robolectric.buildActivity(CallsListView.class).setup().get();
		waitFor(() -> rows(list) > 0);
		((EditText) list.findViewById(R.id.search_edit)).setText("Mary Jones");
		list.findViewById(R.id.search_button).performClick();
		waitFor(() -> rows(list) == 1);
		assertEquals("Thank-you call to Mary Jones", text(row(list, 0), R.id.call_name));

		list.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		CallEditView editor = Robolectric.buildActivity(CallEditView.class, add).setup().get();
		waitFor(() -> ((android.widget.Spinner) editor.findViewById(R.id.user_edit_spinner)).getAdapter() != null);
		((EditText) editor.findViewById(R.id.subject_edit)).setText("Offline new call");
		editor.findViewById(R.id.date_edit).performClick();
		pickDateTime(2031, 0, 2, 9, 5);
		editor.findViewById(R.id.save_button).performClick();
		waitFor(editor::isFinishing);

		shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		waitFor(() -> rows(list) > 1 && "Offline new call".equals(text(row(list, 0), R.id.call_name)));
		// saved in the local database, marked as new for the next sync
		assertEquals("1", stored(CallDetailView.call).fields.get("SyncOnSave").value);
	}

	// ---- helpers ----

	private Call call(String name, String dbDate, String oppId) throws Exception {
		Call c = new Call(app);
		c.updateFieldValue("name", name);
		c.updateFieldValue("date_start", dbDate);
		c.updateFieldValue("status", "Scheduled");
		c.updateFieldValue("assigned_user_id", "seed-user-sam");
		c.updateFieldValue("parent_type", "Opportunities");
		c.updateFieldValue("parent_id", oppId);
		c.save(false);
		made.add(c);
		return stored(c);
	}

	private Opportunity opp(String name) throws Exception {
		Opportunity o = new Opportunity(app);
		o.updateFieldValue("name", name);
		o.updateFieldValue("firstname_c", "Linda");
		o.updateFieldValue("lastname_c", "Test");
		o.updateFieldValue("phonemobile_c", "5550001111");
		o.updateFieldValue("contact_address_c", "5 Test Lane");
		o.updateFieldValue("contact_address_city_c", "Springfield");
		o.updateFieldValue("contact_address_state_c", "IL");
		o.updateFieldValue("contact_address_postalcode_c", "62701");
		o.updateFieldValue("vin_c", "VIN123");
		o.updateFieldValue("exteriorcolor_c", "Red");
		o.updateFieldValue("interiorcolor_c", "Black");
		o.updateFieldValue("assigned_user_id", "seed-user-sam");
		o.save(false);
		made.add(o);
		return o;
	}

	private Call stored(Call c) throws Exception {
		Call back = new Call(app);
		back.retrieve(c.fields.get("id").value);
		return back;
	}

	/** Opens the detail screen as the list does (the record in CallDetailView.call) and waits for its tabs. */
	private CallDetailView openDetail(Call c) throws Exception {
		CallDetailView.call = c;
		Intent i = new Intent(app, CallDetailView.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		CallDetailView host = Robolectric.buildActivity(CallDetailView.class, i).setup().get();
		waitFor(() -> host.getTabHost().getTabWidget().getChildCount() == 2);
		assertNotNull(host.getLocalActivityManager().getActivity("details"));
		return host;
	}

	/** Sets the date, then the time, in the pickers DateTimeDialog opens, pressing their OK buttons. */
	static void pickDateTime(int year, int month, int day, int hour, int minute) {
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, month, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** A pull on the list, through the refresh listener the list screen gave the widget. */
	static void pull(Activity list, int widgetId) throws Exception {
		PullToRefreshBase<?> widget = (PullToRefreshBase<?>) list.findViewById(widgetId);
		java.lang.reflect.Field f = PullToRefreshBase.class.getDeclaredField("onRefreshListener");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener) f.get(widget)).onRefresh();
	}

	static void assertNewestFirst(android.app.ListActivity list, String dateField) {
		for (int i = 1; i < rows(list); i++) {
			String before = ((SugarBean) list.getListAdapter().getItem(i - 1)).fields.get(dateField).value;
			assertTrue(before.compareTo(((SugarBean) list.getListAdapter().getItem(i)).fields.get(dateField).value) >= 0);
		}
	}

	static int rows(android.app.ListActivity list) {
		return list.getListAdapter() == null ? -1 : list.getListAdapter().getCount();
	}

	static View row(android.app.ListActivity list, int position) {
		return row(list.getListView(), position);
	}

	static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
