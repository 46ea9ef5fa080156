/*
 * Drives the My Day screens in Robolectric. The Dashboard's first tile opens NewMyDay, a
 * TabActivity whose tabs ("new_leads", "calls", "appointments", "cases") are ActivityGroups that
 * fill their counters in the background. Tapping a counter tile opens a ListActivity inside that
 * tab's LocalActivityManager. The helpers build on one another: openNewMyDay waits for the header
 * and tab 0, showTab switches tabs and waits for a counter, openTile opens the embedded list, and
 * openFirstRow reports which detail screen a row starts. The older MyDay class is run through the
 * same counters, and further tests cover offline mode, a missing network and a failed page pull.
 */
package alraLor.activities;

import static alraLor.activities.Screens.editor;
import static alraLor.activities.Screens.paging;
import static alraLor.activities.Screens.pulled;
import static alraLor.activities.Screens.rows;
import static alraLor.activities.Screens.saved;
import static alraLor.activities.Screens.spinnerShown;
import static alraLor.activities.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import alraLor.AppTestCase;
import alraLor.CrmServer;
import alraLor.bean.Opportunity;
import alraLor.bean.UserPreferences;
import alraLor.helper.MydayHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** My Day: NewMyDay (the Dashboard's tile) and the older MyDay family, against the stand-in's seed records. */
public class MyDayTest extends AppTestCase {

	/** The counts below are those of the seed alone, whatever other test classes saved before. */
	@Before
	public void freshSeed() throws Exception {
		// Without this restart, records saved by earlier test classes would raise counters such as
		// total_val above the values asserted below.
		CrmServer.restart();
	}

	/** The counters of the leads, calls and appointments tabs. */
	private static final int[] LEADS = { R.id.total_val, R.id.delivered_val, R.id.new_leads_val, R.id.internet_val,
			R.id.walk_ins_val, R.id.phone_ups_val };
	/**
	 * The array order matters, because counts() joins the values in this order; "1 1 1 1" reads
	 * due today, past due, inbound and outbound.
	 */
	private static final int[] CALLS = { R.id.due_today_val, R.id.past_due_val, R.id.inbounds_val, R.id.outbounds_val };
	private static final int[] APPTS = { R.id.scheduled_val, R.id.confirmed_val, R.id.be_back_val, R.id.shown_val };

	/** The tab's counters, in this order, separated by spaces. */
	private static String counts(Activity tab, int[] ids) {
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			texts[i] = text(tab, ids[i]);
		// For example, the leads tab with total, delivered, new and internet at 1 and walk-ins and
		// phone-ups at 0 gives "1 1 1 1 0 0".
		return String.join(" ", texts);
	}

	private static ActivityGroup tab(ActivityGroup host, String id) {
		// getActivity returns null until the tab has been created, so the waits check for null
		// before reading any text; the cast assumes every tab is an ActivityGroup.
		return (ActivityGroup) host.getLocalActivityManager().getActivity(id);
	}

	/** Taps the Dashboard's My Day tile and opens the screen it starts, once its header and tab 0 have loaded. */
	private NewMyDay openNewMyDay() throws Exception {
		Dashboard dash = Robolectric.buildActivity(Dashboard.class).setup().get();
		GridView grid = (GridView) dash.findViewById(R.id.modules_grid_view);
		// Position 0 of the modules grid is the My Day tile. Robolectric only records the start,
		// so the next lines read the intent and build NewMyDay from it.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent i = shadowOf(dash).getNextStartedActivity();
		assertEquals(NewMyDay.class.getName(), i.getComponent().getClassName());
		NewMyDay myDay = Robolectric.buildActivity(NewMyDay.class, i).setup().get();
		// The tab is looked up before text() is read on it, so the condition never dereferences a
		// tab that has not been created yet.
		waitFor(() -> text(myDay, R.id.message_text).length() > 0 && tab(myDay, "new_leads") != null
				&& text(tab(myDay, "new_leads"), R.id.total_val).length() > 0);
		return myDay;
	}

	/** Taps a tab's widget and waits until the tab shows its counts. */
	private static ActivityGroup showTab(TabActivity host, int index, String id, int valueId) throws Exception {
		// The index has to match the tab order in the host: 1 is calls, 2 is appointments and 3 is
		// cases.
		host.getTabWidget().getChildAt(index).performClick();
		// Checking findViewById as well covers a tab that exists before its layout holds the
		// counter view.
		waitFor(() -> tab(host, id) != null && tab(host, id).findViewById(valueId) != null
				&& text(tab(host, id), valueId).length() > 0);
		return tab(host, id);
	}

	/** Taps a tile and returns the list it opened inside its tab, once the first page is shown. */
	private static ListActivity openTile(ActivityGroup group, int layoutId, String lamId) throws Exception {
		// performClick returns true only when the tile has a click listener; a tile with a zero
		// count has none, as the appointments test shows.
		assertTrue(group.findViewById(layoutId).performClick());
		// The embedded list has to exist under lamId right after the click, but its adapter is set
		// only once the rows arrive, hence the wait.
		ListActivity list = (ListActivity) group.getLocalActivityManager().getActivity(lamId);
		waitFor(() -> list.getListAdapter() != null);
		return list;
	}

	/** Taps the list's first row and returns the class of the screen it starts. */
	private static String openFirstRow(ListActivity list) {
		ListView rows = list.getListView();
		// Row 0 is inflated from the adapter outside the ListView and its tableRow is clicked. The
		// detail screen keeps its record in a static field, such as OppDetailView.opp, which the
		// callers inspect.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.tableRow).performClick();
		return shadowOf(list).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void newMyDayShowsTheHeaderAndCountsAndATileListsItsRecords() throws Exception {
		liveUser();
		NewMyDay myDay = openNewMyDay();
		// The header shows the weekday abbreviation and month/day/year, upper-cased.
		assertEquals(new SimpleDateFormat("EEE MM/dd/yyyy").format(new Date()).toUpperCase(), text(myDay, R.id.date));
		assertEquals(Typeface.createFromAsset(app.getAssets(), "DS-DIGI.TTF"),
				((TextView) myDay.findViewById(R.id.clock)).getTypeface());
		assertEquals("1", text(myDay, R.id.message_text));
		ActivityGroup leads = tab(myDay, "new_leads");
		assertEquals("1 1 1 1 0 0", counts(leads, LEADS));
		ListActivity list = openTile(leads, R.id.total_layout, "NewMyDayListActivity");
		assertEquals("Showing 1 of 1 Records of type Total New Leads", text(list, R.id.myDayListDetail));
		assertEquals(OppDetailView.class.getName(), openFirstRow(list));
		assertEquals("John Smith - 2012 Honda Accord", OppDetailView.opp.getFieldValue("name"));
		// Back from the list rebuilds the leads tab as a new ActivityGroup, so the wait compares
		// identity with the old group before reading the counter.
		list.onBackPressed();
		waitFor(() -> tab(myDay, "new_leads") != leads && text(tab(myDay, "new_leads"), R.id.total_val).length() > 0);
		assertEquals(0, myDay.getTabHost().getCurrentTab());
		assertEquals("1", text(tab(myDay, "new_leads"), R.id.total_val));
	}

	@Test
	public void notRespondedCounterListsThoseLeadsInTabZero() throws Exception {
		liveUser();
		NewMyDay myDay = openNewMyDay();
		showTab(myDay, 1, "calls", R.id.due_today_val);
		myDay.findViewById(R.id.not_responded_leads).performClick();
		// The not-responded counter sits in the calls tab, yet its click switches to tab 0 and
		// opens the list inside the leads group.
		waitFor(() -> myDay.getTabHost().getCurrentTab() == 0 && tab(myDay, "new_leads")
				.getLocalActivityManager().getActivity("NewMyDayListActivity") != null);
		ListActivity list = (ListActivity) tab(myDay, "new_leads").getLocalActivityManager().getActivity("NewMyDayListActivity");
		waitFor(() -> list.getListAdapter() != null);
		assertEquals("Showing 1 of 1 Not Responded Leads", text(list, R.id.myDayListDetail));
		assertEquals(1, list.getListAdapter().getCount());
	}

	@Test
	public void callsAppointmentsAndCasesTilesOpenTheirRecordsAndAZeroTileNothing() throws Exception {
		liveUser();
		NewMyDay myDay = openNewMyDay();
		ActivityGroup calls = showTab(myDay, 1, "calls", R.id.due_today_val);
		assertEquals("1 1 1 1", counts(calls, CALLS));
		ListActivity list = openTile(calls, R.id.past_due_layout, "NewMyDayListActivity");
		assertEquals("Showing 1 of 1 Record(s) of Past Due Calls", text(list, R.id.myDayListDetail));
		assertEquals(CallDetailView.class.getName(), openFirstRow(list));
		assertEquals("Call Peter Brown about financing", CallDetailView.call.getFieldValue("name"));

		ActivityGroup appts = showTab(myDay, 2, "appointments", R.id.scheduled_val);
		assertEquals("1 1 1 0", counts(appts, APPTS));
		// The "shown" counter is 0 in "1 1 1 0", and its tile has no listener, so the click
		// reports false and opens no list.
		assertFalse(appts.findViewById(R.id.shown_layout).performClick());
		list = openTile(appts, R.id.be_back_layout, "NewMyDayListActivity");
		// The wording of the detail line depends on the tile type; the be-back line has no
		// "Showing" prefix.
		assertEquals("1 of 1 Be-Back(s)", text(list, R.id.myDayListDetail));
		assertEquals(ApptDetailView.class.getName(), openFirstRow(list));
		assertEquals("Peter Brown returns", ApptDetailView.appt.getFieldValue("name"));

		ActivityGroup cases = showTab(myDay, 3, "cases", R.id.new_cases_val);
		list = openTile(cases, R.id.closed_cases_layout, "NewMyDayListActivity");
		assertEquals(CaseDetailView.class.getName(), openFirstRow(list));
		assertEquals("Warranty question", CaseDetailView.caseObj.getFieldValue("name"));
		list.onBackPressed();
		// After Back the cases tab stays current but is a new group, so the wait checks both the
		// identity and a filled counter.
		waitFor(() -> myDay.getTabHost().getCurrentTab() == 3 && tab(myDay, "cases") != cases
				&& text(tab(myDay, "cases"), R.id.closed_cases_val).length() > 0);
		assertEquals("1", text(tab(myDay, "cases"), R.id.closed_cases_val));
	}

	@Test
	public void createCaseOpensTheEditorAndTheTabReloadsAfterASave() throws Exception {
		liveUser();
		NewMyDay myDay = openNewMyDay();
		ActivityGroup cases = showTab(myDay, 3, "cases", R.id.new_cases_val);
		cases.findViewById(R.id.create_case_text).performClick();
		// The start-for-result from inside the embedded tab is recorded on the host myDay, not on
		// the cases group.
		ShadowActivity.IntentForResult edit = ((ShadowActivity) Shadow.extract(myDay)).getNextStartedActivityForResult();
		assertEquals(CaseEditView.class.getName(), edit.intent.getComponent().getClassName());
		CaseEditView editor = editor(CaseEditView.class, edit.intent, R.id.user_edit_spinner);
		((TextView) editor.findViewById(R.id.subject_edit)).setText("Asks about the spare key");
		saved(editor);
		// deleteAfter removes the saved case after the test; the subject typed into the editor
		// comes back as the record's name.
		assertEquals("Asks about the spare key", deleteAfter(stored(CaseDetailView.caseObj)).getFieldValue("name"));
		((TextView) cases.findViewById(R.id.new_cases_val)).setText("");
		// On a device the result comes back to the host, whose ActivityGroup hands it to the embedded "cases" tab.
		((ShadowActivity) Shadow.extract(cases)).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		// The counter was blanked before the result was delivered, so this wait passes only once
		// the tab has reloaded after the save.
		waitFor(() -> text(cases, R.id.new_cases_val).length() > 0);
		assertEquals("1", text(cases, R.id.new_cases_val));
	}

	@Test
	public void offlineWithoutDatabaseSaysDbNotFoundAndShowsTheSavedCounts() throws Exception {
		liveUser();
		// Switches to offline mode. The flag is persisted, loaded is reset so the preferences are
		// read again, and clearing myDayCounts leaves no cached counts from earlier tests.
		UserPreferences.liveData = false;
		UserPreferences.save(app);
		UserPreferences.loaded = false;
		MydayHelper.myDayCounts = null;
		NewMyDay myDay = openNewMyDay();
		// Every dialog shown so far is scanned for an AlertDialog titled "Db not Found".
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(
				d -> d instanceof AlertDialog && "Db not Found".equals(shadowOf((AlertDialog) d).getTitle().toString())));
		assertEquals("1", text(myDay, R.id.message_text));
		assertEquals("1", text(tab(myDay, "new_leads"), R.id.total_val));
	}

	@Test
	public void olderMyDayStartedShowsItsOwnCountsAndItsTilesOpenMyDayListView() throws Exception {
		liveUser();
		// The older screen is built directly from an explicit intent, without going through the
		// Dashboard.
		MyDay myDay = Robolectric.buildActivity(MyDay.class, new Intent(app, MyDay.class)).setup().get();
		waitFor(() -> text(myDay, R.id.message_text).length() > 0 && text(tab(myDay, "new_leads"), R.id.total_val).length() > 0);
		assertEquals("1", text(myDay, R.id.message_text));
		ActivityGroup leads = tab(myDay, "new_leads");
		assertEquals("1 1 1 1 0 0", counts(leads, LEADS));
		// The older family registers its list under "MyDayListActivity" rather than
		// "NewMyDayListActivity".
		ListActivity list = openTile(leads, R.id.delivered_layout, "MyDayListActivity");
		assertTrue(list instanceof MyDayListView);
		assertEquals("Showing 1 of 1 Records of type Delivered", text(list, R.id.myDayListDetail));
		assertEquals(OppDetailView.class.getName(), openFirstRow(list));
		assertEquals("Mary Jones - 2010 Ford F-150", OppDetailView.opp.getFieldValue("name"));

		ActivityGroup calls = showTab(myDay, 1, "calls", R.id.due_today_val);
		assertEquals("1 1 1 1", counts(calls, CALLS));
		ActivityGroup appts = showTab(myDay, 2, "appointments", R.id.scheduled_val);
		assertEquals("1 1 1 0", counts(appts, APPTS));
		ActivityGroup cases = showTab(myDay, 3, "cases", R.id.new_cases_val);
		assertEquals("1 1", text(cases, R.id.new_cases_val) + " " + text(cases, R.id.closed_cases_val));
	}

	/** With the network gone, each tab opened, and the cases tab after a saved case, closes its spinner and says so. */
	private void tabsWithoutNetworkSaySo(TabActivity host) throws Exception {
		// The current network info is kept so it can be restored once the tabs have been checked.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, each tab's load sees no connectivity.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The loop ends on tab 0, which is already shown when it starts.
		for (int i : new int[] { 1, 2, 3, 0 }) {
			host.getTabWidget().getChildAt(i).performClick();
			// On the cases tab, an OK result with no data is also delivered from the case editor,
			// which makes the tab reload without a network.
			if (i == 3) {
				ActivityGroup cases = tab(host, "cases");
				cases.findViewById(R.id.create_case_text).performClick();
				Intent edit = ((ShadowActivity) Shadow.extract(host)).getNextStartedActivityForResult().intent;
				((ShadowActivity) Shadow.extract(cases)).receiveResult(edit, Activity.RESULT_OK, null);
			}
			assertFalse(spinnerShown());
			assertEquals("No Connectivity Found", alertTitle());
		}
		shadowOf(cm).setActiveNetworkInfo(network);
	}

	@Test
	public void tabsOpenedWithoutNetworkCloseTheirSpinnerAndSaySo() throws Exception {
		liveUser();
		tabsWithoutNetworkSaySo(openNewMyDay());
		MyDay old = Robolectric.buildActivity(MyDay.class, new Intent(app, MyDay.class)).setup().get();
		waitFor(() -> text(tab(old, "new_leads"), R.id.total_val).length() > 0);
		tabsWithoutNetworkSaySo(old);
	}

	@Test
	public void tabsClosedWhileLoadingLeaveNoSpinner() throws Exception {
		liveUser();
		// The controller is kept so the lifecycle can be driven by hand further down.
		ActivityController<NewMyDay> screen = Robolectric.buildActivity(NewMyDay.class, new Intent(app, NewMyDay.class)).setup();
		waitFor(() -> tab(screen.get(), "new_leads") != null && text(tab(screen.get(), "new_leads"), R.id.total_val).length() > 0);
		for (int i : new int[] { 1, 2, 3, 0 })
			screen.get().getTabWidget().getChildAt(i).performClick();
		// The screen is destroyed straight after the tabs were clicked, while their loads may
		// still be running; no spinner may remain.
		screen.pause().stop().destroy();
		assertFalse(spinnerShown());
	}

	/** Of 46 rows, the first 20 are shown; a pull while the stand-in is out of reach keeps them, the next brings 20 more. */
	private static void failedPullKeepsTheRowsAndThePage(ListActivity list) throws Exception {
		assertEquals(20, rows(list));
		// Screens.unreachable runs the pull while CrmServer cannot be reached.
		Screens.unreachable(() -> pulled(list, R.id.myday_list_view));
		assertEquals(20, rows(list));
		// The next pull brings 20 + 20 = 40 rows, so the page that failed was loaded rather than
		// skipped.
		assertEquals(40, pulled(list, R.id.myday_list_view).getCount());
	}

	@Test
	public void aFailedPullKeepsTheRowsShownAndTheNextPullBringsThatPage() throws Exception {
		liveUser();
		// Prepares opportunities for several pages; the lambda builds each record.
		paging("opportunities", i -> new Opportunity(app));
		failedPullKeepsTheRowsAndThePage(openTile(tab(openNewMyDay(), "new_leads"), R.id.total_layout, "NewMyDayListActivity"));
		MyDay old = Robolectric.buildActivity(MyDay.class, new Intent(app, MyDay.class)).setup().get();
		waitFor(() -> text(tab(old, "new_leads"), R.id.total_val).length() > 0);
		failedPullKeepsTheRowsAndThePage(openTile(tab(old, "new_leads"), R.id.total_layout, "MyDayListActivity"));
	}
}
