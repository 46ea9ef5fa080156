package alraLor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import alraLor.AppTestCase;
import alraLor.bean.Appointment;
import alraLor.bean.Opportunity;
import alraLor.bean.SugarBean;
import alraLor.helper.DateHelper;
import alraLor.pulltorefresh.library.PullToRefreshBase;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AppointmentTest extends AppTestCase {

	/** Saves an appointment through the app's bean, as the edit screen does, and returns it. */
	private Appointment appt(String name, String start, String status, String oppId, String contactId) throws Exception {
		Appointment a = new Appointment(app);
		a.updateFieldValue("name", name);
		a.updateFieldValue("date_start", start);
		a.updateFieldValue("status", status);
		a.updateFieldValue("assigned_user_id", "1");
		a.updateFieldValue("parent_type", "Opportunities");
		a.updateFieldValue("parent_id", oppId);
		a.updateFieldValue("contact_id_c", contactId);
		a.save(false);
		return a;
	}

	/** 45 appointments of January 2019 named "Paging NN", made once per stand-in. */
	private void pagingAppts() throws Exception {
		if (new Appointment(app).getRecordsCount("meetings.name like 'Paging %'", false) > 0)
			return;
		SugarBean[] beans = new SugarBean[45];
		for (int i = 0; i < beans.length; i++) {
			Appointment a = new Appointment(app);
			a.updateFieldValue("name", String.format("Paging %02d", i));
			a.updateFieldValue("date_start", String.format("2019-01-01 %02d:%02d:00", i / 60, i % 60));
			a.updateFieldValue("assigned_user_id", "1");
			beans[i] = a;
		}
		new Appointment(app).saveAll(beans, false);
	}

	private <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The activity shadow, also for the tab hosts (shadowOf would pick the TabActivity overload). */
	private static ShadowActivity shadow(Activity a) {
		return Shadow.extract(a);
	}

	private Intent next(Activity a, Class<?> expected) {
		Intent i = shadow(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	private static ListAdapter loaded(ListActivity list, ListAdapter before) throws Exception {
		waitFor(() -> list.getListAdapter() != null && list.getListAdapter() != before);
		return list.getListAdapter();
	}

	private static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Taps the view and sets date and time in the two pickers it opens, as a user does. */
	private static void pick(View view, int year, int month, int day, int hour, int minute) {
		view.performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, month, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View row(ListActivity list, int position) {
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	private static void search(Activity list, String text) {
		((EditText) list.findViewById(R.id.search_edit)).setText(text);
		list.findViewById(R.id.search_button).performClick();
	}

	/** The pull gesture's end: the widget calls the listener the list registered. */
	private static void pull(Activity list, int id) throws Exception {
		java.lang.reflect.Field f = PullToRefreshBase.class.getDeclaredField("onRefreshListener");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener) f.get(list.findViewById(id))).onRefresh();
	}

	private static String id(ListAdapter adapter, int position) {
		return ((SugarBean) adapter.getItem(position)).fields.get("id").value;
	}

	private ApptListView apptList() {
		return start(ApptListView.class, new Intent(app, ApptListView.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/** Opens the only row a search for the name gives and waits for the detail tabs. */
	private ApptDetailView openDetail(String name) throws Exception {
		ApptListView list = apptList();
		ListAdapter first = loaded(list, null);
		search(list, name);
		assertEquals(1, loaded(list, first).getCount());
		View row = row(list, 0);
		row.performClick();
		ApptDetailView detail = start(ApptDetailView.class, next(list, ApptDetailView.class));
		waitFor(() -> detail.getTabHost().getTabWidget().getTabCount() == 2);
		return detail;
	}

	private Appointment reload(String id) throws Exception {
		Appointment a = new Appointment(app);
		a.retrieve(id);
		return a;
	}

	@Test
	public void listShowsPagesNewestFirstAndSearchesByContact() throws Exception {
		liveUser();
		pagingAppts();
		ApptListView list = apptList();
		ListAdapter page = loaded(list, null);
		assertEquals(20, page.getCount());
		for (int i = 1; i < 20; i++)
			assertTrue(((SugarBean) page.getItem(i - 1)).getFieldValue("date_start")
					.compareTo(((SugarBean) page.getItem(i)).getFieldValue("date_start")) >= 0);

		pull(list, R.id.appt_list_view);
		ListAdapter more = loaded(list, page);
		assertEquals(40, more.getCount());
		assertEquals(id(page, 19), id(more, 19));

		search(list, "Mary Jones");
		ListAdapter found = loaded(list, more);
		assertEquals(1, found.getCount());
		View row = row(list, 0);
		assertEquals("Delivery for Mary Jones", text(row, R.id.appt_name));
		assertEquals("Mary Jones", text(row, R.id.contact_name));
		assertEquals("User: Admin User\n" + DateHelper.toDisplay(((SugarBean) found.getItem(0)).getFieldValue("date_start")),
				text(row, R.id.detail_text));
	}

	@Test
	public void clearSearchAfterPullStartsAgainAtTheFirstRow() throws Exception {
		liveUser();
		pagingAppts();
		ApptListView list = apptList();
		ListAdapter all = loaded(list, null);
		search(list, "Paging");
		ListAdapter found = loaded(list, all);
		pull(list, R.id.appt_list_view);
		ListAdapter more = loaded(list, found);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.clear_search));
		ListAdapter cleared = loaded(list, more);
		assertEquals(20, cleared.getCount());
		assertEquals(id(all, 0), id(cleared, 0));
	}

	@Test
	public void detailShowsHeaderTabsAndSavesNoteRescheduleAndHeld() throws Exception {
		liveUser();
		String name = "Detail " + UUID.randomUUID();
		Appointment a = appt(name, "2021-03-05 15:30:00", "Planned", "seed-opp-john", "seed-contact-john");
		String id = a.fields.get("id").value;
		ApptDetailView detail = openDetail(name);
		assertEquals("Mar", text(detail, R.id.appt_month));
		assertEquals("5", text(detail, R.id.appt_day));
		assertEquals(name, text(detail, R.id.appt_name));
		assertEquals("Scheduled  ", text(detail, R.id.appt_status));
		assertEquals("Admin User  ", text(detail, R.id.appt_username));
		assertEquals(DateHelper.toDisplay("2021-03-05 15:30:00") + "  ", text(detail, R.id.schedule_date));

		Activity details = detail.getLocalActivityManager().getActivity("details");
		assertEquals("John Smith", text(details, R.id.appt_contact));
		assertEquals("5557654321\n5551234567\n5551112222", text(details, R.id.appt_contact_phone));
		assertEquals("John Smith - 2012 Honda Accord", text(details, R.id.opp_name));

		details.findViewById(R.id.notes_layout).performClick();
		Dialog note = ShadowDialog.getLatestDialog();
		note.findViewById(R.id.tap_here_label).performClick();
		((EditText) note.findViewById(R.id.note_edit)).setText("Bring the trade-in title.");
		note.findViewById(R.id.save).performClick();
		assertEquals("Bring the trade-in title.", reload(id).getFieldValue("description"));

		pick(details.findViewById(R.id.reschedule), 2021, 3, 9, 10, 15);
		waitFor(() -> text(detail, R.id.appt_month).equals("Apr"));
		assertEquals("9", text(detail, R.id.appt_day));
		assertEquals("04/09/2021 10:15 AM  ", text(detail, R.id.schedule_date));
		assertEquals(DateHelper.toDB("04/09/2021 10:15 AM"), reload(id).getFieldValue("date_start"));

		details.findViewById(R.id.held).performClick();
		waitFor(() -> text(detail, R.id.appt_status).equals("Completed  "));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.appt_check_icon).getVisibility());
		assertEquals("Appointment Status Updated", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Completed", reload(id).getFieldValue("status"));

		detail.getTabHost().setCurrentTab(1);
		Activity related = detail.getLocalActivityManager().getActivity("related_opp");
		assertEquals("1 Main Street\nSpringfield, IL. \n62701", text(related, R.id.opp_address));
		assertEquals("1HGCP2F83CA000001", text(related, R.id.opp_vin));
	}

	@Test
	public void linkToPicksAnOpportunityAndSavesItAsParent() throws Exception {
		liveUser();
		String name = "Link " + UUID.randomUUID();
		String id = appt(name, "2021-03-06 15:30:00", "Planned", "", "").fields.get("id").value;
		ApptDetailView detail = openDetail(name);
		detail.getTabHost().setCurrentTab(1);
		Activity related = detail.getLocalActivityManager().getActivity("related_opp");
		related.findViewById(R.id.notes_layout).performClick();
		assertEquals("First you must link any opportunity to this appointment.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		detail.onOptionsItemSelected(new RoboMenuItem(R.id.link_to));
		Intent pick = next(detail, OppListView.class);
		assertTrue(pick.getBooleanExtra("returnID", false));
		OppListView opps = start(OppListView.class, pick);
		ListAdapter rows = loaded(opps, null);
		int peter = 0;
		while (!id(rows, peter).equals("seed-opp-peter"))
			peter++;
		row(opps, peter).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(opps).getResultCode());
		shadow(detail).receiveResult(pick, Activity.RESULT_OK, shadowOf(opps).getResultIntent());

		Appointment saved = reload(id);
		assertEquals("seed-opp-peter", saved.getFieldValue("parent_id"));
		assertEquals("Opportunities", saved.getFieldValue("parent_type"));
		assertEquals("Peter Brown", saved.getFieldValue("contact_name"));
		next(detail, ApptDetailView.class);
	}

	@Test
	public void newFromListRefusesABlankDateThenSavesAndShowsIt() throws Exception {
		liveUser();
		ApptListView list = apptList();
		ListAdapter first = loaded(list, null);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		Intent add = next(list, ApptEditView.class);
		ApptEditView edit = start(ApptEditView.class, add);
		Spinner users = (Spinner) edit.findViewById(R.id.user_edit);
		waitFor(() -> users.getAdapter() != null);
		String name = "New " + UUID.randomUUID();
		((EditText) edit.findViewById(R.id.subject_edit)).setText(name);
		((Spinner) edit.findViewById(R.id.type_edit)).setSelection(1);
		((Spinner) edit.findViewById(R.id.status_edit)).setSelection(1);
		users.setSelection(1);

		edit.findViewById(R.id.save_button).performClick();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please fill in Date/Time", shadowOf(refused).getMessage().toString());
		assertEquals("Missing Required Field!", shadowOf(refused).getTitle().toString());
		assertTrue(!edit.isFinishing());

		pick(edit.findViewById(R.id.date_edit), 2031, 0, 2, 14, 5);
		assertEquals("01/02/2031 02:05 PM", text(edit, R.id.date_edit));
		edit.findViewById(R.id.save_button).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		ListAdapter reloaded = loaded(list, first);
		Appointment saved = (Appointment) reloaded.getItem(0);
		assertEquals(name, saved.getFieldValue("name"));
		assertEquals("Be-Back", saved.getFieldValue("appointment_type_c"));
		assertEquals("Confirmed", saved.getFieldValue("status"));
		assertEquals("Sam Seller", saved.getFieldValue("assigned_user_name"));
		assertEquals(DateHelper.toDB("01/02/2031 02:05 PM"), saved.getFieldValue("date_start"));
	}
	@Test
	public void newFromOpportunityMenuAppearsInItsHistory() throws Exception {
		liveUser();
		Opportunity opp = new Opportunity(app);
		opp.retrieve("seed-opp-peter");
		OppDetailView.opp = opp;
		OppDetailView oppDetail = start(OppDetailView.class, new Intent(app, OppDetailView.class));
		waitFor(() -> OppDetailView.historyList != null);
		shadow(oppDetail).clickMenuItem(R.id.new_appt);
		Intent add = next(oppDetail, ApptEditView.class);
		ApptEditView edit = start(ApptEditView.class, add);
		waitFor(() -> ((Spinner) edit.findViewById(R.id.user_edit)).getAdapter() != null);
		String name = "From opp " + UUID.randomUUID();
		((EditText) edit.findViewById(R.id.subject_edit)).setText(name);
		pick(edit.findViewById(R.id.date_edit), 2020, 5, 1, 9, 0);
		edit.findViewById(R.id.save_button).performClick();
		waitFor(() -> edit.isFinishing());
		shadow(oppDetail).receiveResult(add, Activity.RESULT_OK, shadow(edit).getResultIntent());
		Intent again = next(oppDetail, OppDetailView.class);
		OppDetailView.historyList = null;
		start(OppDetailView.class, again);
		waitFor(() -> OppDetailView.historyList != null);

		boolean found = false;
		for (SugarBean b : OppDetailView.historyList)
			found |= b.getFieldValue("name").equals(name) && b.getFieldValue("contact_name").equals("Peter Brown");
		assertTrue(found);
	}
	@Test
	public void offlineListSearchesTheLocalDatabaseAndEditSavesThere() throws Exception {
		offlineUser();
		ApptDetailView detail = openDetail("Mary Jones");
		assertEquals("Delivery for Mary Jones", text(detail, R.id.appt_name));
		assertEquals("Completed  ", text(detail, R.id.appt_status));
		assertEquals("Mary Jones", text(detail.getLocalActivityManager().getActivity("details"), R.id.appt_contact));

		detail.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
		Intent editIntent = next(detail, ApptEditView.class);
		ApptEditView edit = start(ApptEditView.class, editIntent);
		waitFor(() -> ((Spinner) edit.findViewById(R.id.user_edit)).getAdapter() != null);
		((Spinner) edit.findViewById(R.id.status_edit)).setSelection(6);
		edit.findViewById(R.id.save_button).performClick();
		waitFor(() -> edit.isFinishing());
		shadow(detail).receiveResult(editIntent, Activity.RESULT_OK, shadow(edit).getResultIntent());
		detail = start(ApptDetailView.class, next(detail, ApptDetailView.class));
		assertEquals("Deferred  ", text(detail, R.id.appt_status));
		assertEquals("Deferred", reload("seed-appt-delivery").getFieldValue("status"));
	}
}
