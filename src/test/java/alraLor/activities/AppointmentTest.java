package alraLor.activities;

import static alraLor.activities.Screens.askToLink;
import static alraLor.activities.Screens.editor;
import static alraLor.activities.Screens.inHistoryAfterSave;
import static alraLor.activities.Screens.linkTo;
import static alraLor.activities.Screens.listed;
import static alraLor.activities.Screens.loaded;
import static alraLor.activities.Screens.menu;
import static alraLor.activities.Screens.menuForResult;
import static alraLor.activities.Screens.next;
import static alraLor.activities.Screens.openOnlyMatch;
import static alraLor.activities.Screens.opened;
import static alraLor.activities.Screens.oppDetail;
import static alraLor.activities.Screens.pagesOfTwenty;
import static alraLor.activities.Screens.paging;
import static alraLor.activities.Screens.pickDateTime;
import static alraLor.activities.Screens.relatedOppTab;
import static alraLor.activities.Screens.row;
import static alraLor.activities.Screens.saveRefusedWithoutDate;
import static alraLor.activities.Screens.saved;
import static alraLor.activities.Screens.searched;
import static alraLor.activities.Screens.shadow;
import static alraLor.activities.Screens.start;
import static alraLor.activities.Screens.text;
import static alraLor.activities.Screens.writeNote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import alraLor.AppTestCase;
import alraLor.bean.Appointment;
import alraLor.bean.SugarBean;
import alraLor.helper.DateHelper;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppointmentTest extends AppTestCase {

	/** Saves an appointment through the app's bean, as the edit screen does, and returns it. */
	private Appointment appt(String name, String start, String status, String oppId, String contactId) throws Exception {
		// The bean's id is set by save; callers read it from fields afterwards.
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
		// Each index i gives a start at hour i/60 and minute i%60; with 45 records, i=44 gives
		// "2019-01-01 00:44:00", so the minutes are all different and the date order follows i.
		paging("meetings", i -> {
			Appointment a = new Appointment(app);
			a.updateFieldValue("date_start", String.format("2019-01-01 %02d:%02d:00", i / 60, i % 60));
			return a;
		});
	}

	@Test
	public void listShowsPagesNewestFirstAndSearchesByContact() throws Exception {
		liveUser();
		pagingAppts();
		ApptListView list = opened(ApptListView.class);
		pagesOfTwenty(list, R.id.appt_list_view, "date_start");

		// Searching by contact name finds only the seeded delivery appointment.
		ListAdapter found = searched(list, "Mary Jones");
		assertEquals(1, found.getCount());
		View row = row(list, 0);
		assertEquals("Delivery for Mary Jones", text(row, R.id.appt_name));
		assertEquals("Mary Jones", text(row, R.id.contact_name));
		// The detail line is "User: " and the user's name, then a newline and the start date in
		// display form.
		assertEquals("User: Admin User\n" + DateHelper.toDisplay(((SugarBean) found.getItem(0)).getFieldValue("date_start")),
				text(row, R.id.detail_text));
	}

	@Test
	public void cancellingAnAddAfterASearchKeepsTheSearchResult() throws Exception {
		liveUser();
		pagingAppts();
		ApptListView list = opened(ApptListView.class);
		loaded(list, null);
		// Opening a row and coming back with Back comes first, so the search below runs on a list
		// that has been left and re-entered.
		row(list, 15).performClick();
		shadowOf(list).receiveResult(next(list, ApptDetailView.class), Activity.RESULT_CANCELED, null); // Back
		assertEquals(1, searched(list, "Mary Jones").getCount());

		Intent add = menuForResult(list, R.id.add);
		ApptEditView edit = editor(ApptEditView.class, add, R.id.user_edit);
		edit.findViewById(R.id.cancel_button).performClick();
		// The cancelled add returns its result to the list, which must keep showing the one search
		// result rather than reload every row.
		shadowOf(list).receiveResult(add, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("Mary Jones", text(row(list, 0), R.id.contact_name));
	}

	@Test
	public void aRowViewReusedByScrollingKeepsItsOwnRecordAfterAnAdd() throws Exception {
		liveUser();
		pagingAppts();
		ApptListView list = opened(ApptListView.class);
		ListAdapter rows = loaded(list, null);
		View view = row(list, 3);
		view.performClick();
		shadowOf(list).receiveResult(next(list, ApptDetailView.class), Activity.RESULT_CANCELED, null); // Back
		// Passing row 3's view as the convertView rebinds it to row 17, as scrolling would.
		rows.getView(17, view, list.getListView()); // scrolled: the list reuses row 3's view for row 17

		Intent add = menuForResult(list, R.id.add);
		ApptEditView edit = editor(ApptEditView.class, add, R.id.user_edit);
		edit.findViewById(R.id.cancel_button).performClick();
		shadowOf(list).receiveResult(add, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// After the cancelled add the reused view must still show row 17, not row 3.
		assertEquals(((SugarBean) rows.getItem(17)).getFieldValue("name"), text(view, R.id.appt_name));
	}

	@Test
	public void clearSearchAfterPullShowsFirstRowsAgain() throws Exception {
		liveUser();
		Screens.clearSearchAfterPullShowsFirstRowsAgain(listed(ApptListView.class), R.id.appt_list_view, "Mary Jones");
	}

	@Test
	public void detailShowsHeaderTabsAndSavesNoteRescheduleAndHeld() throws Exception {
		liveUser();
		String name = "Detail " + UUID.randomUUID();
		Appointment a = appt(name, "2021-03-05 15:30:00", "Planned", "seed-opp-john", "seed-contact-john");
		String id = a.fields.get("id").value;
		ApptDetailView detail = openOnlyMatch(ApptListView.class, name, ApptDetailView.class);
		assertEquals("Mar", text(detail, R.id.appt_month));
		assertEquals("5", text(detail, R.id.appt_day));
		assertEquals(name, text(detail, R.id.appt_name));
		// A Planned appointment is shown as Scheduled; the header texts end with two spaces.
		assertEquals("Scheduled  ", text(detail, R.id.appt_status));
		assertEquals("Admin User  ", text(detail, R.id.appt_username));
		assertEquals(DateHelper.toDisplay("2021-03-05 15:30:00") + "  ", text(detail, R.id.schedule_date));

		Activity details = detail.getLocalActivityManager().getActivity("details");
		assertEquals("John Smith", text(details, R.id.appt_contact));
		// The contact's three phone numbers, one per line.
		assertEquals("5557654321\n5551234567\n5551112222", text(details, R.id.appt_contact_phone));
		assertEquals("John Smith - 2012 Honda Accord", text(details, R.id.opp_name));

		writeNote(details.findViewById(R.id.notes_layout), "Bring the trade-in title.");
		assertEquals("Bring the trade-in title.", stored(Appointment.class, id).getFieldValue("description"));

		// The month argument counts from 0, so (2021, 3, 9, 10, 15) is April 9, 2021 at 10:15,
		// shown as 04/09/2021 10:15 AM.
		pickDateTime(details.findViewById(R.id.reschedule), 2021, 3, 9, 10, 15);
		waitFor(() -> text(detail, R.id.appt_month).equals("Apr"));
		assertEquals("9", text(detail, R.id.appt_day));
		assertEquals("04/09/2021 10:15 AM  ", text(detail, R.id.schedule_date));
		// Stored in database form, converted from the display string.
		assertEquals(DateHelper.toDB("04/09/2021 10:15 AM"), stored(Appointment.class, id).getFieldValue("date_start"));

		// Held sets the status to Completed, shows the check icon and confirms with an alert.
		details.findViewById(R.id.held).performClick();
		waitFor(() -> text(detail, R.id.appt_status).equals("Completed  "));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.appt_check_icon).getVisibility());
		assertEquals("Appointment Status Updated", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Completed", stored(Appointment.class, id).getFieldValue("status"));

		View related = relatedOppTab(detail);
		// The address of the linked opportunity, laid out over three lines.
		assertEquals("1 Main Street\nSpringfield, IL. \n62701", text(related, R.id.opp_address));
		assertEquals("1HGCP2F83CA000001", text(related, R.id.opp_vin));
	}

	@Test
	public void linkToPicksAnOpportunityAndSavesItAsParent() throws Exception {
		liveUser();
		String name = "Link " + UUID.randomUUID();
		// An empty parent and contact leave the appointment unlinked, which makes the detail
		// screen ask for a link.
		String id = appt(name, "2021-03-06 15:30:00", "Planned", "", "").fields.get("id").value;
		ApptDetailView detail = openOnlyMatch(ApptListView.class, name, ApptDetailView.class);
		assertEquals("First you must link any opportunity to this appointment.",
				shadowOf(askToLink(detail)).getMessage().toString());

		// Picks seed-opp-peter in the opportunity list that the link action opens.
		OppListView opps = linkTo(detail, "seed-opp-peter");
		assertEquals(Activity.RESULT_OK, shadowOf(opps).getResultCode());

		Appointment saved = stored(Appointment.class, id);
		assertEquals("seed-opp-peter", saved.getFieldValue("parent_id"));
		assertEquals("Opportunities", saved.getFieldValue("parent_type"));
		// The contact name comes from the linked opportunity's contact.
		assertEquals("Peter Brown", saved.getFieldValue("contact_name"));
		// After linking, the detail screen opens itself again.
		next(detail, ApptDetailView.class);
	}

	@Test
	public void newFromListRefusesABlankDateThenSavesAndShowsIt() throws Exception {
		liveUser();
		ApptListView list = opened(ApptListView.class);
		ListAdapter first = loaded(list, null);
		Intent add = menu(list, R.id.add, ApptEditView.class);
		ApptEditView edit = editor(ApptEditView.class, add, R.id.user_edit);
		String name = "New " + UUID.randomUUID();
		((EditText) edit.findViewById(R.id.subject_edit)).setText(name);
		((Spinner) edit.findViewById(R.id.type_edit)).setSelection(1);
		((Spinner) edit.findViewById(R.id.status_edit)).setSelection(1);
		((Spinner) edit.findViewById(R.id.user_edit)).setSelection(1);

		// With no date picked the save must be refused before the date is set.
		saveRefusedWithoutDate(edit);

		// Month 0 is January: this picks January 2, 2031 at 14:05, shown as 01/02/2031 02:05 PM.
		pickDateTime(edit.findViewById(R.id.date_edit), 2031, 0, 2, 14, 5);
		assertEquals("01/02/2031 02:05 PM", text(edit, R.id.date_edit));
		saved(edit);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		ListAdapter reloaded = loaded(list, first);
		// The list is newest first, and the 2031 date is the newest, so the new appointment is row
		// 0.
		Appointment saved = (Appointment) reloaded.getItem(0);
		assertEquals(name, saved.getFieldValue("name"));
		// Item 1 of each spinner gives Be-Back, Confirmed and Sam Seller.
		assertEquals("Be-Back", saved.getFieldValue("appointment_type_c"));
		assertEquals("Confirmed", saved.getFieldValue("status"));
		assertEquals("Sam Seller", saved.getFieldValue("assigned_user_name"));
		assertEquals(DateHelper.toDB("01/02/2031 02:05 PM"), saved.getFieldValue("date_start"));
	}

	@Test
	public void newFromOpportunityMenuAppearsInItsHistory() throws Exception {
		liveUser();
		OppDetailView oppDetail = oppDetail("seed-opp-peter");
		shadow(oppDetail).clickMenuItem(R.id.new_appt);
		Intent add = next(oppDetail, ApptEditView.class);
		// The edit screen opened from the opportunity's menu already carries that opportunity as
		// its parent.
		ApptEditView edit = editor(ApptEditView.class, add, R.id.user_edit);
		String name = "From opp " + UUID.randomUUID();
		((EditText) edit.findViewById(R.id.subject_edit)).setText(name);
		// Month 5 is June: June 1, 2020 at 09:00.
		pickDateTime(edit.findViewById(R.id.date_edit), 2020, 5, 1, 9, 0);
		saved(edit);
		// The saved appointment must appear in the opportunity's history with its contact, Peter
		// Brown.
		assertTrue(inHistoryAfterSave(oppDetail, add, edit, name, "contact_name", "Peter Brown"));
	}

	@Test
	public void offlineListSearchesTheLocalDatabaseAndEditSavesThere() throws Exception {
		offlineUser();
		// Offline, the search runs on the local database built from the download.
		ApptDetailView detail = openOnlyMatch(ApptListView.class, "Mary Jones", ApptDetailView.class);
		assertEquals("Delivery for Mary Jones", text(detail, R.id.appt_name));
		assertEquals("Completed  ", text(detail, R.id.appt_status));
		assertEquals("Mary Jones", text(detail.getLocalActivityManager().getActivity("details"), R.id.appt_contact));

		Intent editIntent = menu(detail, R.id.edit, ApptEditView.class);
		ApptEditView edit = editor(ApptEditView.class, editIntent, R.id.user_edit);
		((Spinner) edit.findViewById(R.id.status_edit)).setSelection(6);
		saved(edit);
		// The edited result goes back to the detail screen, which opens a fresh copy of itself
		// showing the new status.
		shadow(detail).receiveResult(editIntent, Activity.RESULT_OK, shadow(edit).getResultIntent());
		detail = start(ApptDetailView.class, next(detail, ApptDetailView.class));
		assertEquals("Deferred  ", text(detail, R.id.appt_status));
		// Status item 6 is Deferred, and the local record for the seeded delivery now holds it.
		assertEquals("Deferred", stored(Appointment.class, "seed-appt-delivery").getFieldValue("status"));
	}
}
