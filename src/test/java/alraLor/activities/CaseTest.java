/*
 * Exercises the case screens: list paging and search, the tabbed detail with its note, resolve and
 * link-to actions, the edit form for existing and new cases, and creating a case from an
 * opportunity's menu, in live and offline mode. Tests make their own cases with newCase and put a
 * random UUID in each name, so openOnlyMatch finds exactly one row. Saved values are read back
 * through stored(Case.class, id) or from the static CaseDetailView.caseObj. Results from the edit
 * screen are handed to the detail or list screen with receiveResult, since Robolectric does not
 * pass them between separately built activities.
 */
package alraLor.activities;

import static alraLor.activities.Screens.askToLink;
import static alraLor.activities.Screens.editor;
import static alraLor.activities.Screens.inHistoryAfterSave;
import static alraLor.activities.Screens.linkTo;
import static alraLor.activities.Screens.listed;
import static alraLor.activities.Screens.loaded;
import static alraLor.activities.Screens.menu;
import static alraLor.activities.Screens.next;
import static alraLor.activities.Screens.openOnlyMatch;
import static alraLor.activities.Screens.opened;
import static alraLor.activities.Screens.oppDetail;
import static alraLor.activities.Screens.pagesOfTwenty;
import static alraLor.activities.Screens.paging;
import static alraLor.activities.Screens.relatedOppTab;
import static alraLor.activities.Screens.row;
import static alraLor.activities.Screens.saved;
import static alraLor.activities.Screens.searched;
import static alraLor.activities.Screens.shadow;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import alraLor.AppTestCase;
import alraLor.bean.Case;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test chooses live or offline mode before it touches a screen.
 */
public class CaseTest extends AppTestCase {

	/** Saves a case through the app's bean and returns its id. */
	private String newCase(String name, String oppId, String contactId) throws Exception {
		// Fills the fields through updateFieldValue and saves with save(false); save returns the
		// new id. An empty oppId or contactId leaves the case unlinked, which the link tests
		// depend on.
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
		// The factory ignores the index and returns a new Case each time.
		paging("cases", i -> new Case(app));
	}

	private CaseDetailView detail(Intent intent) throws Exception {
		// Waits for both of the detail's tabs.
		return tabs(CaseDetailView.class, intent, 2);
	}

	@Test
	public void listShowsPagesSearchesByContactAndOpensTheDetail() throws Exception {
		liveUser();
		pagingCases();
		CasesListView list = opened(CasesListView.class);
		// Checks pages of 20 rows in date_entered order.
		pagesOfTwenty(list, R.id.case_list_view, "date_entered");

		// Only the seeded case for that contact matches.
		ListAdapter found = searched(list, "Mary Jones");
		assertEquals(1, found.getCount());
		View row = row(list, 0);
		assertEquals("Scratch on the tailgate", text(row, R.id.case_name));
		assertEquals("User: Admin User", text(row, R.id.detail_text));
		assertEquals("New", text(row, R.id.status));
		row.performClick();
		next(list, CaseDetailView.class);
		// The row click put the seeded case into the static caseObj.
		assertEquals("seed-case-scratch", CaseDetailView.caseObj.getFieldValue("id"));
	}

	@Test
	public void clearSearchAfterPullShowsFirstRowsAgain() throws Exception {
		liveUser();
		Screens.clearSearchAfterPullShowsFirstRowsAgain(listed(CasesListView.class), R.id.case_list_view, "Mary Jones");
	}

	@Test
	public void detailShowsTheCaseSavesTheNoteAndResolves() throws Exception {
		liveUser();
		String name = "Detail " + UUID.randomUUID();
		String id = newCase(name, "seed-opp-john", "seed-contact-john");
		CaseDetailView detail = openOnlyMatch(CasesListView.class, name, CaseDetailView.class);
		assertEquals(name, text(detail, R.id.case_name));
		assertEquals("In Progress  ", text(detail, R.id.case_status));
		assertEquals("Admin User  ", text(detail, R.id.case_username));

		Activity details = detail.getLocalActivityManager().getActivity("details");
		assertEquals("John Smith", text(details, R.id.case_contact));
		// The contact's three phone numbers are joined with newlines.
		assertEquals("5557654321\n5551234567\n5551112222", text(details, R.id.case_contact_phone));
		assertEquals("John Smith - 2012 Honda Accord", text(details, R.id.opp_name));

		writeNote(details.findViewById(R.id.notes_layout), "Customer will bring the truck Monday.");
		assertEquals("Customer will bring the truck Monday.", stored(Case.class, id).getFieldValue("description"));

		// Resolve saves in the background and then shows the "Cases Status Updated" alert, so the
		// test waits for that message before reading the status.
		details.findViewById(R.id.resolve).performClick();
		waitFor(() -> "Cases Status Updated".equals(alertMessage()));
		assertEquals("Resolved-Satisfied", stored(Case.class, id).getFieldValue("status"));
		AlertDialog updated = ShadowAlertDialog.getLatestAlertDialog();
		updated.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the finish that the button click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// On a device the tab's finish() also finishes its host; the host here gives tabs no parent.
		assertTrue(details.isFinishing());

		// The details tab finished, so the case is opened again to check the related-opportunity
		// tab.
		detail = openOnlyMatch(CasesListView.class, name, CaseDetailView.class);
		View related = relatedOppTab(detail);
		assertEquals("1 Main Street\nSpringfield, IL. \n62701", text(related, R.id.opp_address));
		assertEquals("1HGCP2F83CA000001", text(related, R.id.opp_vin));
	}

	@Test
	public void linkToPicksAnOpportunityAndEditSavesTheForm() throws Exception {
		liveUser();
		String name = "Link " + UUID.randomUUID();
		String id = newCase(name, "", "");
		CaseDetailView detail = openOnlyMatch(CasesListView.class, name, CaseDetailView.class);
		assertEquals("First you must link any opportunity to this case.",
				shadowOf(askToLink(detail)).getMessage().toString());

		// Linking saves the chosen opportunity and also copies its contact name into
		// contactname_c.
		linkTo(detail, "seed-opp-peter");
		Case saved = stored(Case.class, id);
		assertEquals("seed-opp-peter", saved.getFieldValue("opportunity_id_c"));
		assertEquals("Peter Brown", saved.getFieldValue("contactname_c"));

		// The detail restarts itself after the link, so the intent it started is used to build the
		// new screen.
		detail = detail(next(detail, CaseDetailView.class));
		assertEquals("Peter Brown - 2011 Toyota Camry", text(detail.getLocalActivityManager().getActivity("details"), R.id.opp_name));
		Intent editIntent = menu(detail, R.id.edit, CaseEditView.class);
		// editor returns once the user spinner is filled, so the form is ready to change.
		CaseEditView edit = editor(CaseEditView.class, editIntent, R.id.user_edit_spinner);
		((EditText) edit.findViewById(R.id.subject_edit)).setText(name + " (edited)");
		((Spinner) edit.findViewById(R.id.priority_edit)).setSelection(3);
		saved(edit);
		// Returns the edit result to the detail screen, which then starts itself again with the
		// new name.
		shadow(detail).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		detail = detail(next(detail, CaseDetailView.class));
		assertEquals(name + " (edited)", text(detail, R.id.case_name));
		assertEquals("Low", stored(Case.class, id).getFieldValue("priority"));
	}

	@Test
	public void newFromListSavesTheFormAndCancelLeaves() throws Exception {
		liveUser();
		CasesListView list = opened(CasesListView.class);
		// loaded(list, first) further down waits for an adapter other than this one, which shows
		// that a reload happened.
		ListAdapter first = loaded(list, null);
		// Cancel has to finish the edit screen.
		CaseEditView cancelled = start(CaseEditView.class, menu(list, R.id.add, CaseEditView.class));
		cancelled.findViewById(R.id.cancel_button).performClick();
		assertTrue(cancelled.isFinishing());

		Intent add = menu(list, R.id.add, CaseEditView.class);
		CaseEditView edit = editor(CaseEditView.class, add, R.id.user_edit_spinner);
		String name = "New " + UUID.randomUUID();
		((EditText) edit.findViewById(R.id.subject_edit)).setText(name);
		((EditText) edit.findViewById(R.id.case_number_edit)).setText("77");
		((Spinner) edit.findViewById(R.id.priority_edit)).setSelection(2);
		((Spinner) edit.findViewById(R.id.status_edit)).setSelection(1);
		((Spinner) edit.findViewById(R.id.user_edit_spinner)).setSelection(1);
		Thread.sleep(1100); // the list orders by date_entered, to the second: newer than the cases made before
		saved(edit);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		// Handing the result to the list makes it reload, and the new case sorts first.
		shadow(list).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		ListAdapter reloaded = loaded(list, first);
		Case saved = (Case) reloaded.getItem(0);
		assertEquals(name, saved.getFieldValue("name"));
		assertEquals("77", saved.getFieldValue("case_number"));
		// Priority position 2 is saved as "Normal" and status position 1 as "In Progress".
		assertEquals("Normal", saved.getFieldValue("priority"));
		assertEquals("In Progress", saved.getFieldValue("status"));
		assertEquals("Sam Seller", saved.getFieldValue("assigned_user_name"));
	}

	@Test
	public void newFromOpportunityMenuAppearsInItsHistory() throws Exception {
		liveUser();
		OppDetailView oppDetail = oppDetail("seed-opp-john");
		// The opportunity's new-case menu opens the edit screen already linked to that
		// opportunity.
		shadow(oppDetail).clickMenuItem(R.id.new_case);
		Intent add = next(oppDetail, CaseEditView.class);
		CaseEditView edit = editor(CaseEditView.class, add, R.id.user_edit_spinner);
		String name = "From opp " + UUID.randomUUID();
		((EditText) edit.findViewById(R.id.subject_edit)).setText(name);
		((Spinner) edit.findViewById(R.id.status_edit)).setSelection(1);
		saved(edit);
		// After saving, the case must show up in the opportunity's history with the contact name
		// copied from it.
		assertTrue(inHistoryAfterSave(oppDetail, add, edit, name, "contactname_c", "John Smith"));
	}

	@Test
	public void offlineListSearchesTheLocalDatabaseAndResolveSavesThere() throws Exception {
		offlineUser();
		// Offline, the search runs against the local database and still finds the seeded case.
		CaseDetailView detail = openOnlyMatch(CasesListView.class, "Mary Jones", CaseDetailView.class);
		assertEquals("Scratch on the tailgate", text(detail, R.id.case_name));
		Activity details = detail.getLocalActivityManager().getActivity("details");
		assertEquals("Mary Jones - 2010 Ford F-150", text(details, R.id.opp_name));
		details.findViewById(R.id.resolve).performClick();
		waitFor(() -> "Cases Status Updated".equals(alertMessage()));
		// Resolving offline saves to the local record, read back by the seeded id.
		assertEquals("Resolved-Satisfied", stored(Case.class, "seed-case-scratch").getFieldValue("status"));
	}

	@Test
	public void cancelledAddAfterASearchKeepsTheMatch() throws Exception {
		liveUser();
		Screens.cancelledAddAfterASearchKeepsTheMatch(listed(CasesListView.class), CaseDetailView.class,
				CaseEditView.class, "Mary Jones");
	}

	@Test
	public void linkThatCannotBeSavedShowsTheErrorAndKeepsTheScreen() throws Exception {
		liveUser();
		String name = "Unsaved link " + UUID.randomUUID();
		String id = newCase(name, "", "");
		CaseDetailView detail = openOnlyMatch(CasesListView.class, name, CaseDetailView.class);
		// The failing variant of linkTo: the error is shown, the screen stays open and no
		// opportunity id is stored.
		linkTo(detail, "seed-opp-peter", true);
		assertTrue(alertTitle().startsWith("java."));
		assertFalse(detail.isFinishing());
		assertEquals("", stored(Case.class, id).getFieldValue("opportunity_id_c"));
	}
}
