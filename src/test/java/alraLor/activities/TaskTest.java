/*
 * Robolectric tests of the task screens: the paged list with pull-to-load and search, the tabbed
 * detail screen, the edit screen and offline saving. The list and the tests hand a record to the
 * detail screen through the static TaskDetailView.task, so it is set before each detail screen
 * starts, and the detail screen hosts its tabs as child activities reached through its
 * LocalActivityManager. Records made by task and opp are registered with deleteAfter for removal
 * after the test and read back with stored to check what was saved. Flows the task screens share
 * with other record types are handed to Screens helpers.
 */
package alraLor.activities;

import static alraLor.activities.Screens.askToLink;
import static alraLor.activities.Screens.assertLindaOpp;
import static alraLor.activities.Screens.assertNewestFirst;
import static alraLor.activities.Screens.clearTop;
import static alraLor.activities.Screens.editCancels;
import static alraLor.activities.Screens.lindaOpp;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import alraLor.AppTestCase;
import alraLor.bean.Opportunity;
import alraLor.bean.Task;
import alraLor.helper.DateHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Tasks: list (J24), detail with its tabs (J25), edit and new (J26), live mode against the stand-in. */
public class TaskTest extends AppTestCase {

	@Test
	public void listPagesNewestFirstSearchesAndOpensRowsAndAdd() throws Exception {
		liveUser();
		// Adds 21 tasks with an old due date so that the total is sure to exceed the 20-row first
		// page. Sorted newest first, these land at the end.
		for (int i = 0; i < 21; i++)
			task("Old task " + i, "2001-01-01 10:00:00", "");
		long total = new Task(app).getRecordsCount(null, false);
		TasksListView list = listed(TasksListView.class);
		assertEquals(20, rows(list));
		assertNewestFirst(list.getListAdapter(), "date_due");

		// Pulling loads the remaining rows, so the list must then hold every stored task, still
		// newest first.
		pull(list, R.id.task_list_view);
		waitFor(() -> rows(list) > 20);
		assertEquals(total, rows(list));
		assertNewestFirst(list.getListAdapter(), "date_due");

		// The search matches on the related contact's name, so a single task is left.
		search(list, "Peter Brown");
		waitFor(() -> rows(list) == 1);
		View row = row(list, 0);
		assertEquals("Prepare paperwork for Peter Brown", text(row, R.id.task_name));
		assertEquals("User: Admin User", text(row, R.id.detail_text));

		// Clicking a row puts that record into TaskDetailView.task before starting the detail
		// screen.
		row.findViewById(R.id.tableRow).performClick();
		assertEquals(TaskDetailView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Prepare paperwork for Peter Brown", TaskDetailView.task.fields.get("name").value);

		// Add also goes through TaskDetailView.task, with a blank record whose id is the empty
		// string.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		assertEquals(TaskEditView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", TaskDetailView.task.fields.get("id").value);
	}

	@Test
	public void clearSearchAfterPullShowsFirstRowsAgain() throws Exception {
		liveUser();
		Screens.clearSearchAfterPullShowsFirstRowsAgain(listed(TasksListView.class), R.id.task_list_view, "John Smith");
	}

	@Test
	public void heldSavesCompletedStatusAndShowsIt() throws Exception {
		liveUser();
		Task t = task("Held test task", "2001-01-01 10:00:00", "");
		TaskDetailView host = openDetail(t);
		Activity details = host.getLocalActivityManager().getActivity("details");

		details.findViewById(R.id.held).performClick();
		// The wait ends once the progress dialog has been replaced by the result alert.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tasks Status Updated", shadowOf(alert).getMessage().toString());
		// The header text carries two trailing spaces after the status.
		assertEquals("Completed  ", text(host.getWindow().getDecorView(), R.id.task_status));
		assertEquals(View.VISIBLE, host.findViewById(R.id.task_check_icon).getVisibility());
		assertEquals("Completed", stored(t).fields.get("status").value);
	}

	@Test
	public void rescheduleSavesNewDueDateAndUpdatesHeader() throws Exception {
		liveUser();
		Task t = task("Reschedule test task", "2001-01-01 10:00:00", "");
		// Starts from a completed task so the test can see the check icon go away after the
		// reschedule.
		t.updateFieldValue("status", "Completed");
		t.save(false);
		TaskDetailView host = openDetail(t);
		assertEquals(View.VISIBLE, host.findViewById(R.id.task_check_icon).getVisibility());
		Activity details = host.getLocalActivityManager().getActivity("details");

		// Month 4 is May in Calendar's zero-based months, so 2030, 4, 15, 14, 30 shows as
		// "05/15/2030 02:30 PM".
		pickDateTime(details.findViewById(R.id.reschedule), 2030, 4, 15, 14, 30);
		waitFor(() -> text(host.getWindow().getDecorView(), R.id.due_date).startsWith("05/15/2030"));

		assertEquals("05/15/2030 02:30 PM  ", text(host.getWindow().getDecorView(), R.id.due_date));
		assertEquals("Scheduled  ", text(host.getWindow().getDecorView(), R.id.task_status));
		assertEquals(View.GONE, host.findViewById(R.id.task_check_icon).getVisibility());
		Task back = stored(t);
		// The stored due date is the database form of the shown date, and rescheduling sets the
		// status back to Scheduled.
		assertEquals(DateHelper.toDB("05/15/2030 02:30 PM"), back.fields.get("date_due").value);
		assertEquals("Scheduled", back.fields.get("status").value);
	}

	@Test
	public void noteDialogSavesDescription() throws Exception {
		liveUser();
		Task t = task("Note test task", "2001-01-01 10:00:00", "");
		TaskDetailView host = openDetail(t);
		Activity details = host.getLocalActivityManager().getActivity("details");

		writeNote(details.findViewById(R.id.notes_layout), "Mail it on Monday");

		assertEquals("Mail it on Monday", text(details.getWindow().getDecorView(), R.id.task_note));
		assertEquals("Mail it on Monday", stored(t).fields.get("description").value);
	}

	@Test
	public void relatedOppTabShowsOpportunityAndDials() throws Exception {
		liveUser();
		// The task is linked by the id of a newly made opportunity, so the related tab has a
		// record to show.
		Task t = task("Related test task", "2001-01-01 10:00:00", opp("Task Related Opp").fields.get("id").value);
		View root = relatedOppTab(openDetail(t));

		assertLindaOpp(root, "Task Related Opp");
		root.findViewById(R.id.phone_mobile).performClick();
		// The dial intent is started from the application context, so it is read from the app's
		// shadow and not the activity's.
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550001111", dial.getData().toString());
	}

	@Test
	public void relatedOppTabWithoutOpportunityAsksToLink() throws Exception {
		liveUser();
		// An empty opportunity id makes the related tab ask for a link instead of showing a
		// record.
		AlertDialog alert = askToLink(openDetail(task("Unlinked test task", "2001-01-01 10:00:00", "")));
		assertEquals("No Related Opportunity", shadowOf(alert).getTitle().toString());
		assertEquals("First you must link any opportunity to this task.", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void menuEditOpensEditScreenAndLinkToSavesPickedOpportunity() throws Exception {
		liveUser();
		Opportunity o = opp("Task Link Target Opp");
		Task t = task("Link test task", "2001-01-01 10:00:00", "");
		TaskDetailView host = openDetail(t);

		editCancels(host, TaskEditView.class);
		linkToFound(host, o, t);
	}

	@Test
	public void newTaskRefusesBlankDateThenSavesAndListShowsIt() throws Exception {
		liveUser();
		// The lambda registers the new record for deletion and picks status row 2; stored then
		// checks that the status and the date the helper entered were saved.
		newFromListNeedsADate(listed(TasksListView.class), TaskEditView.class, R.id.task_name, "Brand new task", editor -> {
			deleteAfter(TaskDetailView.task);
			((Spinner) editor.findViewById(R.id.status_edit)).setSelection(2);
		});
		Task back = stored(TaskDetailView.task);
		assertEquals(DateHelper.toDB("01/02/2031 09:05 AM"), back.fields.get("date_due").value);
		assertEquals("Deferred", back.fields.get("status").value);
	}

	@Test
	public void offlineSearchesByContactNameAndSavesNewRecordLocally() throws Exception {
		offlineUser();
		// Offline, the search runs on the local database and still matches on contact name.
		offlineSearchAndAdd(TasksListView.class, TaskEditView.class, R.id.task_name, "Peter Brown",
				"Prepare paperwork for Peter Brown", "Offline new task");
		// saved in the local database, marked as new for the next sync
		assertEquals("1", stored(TaskDetailView.task).fields.get("SyncOnSave").value);
	}

	// ---- helpers ----

	private Task task(String name, String dbDue, String oppId) throws Exception {
		// Builds a task with the given name, due date in database form and opportunity id,
		// registers it for deletion and returns it as read back from storage.
		return stored(deleteAfter(scheduled(new Task(app), "date_due", name, dbDue, oppId)));
	}

	private Opportunity opp(String name) throws Exception {
		// Makes the opportunity with Screens.lindaOpp and registers it for deletion.
		return deleteAfter(lindaOpp(name));
	}

	/** Opens the detail screen as the list does (the record in TaskDetailView.task) and waits for its tabs. */
	private TaskDetailView openDetail(Task t) throws Exception {
		TaskDetailView.task = t;
		// Waits until both tabs exist, because the tests reach into the child activities behind
		// them.
		return tabs(TaskDetailView.class, clearTop(TaskDetailView.class), 2);
	}

	@Test
	public void cancelledAddAfterASearchKeepsTheMatch() throws Exception {
		liveUser();
		Screens.cancelledAddAfterASearchKeepsTheMatch(listed(TasksListView.class), TaskDetailView.class,
				TaskEditView.class, "John Smith");
	}

	@Test
	public void missingTaskShowsTheErrorWithoutTheLoadingSpinnerAndBackLeaves() throws Exception {
		// No record has been handed over, as happens when the screen is restored without the list.
		TaskDetailView.task = null;
		TaskDetailView host = start(TaskDetailView.class, clearTop(TaskDetailView.class));
		assertEquals("Unable to Find record.", alertMessage());
		// The error alert must replace the loading spinner, not sit beside it.
		assertFalse(spinnerShown());
		host.onBackPressed();
		assertTrue(host.isFinishing());
	}

	@Test
	public void screenClosedOtherThanByBackKeepsNoReceiver() throws Exception {
		liveUser();
		TaskDetailView.task = task("Closed task", "2001-01-01 10:00:00", "");
		ActivityController<TaskDetailView> screen = Robolectric.buildActivity(TaskDetailView.class,
				clearTop(TaskDetailView.class)).setup();
		waitFor(() -> screen.get().getTabHost().getTabWidget().getChildCount() == 2);
		// Closes the screen through the lifecycle rather than Back; destroy alone must unregister
		// the screen's broadcast receiver.
		screen.pause().stop().destroy();
		assertFalse(receiverKept(TaskDetailView.class));
	}
}
