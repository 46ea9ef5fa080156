package alraLor.activities;

import static alraLor.AppTestCase.stored;
import static alraLor.AppTestCase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import alraLor.bean.Opportunity;
import alraLor.bean.SugarBean;
import alraLor.pulltorefresh.library.PullToRefreshBase;

import java.net.ServerSocket;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What the screen tests share: reading views and rows, starting screens, lists, pickers, dialogs, menus. */
final class Screens {
	private Screens() {
	}

	// ---- views and rows ----

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int rows(ListActivity list) {
		return list.getListAdapter() == null ? -1 : list.getListAdapter().getCount();
	}

	/** The row view the list's adapter draws for a position (with the click listeners the app sets on it). */
	static View row(ListActivity list, int position) {
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	static String id(ListAdapter adapter, int position) {
		return ((SugarBean) adapter.getItem(position)).fields.get("id").value;
	}

	static void assertNewestFirst(ListAdapter rows, String dateField) {
		for (int i = 1; i < rows.getCount(); i++)
			assertTrue(((SugarBean) rows.getItem(i - 1)).getFieldValue(dateField)
					.compareTo(((SugarBean) rows.getItem(i)).getFieldValue(dateField)) >= 0);
	}

	// ---- starting screens ----

	/** The activity shadow, also for the tab hosts (shadowOf would pick the TabActivity overload). */
	static ShadowActivity shadow(Activity a) {
		return Shadow.extract(a);
	}

	static <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The intent a list builds for its screens: the screen on top, the ones above it cleared. */
	static Intent clearTop(Class<? extends Activity> c) {
		return new Intent(RuntimeEnvironment.getApplication(), c).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/** The screen started as a list starts it. */
	static <T extends Activity> T opened(Class<T> c) {
		return start(c, clearTop(c));
	}

	/** The next activity this one started, which must be of the expected class. */
	static Intent next(Activity a, Class<?> expected) {
		Intent i = shadow(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Picks the options menu item and returns the intent it started, which must be for the expected screen. */
	static Intent menu(Activity a, int itemId, Class<?> expected) {
		a.onOptionsItemSelected(new RoboMenuItem(itemId));
		return next(a, expected);
	}

	/** Picks the options menu item and returns the intent it started for a result. */
	static Intent menuForResult(Activity a, int itemId) {
		a.onOptionsItemSelected(new RoboMenuItem(itemId));
		return shadow(a).getNextStartedActivityForResult().intent;
	}

	/** Starts the tab screen and waits until its tab widget has this many tabs. */
	static <T extends TabActivity> T tabs(Class<T> c, Intent intent, int count) throws Exception {
		T host = start(c, intent);
		waitFor(() -> host.getTabHost().getTabWidget().getChildCount() == count);
		return host;
	}

	/** Starts the list screen and waits for its first rows. */
	static <T extends ListActivity> T listed(Class<T> c) throws Exception {
		T list = Robolectric.buildActivity(c).setup().get();
		waitFor(() -> rows(list) > 0);
		return list;
	}

	/** Starts the edit screen and waits for its user list (loaded on a thread). */
	static <T extends Activity> T editor(Class<T> c, Intent intent, int usersId) throws Exception {
		T editor = start(c, intent);
		waitFor(() -> ((Spinner) editor.findViewById(usersId)).getAdapter() != null);
		return editor;
	}

	// ---- lists ----

	/** Types the text in the search field and presses Search. */
	static void search(Activity list, String text) {
		((EditText) list.findViewById(R.id.search_edit)).setText(text);
		list.findViewById(R.id.search_button).performClick();
	}

	/** Searches and waits for the list's new rows. */
	static ListAdapter searched(ListActivity list, String text) throws Exception {
		ListAdapter before = list.getListAdapter();
		search(list, text);
		return loaded(list, before);
	}

	/** Waits until the list shows rows other than these (null: any rows) and returns them. */
	static ListAdapter loaded(ListActivity list, ListAdapter before) throws Exception {
		waitFor(() -> list.getListAdapter() != null && list.getListAdapter() != before);
		return list.getListAdapter();
	}

	/** A pull on the list, through the refresh listener the list screen gave the widget. */
	static void pull(Activity list, int widgetId) throws Exception {
		java.lang.reflect.Field f = PullToRefreshBase.class.getDeclaredField("onRefreshListener");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener) f.get(list.findViewById(widgetId))).onRefresh();
	}

	/** A pull on the list; waits for the rows it brings and returns them. */
	static ListAdapter pulled(ListActivity list, int widgetId) throws Exception {
		ListAdapter before = list.getListAdapter();
		pull(list, widgetId);
		return loaded(list, before);
	}

	interface Step {
		void run() throws Exception;
	}

	/** Runs the step while the stand-in is out of reach (the proxy setting points at a closed port). */
	static void unreachable(Step step) throws Exception {
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
		try {
			step.run();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/**
	 * The last row opened and left with Back, a search with one match, then Add and the add screen's Cancel: the
	 * list still shows that one match.
	 */
	static void cancelledAddAfterASearchKeepsTheMatch(ListActivity list, Class<? extends Activity> detail,
			Class<? extends Activity> editScreen, String contact) throws Exception {
		row(list, rows(list) - 1).findViewById(R.id.tableRow).performClick();
		shadow(list).receiveResult(next(list, detail), Activity.RESULT_CANCELED, null);
		assertEquals(1, searched(list, contact).getCount());
		Intent add = menuForResult(list, R.id.add);
		Activity edit = editor(editScreen, add, R.id.user_edit_spinner);
		edit.findViewById(R.id.cancel_button).performClick();
		shadow(list).receiveResult(add, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals(1, rows(list));
	}

	/** 45 records named "Paging NN" of Admin's, made once per stand-in; record(i) gives the i-th with its other fields. */
	static void paging(String table, IntFunction<SugarBean> record) throws Exception {
		if (record.apply(0).getRecordsCount(table + ".name like 'Paging %'", false) > 0)
			return;
		SugarBean[] beans = new SugarBean[45];
		for (int i = 0; i < beans.length; i++) {
			beans[i] = record.apply(i);
			beans[i].updateFieldValue("name", String.format("Paging %02d", i));
			beans[i].updateFieldValue("assigned_user_id", "1");
		}
		record.apply(0).saveAll(beans, false);
	}

	/** The first page holds 20 rows newest first; a pull brings the next 20 after them; returns all 40. */
	static ListAdapter pagesOfTwenty(ListActivity list, int widgetId, String dateField) throws Exception {
		ListAdapter page = loaded(list, null);
		assertEquals(20, page.getCount());
		assertNewestFirst(page, dateField);
		ListAdapter more = pulled(list, widgetId);
		assertEquals(40, more.getCount());
		assertEquals(id(page, 19), id(more, 19));
		return more;
	}

	/** Search for one contact, pull, clear the search: the list shows its first rows again. */
	static void clearSearchAfterPullShowsFirstRowsAgain(ListActivity list, int widgetId, String contact) throws Exception {
		String first = id(list.getListAdapter(), 0);
		search(list, contact);
		waitFor(() -> rows(list) == 1);
		pulled(list, widgetId);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.clear_search));
		waitFor(() -> rows(list) > 1);
		assertEquals(first, id(list.getListAdapter(), 0));
	}

	// ---- dialogs ----

	/** Taps the view and sets date and time in the two pickers it opens (DateTimeDialog), pressing their OK buttons. */
	static void pickDateTime(View tapped, int year, int month, int day, int hour, int minute) {
		tapped.performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, month, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the view, then in the note dialog it opens "tap here", types the text and saves. */
	static void writeNote(View tapped, String text) {
		tapped.performClick();
		Dialog note = ShadowDialog.getLatestDialog();
		note.findViewById(R.id.tap_here_label).performClick();
		((EditText) note.findViewById(R.id.note_edit)).setText(text);
		note.findViewById(R.id.save).performClick();
	}

	/** Save without a date is refused with the edit screens' alert, and the screen stays. */
	static void saveRefusedWithoutDate(Activity editor) {
		editor.findViewById(R.id.save_button).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Missing Required Field!", shadowOf(alert).getTitle().toString());
		assertEquals("Please fill in Date/Time", shadowOf(alert).getMessage().toString());
		assertFalse(editor.isFinishing());
	}

	/** Presses Save and waits until the screen finished. */
	static void saved(Activity editor) throws Exception {
		editor.findViewById(R.id.save_button).performClick();
		waitFor(editor::isFinishing);
	}

	// ---- calls and tasks ----

	/** A Scheduled record of Sam's linked to the opportunity (none for ""), saved through the app's bean. */
	static <T extends SugarBean> T scheduled(T record, String dateField, String name, String dbDate, String oppId)
			throws Exception {
		record.updateFieldValue("name", name);
		record.updateFieldValue(dateField, dbDate);
		record.updateFieldValue("status", "Scheduled");
		record.updateFieldValue("assigned_user_id", "seed-user-sam");
		record.updateFieldValue("parent_type", "Opportunities");
		record.updateFieldValue("parent_id", oppId);
		record.save(false);
		return record;
	}

	/** Sam's opportunity for Linda Test, with a mobile number, an address and a vehicle, saved. */
	static Opportunity lindaOpp(String name) throws Exception {
		Opportunity o = new Opportunity(RuntimeEnvironment.getApplication());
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
		return o;
	}

	/** Opens the detail's related-opportunity tab (the second) and returns its view. */
	static View relatedOppTab(TabActivity host) {
		host.getTabHost().setCurrentTab(1);
		return host.getLocalActivityManager().getActivity("related_opp").getWindow().getDecorView();
	}

	/** The related-opportunity tab of a record without one: tapping its notes opens this alert. */
	static AlertDialog askToLink(TabActivity host) {
		relatedOppTab(host).findViewById(R.id.notes_layout).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The related-opportunity tab of a call or task shows lindaOpp's contact and vehicle. */
	static void assertLindaOpp(View root, String name) {
		assertEquals(name, text(root, R.id.opp_name));
		assertEquals("5 Test Lane\nSpringfield, IL. \n62701", text(root, R.id.opp_address));
		assertEquals("VIN123", text(root, R.id.opp_vin));
		assertEquals("Red / Black", text(root, R.id.opp_ext_int));
	}

	/** The detail's menu Edit opens the edit screen, whose Cancel closes it. */
	static void editCancels(TabActivity host, Class<? extends Activity> editScreen) {
		Intent edit = menuForResult(host, R.id.edit);
		assertEquals(editScreen.getName(), edit.getComponent().getClassName());
		Activity editor = start(editScreen, edit);
		editor.findViewById(R.id.cancel_button).performClick();
		assertTrue(editor.isFinishing());
	}

	/**
	 * The detail's menu "Link to" opens the opportunity list in pick mode; the row a search for the opportunity's
	 * name gives is handed back, the detail closes and opens again, and the record is saved linked to it.
	 */
	static void linkToFound(TabActivity host, Opportunity opp, SugarBean record) throws Exception {
		String oppName = opp.fields.get("name").value;
		Intent pick = menuForResult(host, R.id.link_to);
		OppListView opps = start(OppListView.class, pick);
		waitFor(() -> opps.getListView().getAdapter() != null);
		search(opps, oppName);
		waitFor(() -> opps.getListView().getAdapter() != null && opps.getListView().getAdapter().getCount() == 1);
		row(opps.getListView(), 0).findViewById(R.id.tableRow).performClick();
		assertTrue(opps.isFinishing());

		shadow(host).receiveResult(pick, shadowOf(opps).getResultCode(), shadowOf(opps).getResultIntent());
		assertTrue(host.isFinishing());
		assertEquals(host.getClass().getName(), shadow(host).getNextStartedActivity().getComponent().getClassName());
		SugarBean back = stored(record);
		assertEquals(opp.fields.get("id").value, back.fields.get("parent_id").value);
		assertEquals("Opportunities", back.fields.get("parent_type").value);
		assertEquals("Linda Test", back.fields.get("contact_name").value);
	}

	/**
	 * The list's menu Add opens the edit screen; with the subject typed (and what fill sets) Save is refused for
	 * want of a date, with 01/02/2031 09:05 AM picked it saves, and the list shows the new record first.
	 */
	static void newFromListNeedsADate(ListActivity list, Class<? extends Activity> editScreen, int nameId, String subject,
			Consumer<Activity> fill) throws Exception {
		Intent add = menuForResult(list, R.id.add);
		Activity editor = editor(editScreen, add, R.id.user_edit_spinner);
		((EditText) editor.findViewById(R.id.subject_edit)).setText(subject);
		fill.accept(editor);
		saveRefusedWithoutDate(editor);

		pickDateTime(editor.findViewById(R.id.date_edit), 2031, 0, 2, 9, 5);
		assertEquals("01/02/2031 09:05 AM", text(editor.getWindow().getDecorView(), R.id.date_edit));
		saved(editor);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		waitFor(() -> rows(list) > 0 && subject.equals(text(row(list, 0), nameId)));
	}

	/**
	 * Offline, a search by contact name finds the one record, and a new one saved from the list's menu Add comes
	 * first in the list.
	 */
	static <T extends ListActivity> void offlineSearchAndAdd(Class<T> listScreen, Class<? extends Activity> editScreen,
			int nameId, String contact, String found, String newName) throws Exception {
		T list = listed(listScreen);
		search(list, contact);
		waitFor(() -> rows(list) == 1);
		assertEquals(found, text(row(list, 0), nameId));

		Intent add = menuForResult(list, R.id.add);
		Activity editor = editor(editScreen, add, R.id.user_edit_spinner);
		((EditText) editor.findViewById(R.id.subject_edit)).setText(newName);
		pickDateTime(editor.findViewById(R.id.date_edit), 2031, 0, 2, 9, 5);
		saved(editor);

		shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		waitFor(() -> rows(list) > 1 && newName.equals(text(row(list, 0), nameId)));
	}

	// ---- appointments and cases ----

	/** Opens the only row a search for the name gives and waits for the detail tabs. */
	static <T extends TabActivity> T openOnlyMatch(Class<? extends ListActivity> listScreen, String name,
			Class<T> detailScreen) throws Exception {
		ListActivity list = opened(listScreen);
		ListAdapter first = loaded(list, null);
		search(list, name);
		assertEquals(1, loaded(list, first).getCount());
		row(list, 0).performClick();
		return tabs(detailScreen, next(list, detailScreen), 2);
	}

	/**
	 * The detail's menu "Link to" opens the opportunity list in pick mode; the opportunity's row is tapped and the
	 * list's result handed to the detail. Returns the list.
	 */
	static OppListView linkTo(Activity detail, String oppId) throws Exception {
		return linkTo(detail, oppId, false);
	}

	/** As linkTo; with serverGone the list's result reaches the detail while the server is out of reach. */
	static OppListView linkTo(Activity detail, String oppId, boolean serverGone) throws Exception {
		Intent pick = menu(detail, R.id.link_to, OppListView.class);
		assertTrue(pick.getBooleanExtra("returnID", false));
		OppListView opps = start(OppListView.class, pick);
		ListAdapter rows = loaded(opps, null);
		int position = 0;
		while (!id(rows, position).equals(oppId))
			position++;
		row(opps, position).performClick();
		Step result = () -> shadow(detail).receiveResult(pick, Activity.RESULT_OK, shadowOf(opps).getResultIntent());
		if (serverGone)
			unreachable(result);
		else
			result.run();
		return opps;
	}

	/** The opportunity's detail screen as its list opens it, once its history has loaded. */
	static OppDetailView oppDetail(String oppId) throws Exception {
		Opportunity opp = new Opportunity(RuntimeEnvironment.getApplication());
		opp.retrieve(oppId);
		OppDetailView.opp = opp;
		OppDetailView oppDetail = start(OppDetailView.class, new Intent(RuntimeEnvironment.getApplication(), OppDetailView.class));
		waitFor(() -> OppDetailView.historyList != null);
		return oppDetail;
	}

	/**
	 * The edit screen the opportunity's menu started (with this intent) saved: its result goes to the opportunity,
	 * which opens again; true once its history lists the record with this name and contact.
	 */
	static boolean inHistoryAfterSave(OppDetailView oppDetail, Intent add, Activity edit, String name,
			String contactField, String contact) throws Exception {
		shadow(oppDetail).receiveResult(add, Activity.RESULT_OK, shadow(edit).getResultIntent());
		Intent again = next(oppDetail, OppDetailView.class);
		OppDetailView.historyList = null;
		start(OppDetailView.class, again);
		waitFor(() -> OppDetailView.historyList != null);

		boolean found = false;
		for (SugarBean b : OppDetailView.historyList)
			found |= b.getFieldValue("name").equals(name) && b.getFieldValue(contactField).equals(contact);
		return found;
	}

	// ---- screens left or cut off ----

	/** Whether a progress dialog ("Loading...", "Please Wait...") is still showing. */
	static boolean spinnerShown() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/** Whether a broadcast receiver that a screen of this class registered is still registered. */
	static boolean receiverKept(Class<? extends Activity> screen) {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(w -> w.broadcastReceiver.getClass().getEnclosingClass() == screen);
	}
}
