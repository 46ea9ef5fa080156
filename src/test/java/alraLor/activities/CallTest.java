/*
 * Drives the call screens under Robolectric: the paged list, the tabbed detail screen and the edit
 * screen, mostly in live mode and once offline. Each test picks a user mode first, builds its
 * calls through the call helper and its opportunities through opp, and passes both through
 * deleteAfter. The detail screen takes its record from the static CallDetailView.call, so
 * openDetail sets that field before starting the activity. Tests then reach the "details" tab
 * through the host's LocalActivityManager. Most screen gestures and shared checks come from the
 * static helpers in Screens.
 */
package alraLor.activities;

import static alraLor.activities.Screens.askToLink;
import static alraLor.activities.Screens.assertLindaOpp;
import static alraLor.activities.Screens.assertNewestFirst;
import static alraLor.activities.Screens.clearTop;
import static alraLor.activities.Screens.editCancels;
import static alraLor.activities.Screens.lindaOpp;
import static alraLor.activities.Screens.linkTo;
import static alraLor.activities.Screens.linkToFound;
import static alraLor.activities.Screens.listed;
import static alraLor.activities.Screens.newFromListNeedsADate;
import static alraLor.activities.Screens.offlineSearchAndAdd;
import static alraLor.activities.Screens.pickDateTime;
import static alraLor.activities.Screens.pull;
import static alraLor.activities.Screens.receiverKept;
import static alraLor.activities.Screens.relatedOppTab;
import static alraLor.activities.Screens.row;
import static alraLor.activities.Screens.rows;
import static alraLor.activities.Screens.scheduled;
import static alraLor.activities.Screens.search;
import static alraLor.activities.Screens.spinnerShown;
import static alraLor.activities.Screens.start;
import static alraLor.activities.Screens.tabs;
import static alraLor.activities.Screens.text;
import static alraLor.activities.Screens.writeNote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import alraLor.AppTestCase;
import alraLor.bean.Call;
import alraLor.bean.Opportunity;
import alraLor.helper.DateHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Calls: list (J18), detail with its tabs (J19), edit and new (J20), live mode against the stand-in. */
public class CallTest extends AppTestCase {

	@Test
	public void listPagesNewestFirstSearchesAndOpensRowsAndAdd() throws Exception {
		liveUser();
		// Twenty-one calls dated 2001 make sure there is more than one page of 20 rows, and they
		// sort below any newer calls.
		for (int i = 0; i < 21; i++)
			call("Old call " + i, "2001-01-01 10:00:00", "");
		// Counts stored calls with a null filter before the list opens; after the pull the list
		// must hold exactly this many rows.
		long total = new Call(app).getRecordsCount(null, false);
		CallsListView list = listed(CallsListView.class);
		// Only the first page is shown at first, even though more than 20 calls exist.
		assertEquals(20, rows(list));
		assertNewestFirst(list.getListAdapter(), "date_start");

		// The pull loads the next page in the background, so the row count is polled until it
		// passes 20 before being compared with total.
		pull(list, R.id.call_list_view);
		waitFor(() -> rows(list) > 20);
		assertEquals(total, rows(list));
		assertNewestFirst(list.getListAdapter(), "date_start");
		// With newest-first order, the last row has to be one of the 2001 calls made above.
		assertTrue(text(row(list, rows(list) - 1), R.id.call_name).startsWith("Old call"));

		search(list, "Mary Jones");
		// The search result arrives asynchronously; exactly one call matches that contact name.
		waitFor(() -> rows(list) == 1);
		View row = row(list, 0);
		assertEquals("Mary Jones", text(row, R.id.contact_name));

		// Tapping the row puts its record in the static CallDetailView.call before the detail
		// activity starts, which is what the next assertion reads.
		row.findViewById(R.id.tableRow).performClick();
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(CallDetailView.class.getName(), detail.getComponent().getClassName());
		assertEquals("Thank-you call to Mary Jones", CallDetailView.call.fields.get("name").value);

		// Add starts the edit screen with a fresh record in CallDetailView.call, shown here by its
		// empty id.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		assertEquals(CallEditView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", CallDetailView.call.fields.get("id").value);
	}

	@Test
	public void clearSearchAfterPullShowsFirstRowsAgain() throws Exception {
		liveUser();
		Screens.clearSearchAfterPullShowsFirstRowsAgain(listed(CallsListView.class), R.id.call_list_view, "Peter Brown");
	}

	@Test
	public void heldSavesStatusAndDialsChosenNumber() throws Exception {
		liveUser();
		// Linking an opportunity gives the held action phone numbers to choose from.
		Call c = call("Held test call", "2001-01-01 10:00:00", opp("Held Opp").fields.get("id").value);
		CallDetailView host = openDetail(c);
		CallDetailViewDetail details = (CallDetailViewDetail) host.getLocalActivityManager().getActivity("details");

		// Held opens a menu of numbers; the item with id 3 is the one whose number the dial intent
		// must carry.
		details.findViewById(R.id.held).performClick();
		details.onContextItemSelected(new RoboMenuItem(3));
		// the tab finishes (on a device that closes its host too)
		waitFor(details::isFinishing);

		// The dial intent is started from the application context, so it is read from the
		// application's shadow, not the activity's.
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550001111", dial.getData().toString());
		// Header values carry two trailing spaces.
		assertEquals("Completed  ", ((TextView) host.findViewById(R.id.call_status)).getText().toString());
		// stored(c) is checked rather than c, the object the screen changed.
		assertEquals("Completed", stored(c).fields.get("status").value);
	}

	@Test
	public void heldWithoutPhoneNumbersSaysSoAndSavesNothing() throws Exception {
		liveUser();
		// No linked opportunity means there are no numbers to offer.
		Call c = call("No phone test call", "2001-01-01 10:00:00", "");
		CallDetailView host = openDetail(c);

		host.getLocalActivityManager().getActivity("details").findViewById(R.id.held).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Phone# Found", shadowOf(alert).getTitle().toString());
		// The status the call was created with is left as it was.
		assertEquals("Scheduled", stored(c).fields.get("status").value);
	}

	@Test
	public void rescheduleSavesNewDateAndUpdatesHeader() throws Exception {
		liveUser();
		Call c = call("Reschedule test call", "2001-01-01 10:00:00", "");
		// Starting from Completed shows that rescheduling sets the status back to Scheduled.
		c.updateFieldValue("status", "Completed");
		c.save(false);
		CallDetailView host = openDetail(c);
		Activity details = host.getLocalActivityManager().getActivity("details");

		// The picker's month is zero-based: year 2030, month 4, day 15, 14:30 becomes 05/15/2030
		// 02:30 PM.
		pickDateTime(details.findViewById(R.id.reschedule), 2030, 4, 15, 14, 30);
		// The header is rebuilt after saving, so the wait checks that the view exists again before
		// reading its date.
		waitFor(() -> host.findViewById(R.id.schedule_date) != null
				&& ((TextView) host.findViewById(R.id.schedule_date)).getText().toString().startsWith("05/15/2030"));

		assertEquals("Reschedule test call", text(host.getWindow().getDecorView(), R.id.call_name));
		assertEquals("Sam Seller  ", text(host.getWindow().getDecorView(), R.id.call_username));
		assertEquals("05/15/2030 02:30 PM  ", ((TextView) host.findViewById(R.id.schedule_date)).getText().toString());
		assertEquals("Scheduled  ", ((TextView) host.findViewById(R.id.call_status)).getText().toString());
		Call back = stored(c);
		// The stored date is in database format, so the expected value is converted with
		// DateHelper.toDB instead of being written out.
		assertEquals(DateHelper.toDB("05/15/2030 02:30 PM"), back.fields.get("date_start").value);
		assertEquals("Scheduled", back.fields.get("status").value);
	}

	@Test
	public void noteDialogSavesDescription() throws Exception {
		liveUser();
		Call c = call("Note test call", "2001-01-01 10:00:00", "");
		CallDetailView host = openDetail(c);
		Activity details = host.getLocalActivityManager().getActivity("details");

		// The note is checked twice: once on the tab's own text and once on the stored
		// description.
		writeNote(details.findViewById(R.id.notes_layout), "Call back on Friday");

		assertEquals("Call back on Friday", text(details.getWindow().getDecorView(), R.id.call_note));
		assertEquals("Call back on Friday", stored(c).fields.get("description").value);
	}

	@Test
	public void relatedOppTabShowsOpportunityAndDials() throws Exception {
		liveUser();
		Call c = call("Related test call", "2001-01-01 10:00:00", opp("Related Opp").fields.get("id").value);
		View root = relatedOppTab(openDetail(c));
		// The tab's fields are compared with the opportunity that lindaOpp built.
		assertLindaOpp(root, "Related Opp");
		assertEquals(View.VISIBLE, root.findViewById(R.id.phone_mobile_layout).getVisibility());
		root.findViewById(R.id.phone_mobile).performClick();
		// Tapping the mobile number starts a dial intent for that number.
		assertEquals("tel:5550001111", shadowOf(app).getNextStartedActivity().getData().toString());
	}

	@Test
	public void relatedOppTabWithoutOpportunityAsksToLink() throws Exception {
		liveUser();
		Call c = call("Unlinked test call", "2001-01-01 10:00:00", "");
		// Opening the related tab with no linked opportunity shows a dialog instead of the tab.
		AlertDialog alert = askToLink(openDetail(c));
		assertEquals("No Related Opportunity", shadowOf(alert).getTitle().toString());
		assertEquals("First you must link any opportunity to this call.", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void menuEditOpensEditScreenAndLinkToSavesPickedOpportunity() throws Exception {
		liveUser();
		Opportunity o = opp("Link Target Opp");
		Call c = call("Link test call", "2001-01-01 10:00:00", "");
		CallDetailView host = openDetail(c);

		// The edit menu is opened and then cancelled before the link step, so linking runs on the
		// same detail screen.
		editCancels(host, CallEditView.class);
		linkToFound(host, o, c);
	}

	@Test
	public void newCallRefusesBlankDateThenSavesAndListShowsIt() throws Exception {
		liveUser();
		// The lambda hands the record the editor saved to deleteAfter; the expected date below is
		// the one the helper enters.
		newFromListNeedsADate(listed(CallsListView.class), CallEditView.class, R.id.call_name, "Brand new call",
				editor -> deleteAfter(CallDetailView.call));
		Call back = stored(CallDetailView.call);
		assertEquals(DateHelper.toDB("01/02/2031 09:05 AM"), back.fields.get("date_start").value);
		assertEquals("Scheduled", back.fields.get("status").value);
	}

	@Test
	public void offlineSearchesByContactNameAndSavesNewRecordLocally() throws Exception {
		// Offline mode searches the local database by contact name.
		offlineUser();
		offlineSearchAndAdd(CallsListView.class, CallEditView.class, R.id.call_name, "Mary Jones",
				"Thank-you call to Mary Jones", "Offline new call");
		// saved in the local database, marked as new for the next sync
		assertEquals("1", stored(CallDetailView.call).fields.get("SyncOnSave").value);
	}

	// ---- helpers ----

	private Call call(String name, String dbDate, String oppId) throws Exception {
		// The call is built by scheduled with the given start date and opportunity id, and the
		// reloaded copy from stored is returned.
		return stored(deleteAfter(scheduled(new Call(app), "date_start", name, dbDate, oppId)));
	}

	private Opportunity opp(String name) throws Exception {
		return deleteAfter(lindaOpp(name));
	}

	/** Opens the detail screen as the list does (the record in CallDetailView.call) and waits for its tabs. */
	private CallDetailView openDetail(Call c) throws Exception {
		// Must be set before the activity starts, because the detail screen reads this static
		// while it is created.
		CallDetailView.call = c;
		// Waits until both tabs exist.
		CallDetailView host = tabs(CallDetailView.class, clearTop(CallDetailView.class), 2);
		assertNotNull(host.getLocalActivityManager().getActivity("details"));
		return host;
	}

	@Test
	public void cancelledAddAfterASearchKeepsTheMatch() throws Exception {
		liveUser();
		Screens.cancelledAddAfterASearchKeepsTheMatch(listed(CallsListView.class), CallDetailView.class,
				CallEditView.class, "Mary Jones");
	}

	@Test
	public void aPullThatFailedIsAskedForAgainByTheNextPull() throws Exception {
		liveUser();
		for (int i = 0; i < 21; i++)
			call("Old call " + i, "2001-01-01 10:00:00", "");
		long total = new Call(app).getRecordsCount(null, false);
		CallsListView list = listed(CallsListView.class);
		// The first pull runs while the server cannot be reached, so the list stays at 20 rows.
		// The second pull must ask for that same page again and reach total.
		Screens.unreachable(() -> Screens.pulled(list, R.id.call_list_view));
		assertEquals(20, rows(list));
		Screens.pulled(list, R.id.call_list_view);
		assertEquals(total, rows(list));
	}

	@Test
	public void missingCallShowsTheErrorWithoutTheLoadingSpinner() throws Exception {
		// No record and no user mode are set, so the screen has nothing to load.
		CallDetailView.call = null;
		start(CallDetailView.class, clearTop(CallDetailView.class));
		assertEquals("Unable to Find record.", alertMessage());
		// The loading spinner must be gone once the error is shown.
		assertFalse(spinnerShown());
	}

	@Test
	public void screenGoneBeforeItsOpportunityLoadedBuildsNoTabsAndKeepsNoReceiver() throws Exception {
		liveUser();
		// The opportunity is cleared so the screen has to fetch it after it starts.
		CallDetailView.call = call("Gone call", "2001-01-01 10:00:00", opp("Gone Opp").fields.get("id").value);
		CallDetailView.opp = null;
		ActivityController<CallDetailView> screen = Robolectric.buildActivity(CallDetailView.class,
				clearTop(CallDetailView.class)).create().start().resume();
		// left (or the phone turned) while the opportunity loads
		screen.pause().stop().destroy();
		assertFalse(spinnerShown());
		// Destroying the screen must also drop its broadcast receiver.
		assertFalse(receiverKept(CallDetailView.class));

		// Waits for the background load to finish after the screen is gone. The short sleep and
		// the idle main looper then let its result be delivered.
		waitFor(() -> CallDetailView.opp != null);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		// Zero tabs means the late result built nothing on the destroyed screen.
		assertEquals(0, screen.get().getTabHost().getTabWidget().getChildCount());
	}

	@Test
	public void linkThatCannotBeSavedShowsTheErrorAndKeepsTheScreen() throws Exception {
		liveUser();
		Call c = call("Unsaved link call", "2001-01-01 10:00:00", "");
		CallDetailView host = openDetail(c);
		// Passing true is the variant in which saving the link fails, as the assertions below
		// expect.
		linkTo(host, "seed-opp-peter", true);
		// The error dialog's title starts with a "java." class name.
		assertTrue(alertTitle().startsWith("java."));
		assertFalse(host.isFinishing());
		// parent_id stays empty because nothing was saved.
		assertEquals("", stored(c).fields.get("parent_id").value);
	}
}
