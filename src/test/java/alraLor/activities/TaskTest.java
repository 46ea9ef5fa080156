package alraLor.activities;

import static alraLor.activities.CallTest.assertNewestFirst;
import static alraLor.activities.CallTest.pickDateTime;
import static alraLor.activities.CallTest.pull;
import static alraLor.activities.CallTest.row;
import static alraLor.activities.CallTest.rows;
import static alraLor.activities.CallTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import alraLor.AppTestCase;
import alraLor.bean.Opportunity;
import alraLor.bean.SugarBean;
import alraLor.bean.Task;
import alraLor.helper.DateHelper;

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

/** Tasks: list (J24), detail with its tabs (J25), edit and new (J26), live mode against the stand-in. */
public class TaskTest extends AppTestCase {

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
			task("Old task " + i, "2001-01-01 10:00:00", "");
		long total = new Task(app).getRecordsCount(null, false);
		TasksListView list = Robolectric.buildActivity(TasksListView.class).setup().get();
		waitFor(() -> rows(list) > 0);
		assertEquals(20, rows(list));
		assertNewestFirst(list, "date_due");

		pull(list, R.id.task_list_view);
		waitFor(() -> rows(list) > 20);
		assertEquals(total, rows(list));
		assertNewestFirst(list, "date_due");

		((EditText) list.findViewById(R.id.search_edit)).setText("Peter Brown");
		list.findViewById(R.id.search_button).performClick();
		waitFor(() -> rows(list) == 1);
		View row = row(list, 0);
		assertEquals("Prepare paperwork for Peter Brown", text(row, R.id.task_name));
		assertEquals("User: Admin User", text(row, R.id.detail_text));

		row.findViewById(R.id.tableRow).performClick();
		assertEquals(TaskDetailView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Prepare paperwork for Peter Brown", TaskDetailView.task.fields.get("name").value);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		assertEquals(TaskEditView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", TaskDetailView.task.fields.get("id").value);
	}

	@Test
	public void clearSearchAfterPullShowsFirstRowsAgain() throws Exception {
		liveUser();
		TasksListView list = Robolectric.buildActivity(TasksListView.class).setup().get();
		waitFor(() -> rows(list) > 0);
		String first = ((SugarBean) list.getListAdapter().getItem(0)).fields.get("id").value;
		((EditText) list.findViewById(R.id.search_edit)).setText("John Smith");
		list.findViewById(R.id.search_button).performClick();
		waitFor(() -> rows(list) == 1);
		android.widget.ListAdapter filtered = list.getListAdapter();
		pull(list, R.id.task_list_view);
		waitFor(() -> list.getListAdapter() != filtered);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.clear_search));
		waitFor(() -> rows(list) > 1);
		assertEquals(first, ((SugarBean) list.getListAdapter().getItem(0)).fields.get("id").value);
	}

	@Test
	public void heldSavesCompletedStatusAndShowsIt() throws Exception {
		liveUser();
		Task t = task("Held test task", "2001-01-01 10:00:00", "");
		TaskDetailView host = openDetail(t);
		Activity details = host.getLocalActivityManager().getActivity("details");

		details.findViewById(R.id.held).performClick();
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tasks Status Updated", shadowOf(alert).getMessage().toString());
		assertEquals("Completed  ", text(host.getWindow().getDecorView(), R.id.task_status));
		assertEquals(View.VISIBLE, host.findViewById(R.id.task_check_icon).getVisibility());
		assertEquals("Completed", stored(t).fields.get("status").value);
	}

	@Test
	public void rescheduleSavesNewDueDateAndUpdatesHeader() throws Exception {
		liveUser();
		Task t = task("Reschedule test task", "2001-01-01 10:00:00", "");
		t.updateFieldValue("status", "Completed");
		t.save(false);
		TaskDetailView host = openDetail(t);
		assertEquals(View.VISIBLE, host.findViewById(R.id.task_check_icon).getVisibility());
		Activity details = host.getLocalActivityManager().getActivity("details");

		details.findViewById(R.id.reschedule).performClick();
		pickDateTime(2030, 4, 15, 14, 30);
		waitFor(() -> text(host.getWindow().getDecorView(), R.id.due_date).startsWith("05/15/2030"));

		assertEquals("05/15/2030 02:30 PM  ", text(host.getWindow().getDecorView(), R.id.due_date));
		assertEquals("Scheduled  ", text(host.getWindow().getDecorView(), R.id.task_status));
		assertEquals(View.GONE, host.findViewById(R.id.task_check_icon).getVisibility());
		Task back = stored(t);
		assertEquals(DateHelper.toDB("05/15/2030 02:30 PM"), back.fields.get("date_due").value);
		assertEquals("Scheduled", back.fields.get("status").value);
	}

	@Test
	public void noteDialogSavesDescription() throws Exception {
		liveUser();
		Task t = task("Note test task", "2001-01-01 10:00:00", "");
		TaskDetailView host = openDetail(t);
		Activity details = host.getLocalActivityManager().getActivity("details");

		details.findViewById(R.id.notes_layout).performClick();
		Dialog note = ShadowDialog.getLatestDialog();
		note.findViewById(R.id.tap_here_label).performClick();
		((EditText) note.findViewById(R.id.note_edit)).setText("Mail it on Monday");
		note.findViewById(R.id.save).performClick();

		assertEquals("Mail it on Monday", text(details.getWindow().getDecorView(), R.id.task_note));
		assertEquals("Mail it on Monday", stored(t).fields.get("description").value);
	}

	@Test
	public void relatedOppTabShowsOpportunityAndDials() throws Exception {
		liveUser();
		Task t = task("Related test task", "2001-01-01 10:00:00", opp("Task Related Opp").fields.get("id").value);
		TaskDetailView host = openDetail(t);
		host.getTabHost().setCurrentTab(1);
		View root = host.getLocalActivityManager().getActivity("related_opp").getWindow().getDecorView();

		assertEquals("Task Related Opp", text(root, R.id.opp_name));
		assertEquals("5 Test Lane\nSpringfield, IL. \n62701", text(root, R.id.opp_address));
		assertEquals("VIN123", text(root, R.id.opp_vin));
		assertEquals("Red / Black", text(root, R.id.opp_ext_int));
		root.findViewById(R.id.phone_mobile).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550001111", dial.getData().toString());
	}

	@Test
	public void relatedOppTabWithoutOpportunityAsksToLink() throws Exception {
		liveUser();
		TaskDetailView host = openDetail(task("Unlinked test task", "2001-01-01 10:00:00", ""));
		host.getTabHost().setCurrentTab(1);

		host.getLocalActivityManager().getActivity("related_opp").findViewById(R.id.notes_layout).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Related Opportunity", shadowOf(alert).getTitle().toString());
		assertEquals("First you must link any opportunity to this task.", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void menuEditOpensEditScreenAndLinkToSavesPickedOpportunity() throws Exception {
		liveUser();
		Opportunity o = opp("Task Link Target Opp");
		Task t = task("Link test task", "2001-01-01 10:00:00", "");
		TaskDetailView host = openDetail(t);
		ShadowActivity hostShadow = Shadow.extract(host);

		host.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
		Intent edit = hostShadow.getNextStartedActivityForResult().intent;
		assertEquals(TaskEditView.class.getName(), edit.getComponent().getClassName());
		TaskEditView editor = Robolectric.buildActivity(TaskEditView.class, edit).setup().get();
		editor.findViewById(R.id.cancel_button).performClick();
		assertTrue(editor.isFinishing());

		host.onOptionsItemSelected(new RoboMenuItem(R.id.link_to));
		Intent pick = hostShadow.getNextStartedActivityForResult().intent;
		OppListView opps = Robolectric.buildActivity(OppListView.class, pick).setup().get();
		waitFor(() -> opps.getListView().getAdapter() != null);
		((EditText) opps.findViewById(R.id.search_edit)).setText("Task Link Target Opp");
		opps.findViewById(R.id.search_button).performClick();
		waitFor(() -> opps.getListView().getAdapter() != null && opps.getListView().getAdapter().getCount() == 1);
		row(opps.getListView(), 0).findViewById(R.id.tableRow).performClick();
		assertTrue(opps.isFinishing());

		hostShadow.receiveResult(pick, shadowOf(opps).getResultCode(), shadowOf(opps).getResultIntent());
		assertTrue(host.isFinishing());
		assertEquals(TaskDetailView.class.getName(), hostShadow.getNextStartedActivity().getComponent().getClassName());
		Task back = stored(t);
		assertEquals(o.fields.get("id").value, back.fields.get("parent_id").value);
		assertEquals("Opportunities", back.fields.get("parent_type").value);
		assertEquals("Linda Test", back.fields.get("contact_name").value);
	}

	@Test
	public void newTaskRefusesBlankDateThenSavesAndListShowsIt() throws Exception {
		liveUser();
		TasksListView list = Robolectric.buildActivity(TasksListView.class).setup().get();
		waitFor(() -> rows(list) > 0);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		TaskEditView editor = Robolectric.buildActivity(TaskEditView.class, add).setup().get();
		made.add(TaskDetailView.task);
		waitFor(() -> ((Spinner) editor.findViewById(R.id.user_edit_spinner)).getAdapter() != null);

		((EditText) editor.findViewById(R.id.subject_edit)).setText("Brand new task");
		((Spinner) editor.findViewById(R.id.status_edit)).setSelection(2);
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
		waitFor(() -> rows(list) > 0 && "Brand new task".equals(text(row(list, 0), R.id.task_name)));
		Task back = stored(TaskDetailView.task);
		assertEquals(DateHelper.toDB("01/02/2031 09:05 AM"), back.fields.get("date_due").value);
		assertEquals("Deferred", back.fields.get("status").value);
	}

	@Test
	public void offlineSearchesByContactNameAndSavesNewRecordLocally() throws Exception {
		offlineUser();
		TasksListView list = Robolectric.buildActivity(TasksListView.class).setup().get();
		waitFor(() -> rows(list) > 0);
		((EditText) list.findViewById(R.id.search_edit)).setText("Peter Brown");
		list.findViewById(R.id.search_button).performClick();
		waitFor(() -> rows(list) == 1);
		assertEquals("Prepare paperwork for Peter Brown", text(row(list, 0), R.id.task_name));

		list.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		TaskEditView editor = Robolectric.buildActivity(TaskEditView.class, add).setup().get();
		waitFor(() -> ((android.widget.Spinner) editor.findViewById(R.id.user_edit_spinner)).getAdapter() != null);
		((EditText) editor.findViewById(R.id.subject_edit)).setText("Offline new task");
		editor.findViewById(R.id.date_edit).performClick();
		pickDateTime(2031, 0, 2, 9, 5);
		editor.findViewById(R.id.save_button).performClick();
		waitFor(editor::isFinishing);

		shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		waitFor(() -> rows(list) > 1 && "Offline new task".equals(text(row(list, 0), R.id.task_name)));
		// saved in the local database, marked as new for the next sync
		assertEquals("1", stored(TaskDetailView.task).fields.get("SyncOnSave").value);
	}

	// ---- helpers ----

	private Task task(String name, String dbDue, String oppId) throws Exception {
		Task t = new Task(app);
		t.updateFieldValue("name", name);
		t.updateFieldValue("date_due", dbDue);
		t.updateFieldValue("status", "Scheduled");
		t.updateFieldValue("assigned_user_id", "seed-user-sam");
		t.updateFieldValue("parent_type", "Opportunities");
		t.updateFieldValue("parent_id", oppId);
		t.save(false);
		made.add(t);
		return stored(t);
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

	private Task stored(Task t) throws Exception {
		Task back = new Task(app);
		back.retrieve(t.fields.get("id").value);
		return back;
	}

	/** Opens the detail screen as the list does (the record in TaskDetailView.task) and waits for its tabs. */
	private TaskDetailView openDetail(Task t) throws Exception {
		TaskDetailView.task = t;
		Intent i = new Intent(app, TaskDetailView.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TaskDetailView host = Robolectric.buildActivity(TaskDetailView.class, i).setup().get();
		waitFor(() -> host.getTabHost().getTabWidget().getChildCount() == 2);
		return host;
	}
}
