/*
 * Robolectric tests of the three-step new-opportunity wizard: step 1 finds or enters a contact by
 * phone, step 2 picks a vehicle from inventory, and step 3 saves both. The steps share their state
 * through static fields of OppWizHelper (contact, contactType, inventory, undefined) and not
 * through intent extras, so some tests fill those fields directly and open a later step on its
 * own. On a save, step 3 finishes with RESULT_OK, and each earlier step that receives it finishes
 * in turn, so Dashboard only shows its message once the whole chain is handed back.
 */
package alraLor.activities;

import static alraLor.activities.Screens.opened;
import static alraLor.activities.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import alraLor.AppTestCase;
import alraLor.bean.Contact;
import alraLor.bean.Opportunity;
import alraLor.bean.SugarBean;
import alraLor.helper.OppWizHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The new-opportunity wizard: step 1 contact search and White Pages, step 2 vehicle, step 3 save. */
public class WizardTest extends AppTestCase {

	/**
	 * Runs before each test, so that a contact or vehicle picked in one test never reaches the
	 * next through the static fields.
	 */
	@Before
	public void freshWizard() {
		OppWizHelper.reset(); // the wizard's static state as a fresh process has it
	}

	@Test
	public void step1PhoneSearchListsContactsAndRowFillsTheForm() throws Exception {
		liveUser();
		OppWizStep1 s1 = opened(OppWizStep1.class);
		EditText phone = (EditText) s1.findViewById(R.id.phone);
		// The phone field formats input while it is typed: "555765" is shown as "(555) 765-".
		phone.setText("555765");
		assertEquals("(555) 765-", phone.getText().toString());
		View row = search(s1);
		assertEquals("Susan Clark", text(row, R.id.title_text));
		row.performClick();
		assertEquals(View.VISIBLE, s1.findViewById(R.id.edit_layout).getVisibility());
		assertEquals("Susan", text(s1, R.id.first_name));
		assertEquals("(555) 765-4401", text(s1, R.id.mobile));
		((Spinner) s1.findViewById(R.id.contact_type_btn)).setSelection(1);
		waitFor(() -> "Phone Up".equals(OppWizHelper.contactType));
		((EditText) s1.findViewById(R.id.email)).setText("susan@example.org");
		// Next copies the form, including the typed email, into OppWizHelper.contact and keeps the
		// id of the record that was found.
		s1.findViewById(R.id.next).performClick();
		assertEquals(OppWizStep2.class.getName(), shadowOf(s1).getNextStartedActivity().getComponent().getClassName());
		assertEquals("seed-contact-susan", OppWizHelper.contact.fields.get("id").value);
		assertEquals("susan@example.org", OppWizHelper.contact.fields.get("email1").value);
	}

	@Test
	public void step1NumberFoundNowhereThenFoundInWhitePages() throws Exception {
		liveUser();
		OppWizStep1 s1 = opened(OppWizStep1.class);
		EditText phone = (EditText) s1.findViewById(R.id.phone);
		phone.setText("5550000000");
		s1.findViewById(R.id.search).performClick();
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		// A number found neither in the CRM nor in White Pages ends in this message instead of a
		// list.
		assertEquals("No record found with given phone number.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		phone.setText("5553217788");
		View row = search(s1);
		assertEquals("Linda Parker", text(row, R.id.title_text));
		assertTrue(text(row, R.id.detail_text).startsWith("12 Elm Street\nSpringfield IL 62701"));
		row.performClick();
		assertEquals("(555) 321-7788", text(s1, R.id.home_phone));
		// A White Pages match fills the form but is not a stored record yet, so its id stays
		// empty.
		assertEquals("", OppWizHelper.contact.fields.get("id").value);
	}

	@Test
	public void step2FindsAVehicleByPartOfItsNameWithThumbnailAndPicksIt() throws Exception {
		liveUser();
		OppWizStep2 s2 = opened(OppWizStep2.class);
		((EditText) s2.findViewById(R.id.search_text)).setText("Honda Accord");
		s2.findViewById(R.id.search).performClick();
		ListView list = (ListView) s2.findViewById(R.id.listTable);
		waitFor(() -> s2.findViewById(R.id.list_layout).getVisibility() == View.VISIBLE);
		assertEquals(1 + 1, list.getAdapter().getCount()); // one vehicle and the "load more" footer
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("STK1001, Silver, Black, EX, 12", text(row, R.id.title_text));
		ImageView icon = (ImageView) row.findViewById(R.id.inv_icon_image);
		waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 160); // the picture, not no_car_image
		// The downloaded thumbnail is cached on external storage under the inventory record's id.
		assertTrue(new File(sdcard(), "AlraLor/LazyList/seed-inv-1001").isFile());
		row.performClick();
		assertEquals(OppWizStep3.class.getName(), shadowOf(s2).getNextStartedActivity().getComponent().getClassName());
		// Picking a vehicle clears the flag that would save the opportunity as undefined.
		assertFalse(OppWizHelper.undefined);
		assertEquals("seed-inv-1001", OppWizHelper.inventory.fields.get("id").value);
	}

	@Test
	public void step3SavesContactAndOpportunityAndTheDashboardSaysSo() throws Exception {
		liveUser();
		Dashboard dash = Robolectric.buildActivity(Dashboard.class).setup().get();
		dash.findViewById(R.id.add_button).performClick();
		Intent toStep1 = shadowOf(dash).getNextStartedActivity();
		OppWizStep1 s1 = Robolectric.buildActivity(OppWizStep1.class, toStep1).setup().get();
		// New Contact opens the empty form instead of searching.
		s1.findViewById(R.id.new_contact).performClick();
		((EditText) s1.findViewById(R.id.first_name)).setText("Nora");
		((EditText) s1.findViewById(R.id.last_name)).setText("Quinn");
		((EditText) s1.findViewById(R.id.home_phone)).setText("5551230000");
		s1.findViewById(R.id.next).performClick();
		Intent toStep2 = shadowOf(s1).getNextStartedActivity();
		OppWizStep2 s2 = Robolectric.buildActivity(OppWizStep2.class, toStep2).setup().get();
		((EditText) s2.findViewById(R.id.search_text)).setText("Camry");
		s2.findViewById(R.id.search).performClick();
		ListView list = (ListView) s2.findViewById(R.id.listTable);
		waitFor(() -> s2.findViewById(R.id.list_layout).getVisibility() == View.VISIBLE);
		// The first row is the Camry from the search; clicking it moves straight on to step 3.
		list.getAdapter().getView(0, null, list).performClick();
		Intent toStep3 = shadowOf(s2).getNextStartedActivity();
		OppWizStep3 s3 = Robolectric.buildActivity(OppWizStep3.class, toStep3).setup().get();
		assertEquals("You are about to save a new Opportunity for Nora Quinn regarding 2011 Toyota Camry",
				text(s3, R.id.new_opp_final_info));

		s3.findViewById(R.id.save).performClick();
		waitFor(s3::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(s3).getResultCode());
		// Each step finishes with RESULT_OK once it receives the step after it, which passes the
		// save back to Dashboard.
		shadowOf(s2).receiveResult(toStep3, Activity.RESULT_OK, new Intent());
		assertEquals(Activity.RESULT_OK, shadowOf(s2).getResultCode());
		shadowOf(s1).receiveResult(toStep2, Activity.RESULT_OK, new Intent());
		assertEquals(Activity.RESULT_OK, shadowOf(s1).getResultCode());
		shadowOf(dash).receiveResult(toStep1, Activity.RESULT_OK, new Intent());
		assertEquals("Opportunity Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		SugarBean[] contacts = new Contact(app).retrieveAll("contacts.first_name = 'Nora' AND contacts.last_name = 'Quinn'", "", 0, 10);
		assertEquals(1, contacts.length);
		// The stored home phone keeps the formatted form: "5551230000" becomes "(555) 123-0000".
		assertEquals("(555) 123-0000", contacts[0].fields.get("phone_home").value);
		OppListView opps = Robolectric.buildActivity(OppListView.class).setup().get();
		waitFor(() -> opps.getListAdapter() != null && opps.getListAdapter().getCount() > 0);
		// The new opportunity is the first row, and it links the contact's id, the vehicle's id
		// and its stock number, with Walk-In as the contact type since none was chosen.
		Opportunity first = (Opportunity) opps.getListAdapter().getItem(0);
		assertEquals("2011 Toyota Camry", first.fields.get("name").value);
		assertEquals(contacts[0].fields.get("id").value, first.fields.get("contact_id4_c").value);
		assertEquals("seed-inv-1003", first.fields.get("inv_inventory_id_c").value);
		assertEquals("STK1003", first.fields.get("stock_c").value);
		assertEquals("Prospecting", first.fields.get("sales_stage").value);
		assertEquals("Walk-In", first.fields.get("contacttype_c").value);
	}

	@Test
	public void step3RefusesAContactWithoutName() throws Exception {
		liveUser();
		// A contact with no fields and no vehicle, so step 3 shows placeholders for both.
		OppWizHelper.contact = new Contact(app);
		OppWizStep3 s3 = opened(OppWizStep3.class);
		assertEquals("You are about to save a new Opportunity for (un-named) regarding Undefined Opportunity",
				text(s3, R.id.new_opp_final_info));
		s3.findViewById(R.id.save).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals("Contact details missing...", shadowOf(alert).getTitle().toString());
		// The save is refused with an alert and the screen stays open.
		assertFalse(s3.isFinishing());
	}

	@Test
	public void step3OfflineSavesLocally() throws Exception {
		offlineUser();
		Dashboard dash = Robolectric.buildActivity(Dashboard.class).setup().get();
		dash.findViewById(R.id.add_button).performClick();
		Intent toStep1 = shadowOf(dash).getNextStartedActivity();
		// Sets the contact directly, skipping steps 1 and 2. The intent from Dashboard is kept
		// only so that Dashboard can receive a result for the request it started.
		OppWizHelper.contact = new Contact(app);
		OppWizHelper.contact.updateFieldValue("first_name", "Olga");
		OppWizHelper.contact.updateFieldValue("last_name", "Offline");
		OppWizStep3 s3 = opened(OppWizStep3.class);
		s3.findViewById(R.id.save).performClick();
		waitFor(s3::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(s3).getResultCode());
		shadowOf(dash).receiveResult(toStep1, Activity.RESULT_OK, new Intent());
		assertEquals("Saved Locally", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		SugarBean[] saved = new Opportunity(app).retrieveAll("opportunities.firstname_c = 'Olga'", "", 0, 10);
		assertEquals(1, saved.length);
		// With no vehicle, the stored name is the hyphenated placeholder, which differs from the
		// text step 3 shows.
		assertEquals("Undefined-Opportunity", saved[0].fields.get("name").value);
	}

	/** Presses Search and returns the first row of the list it shows. */
	private static View search(OppWizStep1 s1) throws Exception {
		s1.findViewById(R.id.search).performClick();
		waitFor(() -> s1.findViewById(R.id.list_layout).getVisibility() == View.VISIBLE);
		ListView list = (ListView) s1.findViewById(R.id.listTable);
		// Asks the adapter to build row 0 directly, rather than waiting for the ListView to lay it
		// out.
		return list.getAdapter().getView(0, null, list);
	}

	private static File sdcard() {
		return android.os.Environment.getExternalStorageDirectory();
	}

	@Test
	public void step1MoreResultsThatFailKeepTheContactsFound() throws Exception {
		liveUser();
		OppWizStep1 s1 = opened(OppWizStep1.class);
		((EditText) s1.findViewById(R.id.phone)).setText("555765");
		search(s1);
		ListView list = (ListView) s1.findViewById(R.id.listTable);
		// The last adapter item is the footer that asks for more results.
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list); // the footer
		// Presses the footer with the server unreachable and waits for the searching dialog to
		// close.
		Screens.unreachable(() -> {
			more.performClick();
			android.app.Dialog searching = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			waitFor(() -> !searching.isShowing());
		});
		// The failed request must leave the rows already found in place, so the first one still
		// fills the form.
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals("Susan", text(s1, R.id.first_name));
	}
}
