/*
 * Drives the opportunity screens in Robolectric against CrmServer: OppListView with paging, search
 * and pick mode, the tabbed OppDetailView with its embedded details, co-buyer, trade-in and
 * history activities, editing, notes, photo upload, e-mail templates, forms and offline reads. The
 * screens take their record from static fields such as OppDetailView.opp and NoteEditView.note.
 * The helpers set those fields before building a screen, and deleteMade clears OppDetailView.opp
 * after each test. Robolectric only records started activities, so each test reads the recorded
 * intent, builds the next screen itself and hands results back with receiveResult. Records made
 * with deleteAfter are removed after the test.
 */
package alraLor.activities;

import static alraLor.activities.Screens.clearTop;
import static alraLor.activities.Screens.lindaOpp;
import static alraLor.activities.Screens.listed;
import static alraLor.activities.Screens.menuForResult;
import static alraLor.activities.Screens.pull;
import static alraLor.activities.Screens.row;
import static alraLor.activities.Screens.rows;
import static alraLor.activities.Screens.saved;
import static alraLor.activities.Screens.searched;
import static alraLor.activities.Screens.spinnerShown;
import static alraLor.activities.Screens.start;
import static alraLor.activities.Screens.tabs;
import static alraLor.activities.Screens.text;
import static alraLor.activities.Screens.writeNote;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import alraLor.AppTestCase;
import alraLor.CrmServer;
import alraLor.bean.CfmForms;
import alraLor.bean.CoBuyer;
import alraLor.bean.Contact;
import alraLor.bean.Note;
import alraLor.bean.Opportunity;
import alraLor.bean.UserPreferences;
import alraLor.layouts.ZoomableImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Opportunities (issue 6): list J7, detail J8, edit J9, notes J10, photo J11, e-mail J12, forms J13; live mode. */
public class OpportunityTest extends AppTestCase {

	@After
	@Override
	public void deleteMade() throws Exception {
		// Cleared before super.deleteMade so the next test never opens this test's record by
		// accident.
		OppDetailView.opp = null;
		super.deleteMade();
	}

	@Test
	public void listPagesNewestFirstSearchesAddsAndPicks() throws Exception {
		liveUser();
		// 21 new records are more than one page of 20, so newest-first order puts one of them at
		// row 0.
		for (int i = 0; i < 21; i++)
			opp("Paging Opp " + i, "");
		OppListView list = listed(OppListView.class);
		assertEquals(20, rows(list));
		assertTrue(title(list, 0).startsWith("Paging Opp "));
		pull(list, R.id.opp_lists_view);
		waitFor(() -> rows(list) > 20);
		// After the pull, the second page adds rows beyond the first 20.
		assertTrue(rows(list) >= 25);

		searched(list, "Mary Jones");
		assertEquals(1, rows(list));
		assertEquals("Mary Jones - 2010 Ford F-150", title(list, 0));
		searched(list, "nobody-matches-this");
		// With no match, the no_record view is shown instead of rows.
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_record).getVisibility());

		assertEquals(OppWizStep1.class.getName(), menuForResult(list, R.id.add).getComponent().getClassName());

		OppListView pick = Robolectric.buildActivity(OppListView.class,
				new Intent(app, OppListView.class).putExtra("returnID", true)).setup().get();
		waitFor(() -> rows(pick) > 0);
		searched(pick, "Peter Brown - 2011");
		row(pick.getListView(), 0).findViewById(R.id.tableRow).performClick();
		assertTrue(pick.isFinishing());
		Intent back = shadowOf(pick).getResultIntent();
		assertEquals("seed-opp-peter", back.getStringExtra("oppID"));
		assertEquals("Peter Brown", back.getStringExtra("contactName"));
		assertEquals("seed-contact-peter", back.getStringExtra("contact_id4_c"));
	}

	@Test
	public void clearSearchAfterPullStartsAgainFromNewest() throws Exception {
		liveUser();
		for (int i = 0; i < 21; i++)
			opp("Cleared Opp " + i, "");
		OppListView list = listed(OppListView.class);
		String newest = title(list, 0);
		searched(list, "Cleared Opp");
		// All 21 records match; the first page holds 20 of them and the pull brings the 21st.
		assertEquals(20, rows(list));
		pull(list, R.id.opp_lists_view);
		waitFor(() -> rows(list) == 21);

		// Clearing the search resets paging to the first page of all records, so there are 20 rows
		// again and the newest is on top.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.clear_search));
		waitFor(() -> rows(list) == 20);
		assertEquals(newest, title(list, 0));
	}

	@Test
	public void detailShowsTabsCallsNumberOpensHistoryAndNewRecords() throws Exception {
		liveUser();
		// The seed record has four tabs (details, co-buyer, trade-ins, history); the records made
		// in this class open with two, details and history.
		OppDetailView host = openDetail(stored(Opportunity.class, "seed-opp-john"), 4);
		assertEquals("John Smith", text(host, R.id.opp_contact_name));
		assertEquals("Prospecting  ", text(host, R.id.opp_sales_stage));

		Activity details = host.getLocalActivityManager().getActivity("details");
		// The address is laid out as street, then "city, state." and then the zip, each on its own
		// line.
		assertEquals("1 Main Street\nSpringfield, IL. \n62701", text(details, R.id.opp_address));
		assertEquals("1HGCP2F83CA000001", text(details, R.id.opp_vin));
		details.findViewById(R.id.phone_mobile).performClick();
		// The dial intent is read from the application shadow, where this start was recorded.
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5557654321", dial.getData().toString());

		host.getTabHost().setCurrentTab(1);
		assertEquals("Jane Smith", text(host.getLocalActivityManager().getActivity("co_buyer"), R.id.opp_co_buyer_name));
		host.getTabHost().setCurrentTab(2);
		assertEquals("2005 Honda Civic", text(host.getLocalActivityManager().getActivity("trade-ins"), R.id.opp_trade_in_name));
		host.getTabHost().setCurrentTab(3);
		ListView history = (ListView) host.getLocalActivityManager().getActivity("history").findViewById(R.id.historyListTable);
		int note = position(history, "Subject: Prefers evening calls");
		row(history, note).findViewById(R.id.tableRow).performClick();
		assertEquals(NoteEditView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Call after 6 pm.", NoteEditView.note.fields.get("description").value);

		// menu[i] pairs with screens[i]; each item starts its edit screen for a result and
		// prefills that screen's static record.
		int[] menu = { R.id.new_task, R.id.new_appt, R.id.new_call, R.id.new_note, R.id.new_case };
		Class<?>[] screens = { TaskEditView.class, ApptEditView.class, CallEditView.class, NoteEditView.class, CaseEditView.class };
		for (int i = 0; i < menu.length; i++) {
			host.onOptionsItemSelected(new RoboMenuItem(menu[i]));
			assertEquals(screens[i].getName(), shadowOf((Activity) host).getNextStartedActivityForResult().intent.getComponent().getClassName());
		}
		// Each new record is linked to the opportunity: parent_id for tasks and appointments,
		// contact_name for calls, parent_type for notes and opportunity_id_c for cases.
		assertEquals("seed-opp-john", TaskDetailView.task.fields.get("parent_id").value);
		assertEquals("seed-opp-john", ApptDetailView.appt.fields.get("parent_id").value);
		assertEquals("John Smith", CallDetailView.call.fields.get("contact_name").value);
		assertEquals("Opportunities", NoteEditView.note.fields.get("parent_type").value);
		assertEquals("seed-opp-john", CaseDetailView.caseObj.fields.get("opportunity_id_c").value);
	}

	@Test
	public void editSavesFieldsAndDetailShowsThem() throws Exception {
		liveUser();
		Opportunity o = opp("2012 Honda Accord", contact("Linda"));
		OppDetailView host = openDetail(o, 2);
		Intent edit = menuForResult(host, R.id.edit);
		OppEditView editor = openEditor(edit);
		Spinner assigned = (Spinner) editor.findViewById(R.id.assigned_edit_spinner);
		assertEquals("2012", ((EditText) editor.findViewById(R.id.year_edit)).getText().toString());
		((EditText) editor.findViewById(R.id.model_edit)).setText("Civic");
		((EditText) editor.findViewById(R.id.first_name_edit)).setText("Edna");
		Spinner stage = (Spinner) editor.findViewById(R.id.sales_stage_edit);
		// Spinners are set by label; position throws when the label is missing.
		stage.setSelection(position(stage, "Negotiation"));
		assigned.setSelection(position(assigned, "Sam Seller"));
		saved(editor);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		Opportunity back = stored(o);
		// The name is rebuilt from year, make and model, so changing the model to Civic gives
		// "2012 Honda Civic".
		assertEquals("2012 Honda Civic", back.fields.get("name").value);
		assertEquals("Negotiation", back.fields.get("sales_stage").value);
		// The label "Sam Seller" is stored as the user id seed-user-sam.
		assertEquals("seed-user-sam", back.fields.get("assigned_user_id").value);
		shadowOf((Activity) host).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		// On an OK result the detail screen starts itself again, and the following line reopens it
		// with the stored record.
		assertEquals(OppDetailView.class.getName(), shadowOf((Activity) host).getNextStartedActivity().getComponent().getClassName());
		OppDetailView again = openDetail(OppDetailView.opp, 2);
		// "Test" is the last name that contact() gives every contact made here.
		assertEquals("Edna Test", text(again, R.id.opp_contact_name));
		assertEquals("Negotiation  ", text(again, R.id.opp_sales_stage));
	}

	@Test
	public void undefinedOpportunityKeepsItsNameUntilAVehicleIsPicked() throws Exception {
		liveUser();
		// opp() fills in year, make and model, yet the saved name stays the undefined one until a
		// vehicle is picked from inventory.
		Opportunity o = opp("Undefined-Opportunity", "");
		OppDetailView.opp = stored(o);
		OppEditView editor = openEditor(null);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.search_for_veh).getVisibility());
		((EditText) editor.findViewById(R.id.email_edit)).setText("undefined@example.com");
		saved(editor);
		Opportunity saved = stored(o);
		assertEquals("Undefined-Opportunity", saved.fields.get("name").value);
		assertEquals("undefined@example.com", saved.fields.get("email_c").value);

		OppDetailView.opp = saved;
		OppEditView second = openEditor(null);
		second.findViewById(R.id.select_vehicle).performClick();
		Intent pick = shadowOf(second).getNextStartedActivityForResult().intent;
		// The "Opp" extra makes the inventory list return a vehicle to the opportunity editor.
		assertTrue(pick.getBooleanExtra("Opp", false));
		InvListView inventory = Robolectric.buildActivity(InvListView.class, pick).setup().get();
		waitFor(() -> rows(inventory) > 0);
		row(inventory.getListView(), position(inventory.getListView(), "2010, Ford, F-150, Truck")).findViewById(R.id.tableRow).performClick();
		// The inventory finishes with result code 1 rather than RESULT_OK, and the same code is
		// handed back to the editor.
		assertEquals(1, shadowOf(inventory).getResultCode());
		shadowOf(second).receiveResult(pick, 1, null);
		// On that result the editor restarts itself with the picked vehicle in its intent.
		OppEditView third = openEditor(shadowOf(second).getNextStartedActivity());
		assertEquals("F-150", ((EditText) third.findViewById(R.id.model_edit)).getText().toString());
		saved(third);
		saved = stored(o);
		// The name becomes the picked vehicle's year, make and model, and its stock number is
		// stored as well.
		assertEquals("2010 Ford F-150", saved.fields.get("name").value);
		assertEquals("STK1002", saved.fields.get("stock_c").value);
	}

	@Test
	public void notesAreAddedEditedAndDescriptionSavedFromDialog() throws Exception {
		liveUser();
		Opportunity o = opp("Notes Opp", contact("Nora"));
		OppDetailView host = openDetail(o, 2);
		String id = saveNote(menuForResult(host, R.id.new_note), "Wants a red one");
		Note note = new Note(app);
		note.retrieve(id);
		deleteAfter(note);
		// The note is linked to the opportunity through parent_id.
		assertEquals(o.fields.get("id").value, note.fields.get("parent_id").value);
		assertEquals("Wants a red one", note.fields.get("description").value);

		host = openDetail(o, 2);
		host.getTabHost().setCurrentTab(1);
		ListView history = (ListView) host.getLocalActivityManager().getActivity("history").findViewById(R.id.historyListTable);
		row(history, position(history, "Subject: Wants a red one")).findViewById(R.id.tableRow).performClick();
		// Editing from the history tab returns the same id, so the existing note is updated rather
		// than a new one added.
		assertEquals(id, saveNote(shadowOf(app).getNextStartedActivity(), "Wants a blue one"));
		note.retrieve(id);
		assertEquals("Wants a blue one", note.fields.get("description").value);

		host.getTabHost().setCurrentTab(0);
		Activity details = host.getLocalActivityManager().getActivity("details");
		// The note dialog on the details tab writes into the opportunity's own description field,
		// not into a Note record.
		writeNote(details.findViewById(R.id.opp_note), "Trade-in appraisal on Friday");
		assertEquals("Trade-in appraisal on Friday", text(details, R.id.opp_note));
		assertEquals("Trade-in appraisal on Friday", stored(o).fields.get("description").value);
	}

	@Test
	public void photoIsPickedUploadedServedAndShownFullScreen() throws Exception {
		liveUser();
		String contactId = contact("Paula");
		OppDetailView host = openDetail(opp("Photo Opp", contactId), 2);
		// The image view becomes visible only after the detail screen has finished loading.
		waitFor(() -> host.findViewById(R.id.opp_img).getVisibility() == View.VISIBLE);
		host.findViewById(R.id.opp_img).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		assertNotNull(options.findViewById(R.id.open_camera));
		options.findViewById(R.id.open_gallery).performClick();
		Intent gallery = shadowOf((Activity) host).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());

		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Registering the stream means that reading the picked URI yields the blue PNG from
		// picture().
		shadowOf(app.getContentResolver()).registerInputStream(picked, picture());
		shadowOf((Activity) host).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		waitFor(() -> "Upload Status".equals(alertTitle()));
		assertEquals("Image saved to cache and upload to the server was successfull.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Contact back = new Contact(app);
		back.retrieve(contactId);
		// After the upload, the contact's photo path field is its id followed by "_photo".
		assertEquals(contactId + "_photo", back.fields.get("s_dl_photo_path_c").value);
		File cached = new File(Environment.getExternalStorageDirectory(), "AlraLor/Opportunity/" + contactId + "_face.jpg");
		// The image address is derived from CrmServer.URL by replacing /soap.php with the contact
		// photo path, and the served bytes must equal the cached file.
		byte[] served = get(CrmServer.URL.replace("/soap.php", "/custom/modules/Contacts/images/custphoto/" + contactId + "_face.jpg"));
		assertArrayEquals(Files.readAllBytes(cached.toPath()), served);
		// the stand-in received the picked picture: blue (JPEG keeps it within a step)
		assertEquals(Color.BLUE & 0xf0f0f0, ImageIO.read(new ByteArrayInputStream(served)).getRGB(240, 250) & 0xf0f0f0);

		// Deleting the cache and reopening the detail screen makes it fetch the image again, which
		// recreates the file.
		cached.delete();
		OppDetailView fresh = openDetail(stored(OppDetailView.opp), 2);
		waitFor(() -> fresh.findViewById(R.id.opp_img).getVisibility() == View.VISIBLE);
		assertNotNull(OppDetailView.opp.primaryImg);
		assertTrue(cached.exists());
		fresh.findViewById(R.id.opp_img).performClick();
		Intent full = shadowOf((Activity) fresh).getNextStartedActivity();
		ViewGroup root = (ViewGroup) Robolectric.buildActivity(OppFullLiscenseImage.class, full).setup().get().findViewById(R.id.rootView);
		// The full-screen view puts the zoomable image as the last child of its root.
		assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof ZoomableImageView);
	}

	@Test
	public void emailMergesTemplateOrSendsPlainMail() throws Exception {
		liveUser();
		OppDetailView host = openDetail(stored(Opportunity.class, "seed-opp-john"), 4);
		host.findViewById(R.id.opp_email_id).performClick();
		EmailTemplatesListActivity templates = Robolectric.buildActivity(EmailTemplatesListActivity.class,
				shadowOf((Activity) host).getNextStartedActivity()).setup().get();
		ListView list = (ListView) templates.findViewById(R.id.email_list);
		waitFor(() -> list.getAdapter() != null);
		// Row 0, "No Templates", sends a plain mail without a template.
		assertEquals("No Templates", text(row(list, 0), R.id.name));

		row(list, position(list, "Internet lead follow-up")).findViewById(R.id.tableRow).performClick();
		// The send intent is wrapped in a chooser, and the mail itself is its EXTRA_INTENT.
		Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/html", mail.getType());
		assertArrayEquals(new String[] { "john.smith@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("John Smith - 2012 Honda Accord", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.startsWith("Dear John,\n\nThank you for your interest in the John Smith - 2012 Honda Accord."));
		// The footer's request id is the opportunity id followed by "-site".
		assertTrue(body, body.contains("(Request Id : seed-opp-john-site"));

		row(list, 0).findViewById(R.id.tableRow).performClick();
		mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", mail.getType());
		// A plain mail's body is four newlines followed by the signature.
		assertEquals("\n\n\n\nSent from my Android", mail.getStringExtra(Intent.EXTRA_TEXT));

		UserPreferences.url = CrmServer.URL.replace(".com/", ".net/"); // a server outside .com: the footer names the site
		row(list, position(list, "Internet lead follow-up")).findViewById(R.id.tableRow).performClick();
		mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The footer carries the same request id when the server address is not under .com.
		assertTrue(body, body.contains("(Request Id : seed-opp-john-site"));
	}

	@Test
	public void formsOpenGeneratedPdf() throws Exception {
		liveUser();
		OppDetailView host = openDetail(stored(Opportunity.class, "seed-opp-john"), 4);
		FormsListActivity forms = start(FormsListActivity.class, menuForResult(host, R.id.forms));
		ListView packets = (ListView) forms.findViewById(R.id.doc_packets_list);
		ListView formList = (ListView) forms.findViewById(R.id.forms_list);
		waitFor(() -> formList.getAdapter() != null);
		assertTrue(position(packets, "Delivery Packet") >= 0);

		row(formList, position(formList, "Buyer's Order")).findViewById(R.id.tableRow).performClick();
		Intent view = started(Intent.ACTION_VIEW);
		assertEquals("application/pdf", view.getType());
		File pdf = new File(view.getData().getPath());
		// The generated PDF is written to AlraLor/tmp on external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "AlraLor/tmp").getPath(), pdf.getParent());
		// ISO-8859-1 maps each byte to one character, so the header check works on a binary file.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF-1.4"));
	}

	@Test
	public void missingFormContactOrNetworkIsExplained() throws Exception {
		liveUser();
		// The form is saved so that it gets listed, then marked deleted after the list is shown,
		// so the click finds no file.
		CfmForms gone = new CfmForms(app);
		gone.updateFieldValue("document_name", "Withdrawn Form");
		gone.save(false);
		deleteAfter(gone);
		OppDetailView.opp = stored(Opportunity.class, "seed-opp-john");
		FormsListActivity forms = Robolectric.buildActivity(FormsListActivity.class).setup().get();
		ListView formList = (ListView) forms.findViewById(R.id.forms_list);
		waitFor(() -> formList.getAdapter() != null);
		View row = row(formList, position(formList, "Withdrawn Form"));
		gone.updateFieldValue("deleted", "1");
		gone.save(false);
		row.findViewById(R.id.tableRow).performClick();
		waitFor(() -> "File Not Found".equals(alertTitle()));

		// An opportunity without a contact has nowhere to keep a photo, hence "No Contact Found".
		OppDetailView host = openDetail(opp("No Contact Opp", ""), 2);
		waitFor(() -> host.findViewById(R.id.opp_img).getVisibility() == View.VISIBLE);
		host.findViewById(R.id.opp_img).performClick();
		assertEquals("No Contact Found", alertTitle());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.findViewById(R.id.opp_email_id).performClick();
		// Without a network the e-mail tap starts nothing and shows an alert instead.
		assertNull(shadowOf((Activity) host).getNextStartedActivity());
		assertEquals("No internet connection found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void offlineListSearchesAndDetailReadsLinkTables() throws Exception {
		// offlineUser makes the screens read the local database, including its link tables for the
		// co-buyer and history tabs.
		offlineUser();
		OppListView list = listed(OppListView.class);
		searched(list, "John Smith");
		assertEquals("John Smith - 2012 Honda Accord", title(list, 0));
		row(list.getListView(), 0).findViewById(R.id.tableRow).performClick();
		Intent detail = shadowOf(list).getNextStartedActivityForResult().intent;
		OppDetailView host = tabs(OppDetailView.class, detail, 4);
		host.getTabHost().setCurrentTab(1);
		assertEquals("Jane Smith", text(host.getLocalActivityManager().getActivity("co_buyer"), R.id.opp_co_buyer_name));
		host.getTabHost().setCurrentTab(3);
		ListView history = (ListView) host.getLocalActivityManager().getActivity("history").findViewById(R.id.historyListTable);
		assertTrue(position(history, "Subject: Prefers evening calls") >= 0);
	}

	// ---- helpers ----

	/** lindaOpp given to Admin, with this contact (none for "") and a 2012 Honda Accord, saved. */
	private Opportunity opp(String name, String contactId) throws Exception {
		Opportunity o = deleteAfter(lindaOpp(name));
		o.updateFieldValue("contact_id4_c", contactId);
		o.updateFieldValue("yearmanufactured_c", "2012");
		o.updateFieldValue("make_c", "Honda");
		o.updateFieldValue("model_c", "Accord");
		o.updateFieldValue("assigned_user_id", "1");
		// After the save the record is read back, so the returned copy holds what the server
		// stored.
		o.save(false);
		return stored(o);
	}

	/** A contact of the opportunities made here; returns its id. */
	private String contact(String first) throws Exception {
		Contact c = new Contact(app);
		c.updateFieldValue("first_name", first);
		c.updateFieldValue("last_name", "Test");
		c.save(false);
		deleteAfter(c);
		// The id is filled in by save.
		return c.fields.get("id").value;
	}

	/** Opens the detail screen as the list does (the record in OppDetailView.opp) and waits for its tabs. */
	private OppDetailView openDetail(Opportunity o, int tabs) throws Exception {
		OppDetailView.opp = o;
		// The detail screen reads its record from the static field, so the intent only needs to
		// name the class.
		return tabs(OppDetailView.class, clearTop(OppDetailView.class), tabs);
	}

	/** Opens the edit screen (for OppDetailView.opp) and waits for its user and campaign lists. */
	private OppEditView openEditor(Intent intent) throws Exception {
		OppEditView editor = start(OppEditView.class, intent);
		// Both spinners load in the background; setting a selection before their adapters exist
		// would fail.
		waitFor(() -> ((Spinner) editor.findViewById(R.id.assigned_edit_spinner)).getAdapter() != null
				&& ((Spinner) editor.findViewById(R.id.campaign_edit_spinner)).getAdapter() != null);
		return editor;
	}

	/** Types the text in the note screen started with this intent and saves; returns the note's id. */
	private String saveNote(Intent intent, String text) throws Exception {
		NoteEditView editor = start(NoteEditView.class, intent);
		((EditText) editor.findViewById(R.id.note_text)).setText(text);
		saved(editor);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The id is read from the editor's static note once the save is done.
		return NoteEditView.note.fields.get("id").value;
	}

	private static String title(OppListView list, int position) {
		return text(row(list.getListView(), position), R.id.title_text);
	}

	/** Position of the first row showing this text in any of its text views, -1 if none. */
	private static int position(ListView lv, String text) {
		// Each row is inflated and searched with shows(), which requires an exact match.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (shows(row(lv, i), text))
				return i;
		return -1;
	}

	private static int position(Spinner spinner, String label) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if (label.equals(String.valueOf(spinner.getAdapter().getItem(i))))
				return i;
		throw new AssertionError(label);
	}

	private static boolean shows(View v, String text) {
		// Searches the view tree depth-first, comparing each TextView's full text.
		if (v instanceof TextView)
			return text.equals(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** The next activity started (from a worker thread too) with this action, skipping others. */
	private Intent started(String action) throws Exception {
		// A one-element array holds the result, because the lambda can only capture effectively
		// final locals.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// Drains the recorded starts up to the first one with this action; the intents skipped
			// on the way are consumed and lost.
			for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null;)
				if (action.equals(i.getAction()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** A small picture as a gallery would hand it over. */
	private static InputStream picture() {
		// A 40 by 30 bitmap filled with blue and compressed as PNG at full quality.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static byte[] get(String url) throws Exception {
		// A plain GET that reads the whole body.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void noteDialogSaveThatFailsKeepsTheOldNoteAndSaysSo() throws Exception {
		liveUser();
		OppDetailView host = openDetail(opp("Unsaved Note Opp", ""), 2);
		Activity details = host.getLocalActivityManager().getActivity("details");
		String before = text(details, R.id.opp_note);
		// The dialog save is attempted while CrmServer cannot be reached, so the note field keeps
		// its earlier text.
		Screens.unreachable(() -> writeNote(details.findViewById(R.id.opp_note), "Never reached the server"));
		assertEquals(before, text(details, R.id.opp_note));
		assertEquals("Unable to Save.", alertTitle());
	}

	@Test
	public void coBuyerFlaggedDoNotCallSaysSo() throws Exception {
		liveUser();
		CoBuyer jane = stored(CoBuyer.class, "seed-cobuyer-jane");
		jane.updateFieldValue("do_not_call", "1");
		jane.save(false);
		// The seed co-buyer is changed in place, so the finally block restores "0" for the tests
		// that follow.
		try {
			OppDetailView host = openDetail(stored(Opportunity.class, "seed-opp-john"), 4);
			host.getTabHost().setCurrentTab(1);
			assertEquals("Yes", text(host.getLocalActivityManager().getActivity("co_buyer"), R.id.opp_co_buyer_do_not_call_text));
		} finally {
			jane.updateFieldValue("do_not_call", "0");
			jane.save(false);
		}
	}

	@Test
	public void cancelledWizardAfterASearchKeepsTheMatch() throws Exception {
		liveUser();
		OppListView list = listed(OppListView.class);
		row(list.getListView(), rows(list) - 1).findViewById(R.id.tableRow).performClick();
		// Screens.next fetches the detail intent that was started, and a cancelled result is
		// handed back to the list.
		shadowOf(list).receiveResult(Screens.next(list, OppDetailView.class), Activity.RESULT_CANCELED, null);
		// searched returns the adapter, so getCount is the number of matches.
		assertEquals(1, searched(list, "Mary Jones").getCount());
		Intent add = menuForResult(list, R.id.add);
		OppWizStep1 wizard = start(OppWizStep1.class, add);
		wizard.onBackPressed(); // Back on the wizard's first screen leaves it
		// The wizard's own result code is handed back, and the list still shows only the one
		// match.
		shadowOf(list).receiveResult(add, shadowOf(wizard).getResultCode(), null);
		assertEquals(1, rows(list));
	}

	@Test
	public void missingOpportunityShowsTheErrorWithoutTheLoadingSpinner() throws Exception {
		// With no record in the static field, the detail screen must show its error and take down
		// the loading spinner.
		OppDetailView.opp = null;
		start(OppDetailView.class, clearTop(OppDetailView.class));
		assertEquals("Unable to Find record.", alertMessage());
		assertFalse(spinnerShown());
	}
}
