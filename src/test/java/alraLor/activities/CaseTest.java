package alraLor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import alraLor.AppTestCase;
import alraLor.bean.Case;
import alraLor.bean.Opportunity;
import alraLor.bean.SugarBean;
import alraLor.pulltorefresh.library.PullToRefreshBase;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class CaseTest extends AppTestCase {

	/** Saves a case through the app's bean and returns its id. */
	private String newCase(String name, String oppId, String contactId) throws Exception {
		Case c = new Case(app);
		c.updateFieldValue("name", name);
		c.updateFieldValue("status", "In Progress");
		c.updateFieldValue("assigned_user_id", "1");
		c.updateFieldValue("opportunity_id_c", oppId);
		c.updateFieldValue("contact_id_c", contactId);
		return c.save(false);
	}

	/** 45 cases named "Paging NN", made once per stand-in. */
	private void pagingCases() throws Exception {
		if (new Case(app).getRecordsCount("cases.name like 'Paging %'", false) > 0)
			return;
		SugarBean[] beans = new SugarBean[45];
		for (int i = 0; i < beans.length; i++) {
			Case c = new Case(app);
			c.updateFieldValue("name", String.format("Paging %02d", i));
			c.updateFieldValue("assigned_user_id", "1");
			beans[i] = c;
		}
		new Case(app).saveAll(beans, false);
	}

	private static ShadowActivity shadow(Activity a) {
		return Shadow.extract(a);
	}

	private <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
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

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View row(ListActivity list, int position) {
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	private static String id(ListAdapter adapter, int position) {
		return ((SugarBean) adapter.getItem(position)).fields.get("id").value;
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

	private CasesListView caseList() {
		return start(CasesListView.class, new Intent(app, CasesListView.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/** Opens the only row a search for the name gives and waits for the detail tabs. */
	private CaseDetailView openDetail(String name) throws Exception {
		CasesListView list = caseList();
		ListAdapter first = loaded(list, null);
		search(list, name);
		assertEquals(1, loaded(list, first).getCount());
		row(list, 0).performClick();
		return detail(next(list, CaseDetailView.class));
	}

	private CaseDetailView detail(Intent intent) throws Exception {
		CaseDetailView detail = start(CaseDetailView.class, intent);
		waitFor(() -> detail.getTabHost().getTabWidget().getTabCount() == 2);
		return detail;
	}

	private Case reload(String id) throws Exception {
		Case c = new Case(app);
		c.retrieve(id);
		return c;
	}

	@Test
	public void listShowsPagesSearchesByContactAndOpensTheDetail() throws Exception {
		liveUser();
		pagingCases();
		CasesListView list = caseList();
		ListAdapter page = loaded(list, null);
		assertEquals(20, page.getCount());
		for (int i = 1; i < 20; i++)
			assertTrue(((SugarBean) page.getItem(i - 1)).getFieldValue("date_entered")
					.compareTo(((SugarBean) page.getItem(i)).getFieldValue("date_entered")) >= 0);

		pull(list, R.id.case_list_view);
		ListAdapter more = loaded(list, page);
		assertEquals(40, more.getCount());
		assertEquals(id(page, 19), id(more, 19));

		search(list, "Mary Jones");
		ListAdapter found = loaded(list, more);
		assertEquals(1, found.getCount());
		View row = row(list, 0);
		assertEquals("Scratch on the tailgate", text(row, R.id.case_name));
		assertEquals("User: Admin User", text(row, R.id.detail_text));
		assertEquals("New", text(row, R.id.status));
		row.performClick();
		next(list, CaseDetailView.class);
		assertEquals("seed-case-scratch", CaseDetailView.caseObj.getFieldValue("id"));
	}

	@Test
	public void clearSearchAfterPullStartsAgainAtTheFirstRow() throws Exception {
		liveUser();
		pagingCases();
		CasesListView list = caseList();
		ListAdapter all = loaded(list, null);
		search(list, "Paging");
		ListAdapter found = loaded(list, all);
		pull(list, R.id.case_list_view);
		ListAdapter more = loaded(list, found);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.clear_search));
		ListAdapter cleared = loaded(list, more);
		assertEquals(20, cleared.getCount());
		assertEquals(id(all, 0), id(cleared, 0));
	}

	@Test
	public void detailShowsTheCaseSavesTheNoteAndResolves() throws Exception {
		liveUser();
		String name = "Detail " + UUID.randomUUID();
		String id = newCase(name, "seed-opp-john", "seed-contact-john");
		CaseDetailView detail = openDetail(name);
		assertEquals(name, text(detail, R.id.case_name));
		assertEquals("In Progress  ", text(detail, R.id.case_status));
		assertEquals("Admin User  ", text(detail, R.id.case_username));

		Activity details = detail.getLocalActivityManager().getActivity("details");
		assertEquals("John Smith", text(details, R.id.case_contact));
		assertEquals("5557654321\n5551234567\n5551112222", text(details, R.id.case_contact_phone));
		assertEquals("John Smith - 2012 Honda Accord", text(details, R.id.opp_name));

		details.findViewById(R.id.notes_layout).performClick();
		Dialog note = ShadowDialog.getLatestDialog();
		note.findViewById(R.id.tap_here_label).performClick();
		((EditText) note.findViewById(R.id.note_edit)).setText("Customer will bring the truck Monday.");
		note.findViewById(R.id.save).performClick();
		assertEquals("Customer will bring the truck Monday.", reload(id).getFieldValue("description"));

		details.findViewById(R.id.resolve).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Cases Status Updated".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals("Resolved-Satisfied", reload(id).getFieldValue("status"));
		AlertDialog updated = ShadowAlertDialog.getLatestAlertDialog();
		updated.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// On a device the tab's finish() also finishes its host; the host here gives tabs no parent.
		assertTrue(details.isFinishing());

		detail = openDetail(name);
		detail.getTabHost().setCurrentTab(1);
		Activity related = detail.getLocalActivityManager().getActivity("related_opp");
		assertEquals("1 Main Street\nSpringfield, IL. \n62701", text(related, R.id.opp_address));
		assertEquals("1HGCP2F83CA000001", text(related, R.id.opp_vin));
	}

	@Test
	public void linkToPicksAnOpportunityAndEditSavesTheForm() throws Exception {
		liveUser();
		String name = "Link " + UUID.randomUUID();
		String id = newCase(name, "", "");
		CaseDetailView detail = openDetail(name);
		detail.getTabHost().setCurrentTab(1);
		detail.getLocalActivityManager().getActivity("related_opp").findViewById(R.id.notes_layout).performClick();
		assertEquals("First you must link any opportunity to this case.",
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
		shadow(detail).receiveResult(pick, Activity.RESULT_OK, shadowOf(opps).getResultIntent());
		Case saved = reload(id);
		assertEquals("seed-opp-peter", saved.getFieldValue("opportunity_id_c"));
		assertEquals("Peter Brown", saved.getFieldValue("contactname_c"));

		detail = detail(next(detail, CaseDetailView.class));
		assertEquals("Peter Brown - 2011 Toyota Camry", text(detail.getLocalActivityManager().getActivity("details"), R.id.opp_name));
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
		Intent editIntent = next(detail, CaseEditView.class);
		CaseEditView edit = start(CaseEditView.class, editIntent);
		waitFor(() -> ((Spinner) edit.findViewById(R.id.user_edit_spinner)).getAdapter() != null);
		((EditText) edit.findViewById(R.id.subject_edit)).setText(name + " (edited)");
		((Spinner) edit.findViewById(R.id.priority_edit)).setSelection(3);
		edit.findViewById(R.id.save_button).performClick();
		waitFor(() -> edit.isFinishing());
		shadow(detail).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		detail = detail(next(detail, CaseDetailView.class));
		assertEquals(name + " (edited)", text(detail, R.id.case_name));
		assertEquals("Low", reload(id).getFieldValue("priority"));
	}

	@Test
	public void newFromListSavesTheFormAndCancelLeaves() throws Exception {
		liveUser();
		CasesListView list = caseList();
		ListAdapter first = loaded(list, null);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		CaseEditView cancelled = start(CaseEditView.class, next(list, CaseEditView.class));
		cancelled.findViewById(R.id.cancel_button).performClick();
		assertTrue(cancelled.isFinishing());

		list.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		Intent add = next(list, CaseEditView.class);
		CaseEditView edit = start(CaseEditView.class, add);
		Spinner users = (Spinner) edit.findViewById(R.id.user_edit_spinner);
		waitFor(() -> users.getAdapter() != null);
		String name = "New " + UUID.randomUUID();
		((EditText) edit.findViewById(R.id.subject_edit)).setText(name);
		((EditText) edit.findViewById(R.id.case_number_edit)).setText("77");
		((Spinner) edit.findViewById(R.id.priority_edit)).setSelection(2);
		((Spinner) edit.findViewById(R.id.status_edit)).setSelection(1);
		users.setSelection(1);
		edit.findViewById(R.id.save_button).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		shadow(list).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		ListAdapter reloaded = loaded(list, first);
		Case saved = (Case) reloaded.getItem(0);
		assertEquals(name, saved.getFieldValue("name"));
		assertEquals("77", saved.getFieldValue("case_number"));
		assertEquals("Normal", saved.getFieldValue("priority"));
		assertEquals("In Progress", saved.getFieldValue("status"));
		assertEquals("Sam Seller", saved.getFieldValue("assigned_user_name"));
	}

	@Test
	public void newFromOpportunityMenuAppearsInItsHistory() throws Exception {
		liveUser();
		Opportunity opp = new Opportunity(app);
		opp.retrieve("seed-opp-john");
		OppDetailView.opp = opp;
		OppDetailView oppDetail = start(OppDetailView.class, new Intent(app, OppDetailView.class));
		waitFor(() -> OppDetailView.historyList != null);
		shadow(oppDetail).clickMenuItem(R.id.new_case);
		Intent add = next(oppDetail, CaseEditView.class);
		CaseEditView edit = start(CaseEditView.class, add);
		waitFor(() -> ((Spinner) edit.findViewById(R.id.user_edit_spinner)).getAdapter() != null);
		String name = "From opp " + UUID.randomUUID();
		((EditText) edit.findViewById(R.id.subject_edit)).setText(name);
		((Spinner) edit.findViewById(R.id.status_edit)).setSelection(1);
		edit.findViewById(R.id.save_button).performClick();
		waitFor(() -> edit.isFinishing());
		shadow(oppDetail).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		Intent again = next(oppDetail, OppDetailView.class);
		OppDetailView.historyList = null;
		start(OppDetailView.class, again);
		waitFor(() -> OppDetailView.historyList != null);

		boolean found = false;
		for (SugarBean b : OppDetailView.historyList)
			found |= b.getFieldValue("name").equals(name) && b.getFieldValue("contactname_c").equals("John Smith");
		assertTrue(found);
	}
	@Test
	public void offlineListSearchesTheLocalDatabaseAndResolveSavesThere() throws Exception {
		offlineUser();
		CaseDetailView detail = openDetail("Mary Jones");
		assertEquals("Scratch on the tailgate", text(detail, R.id.case_name));
		Activity details = detail.getLocalActivityManager().getActivity("details");
		assertEquals("Mary Jones - 2010 Ford F-150", text(details, R.id.opp_name));
		details.findViewById(R.id.resolve).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Cases Status Updated".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals("Resolved-Satisfied", reload("seed-case-scratch").getFieldValue("status"));
	}
}
