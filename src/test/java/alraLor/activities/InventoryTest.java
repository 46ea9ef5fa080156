/*
 * Covers the inventory screens: the vehicle list and its pick mode, the tabbed vehicle detail, the
 * image gallery, the related-opportunity list and the full-size zoomable picture. Screens take
 * their records from statics (InvDetailView.inv, OppDetailView.opp). Tests either set these first,
 * using vehicle to load a seeded Inventory by id, or check them after a tap. Pictures load in the
 * background, so tests wait for a cache file through cached, or for a bitmap 160 pixels wide,
 * before using them. The zoom test reads ZoomableImageView's private bitmap and matrix by
 * reflection and builds multi-touch events with touch.
 */
package alraLor.activities;

import static alraLor.activities.Screens.opened;
import static alraLor.activities.Screens.pulled;
import static alraLor.activities.Screens.row;
import static alraLor.activities.Screens.searched;
import static alraLor.activities.Screens.start;
import static alraLor.activities.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import alraLor.AppTestCase;
import alraLor.bean.Inventory;
import alraLor.bean.Opportunity;
import alraLor.bean.SugarBean;
import alraLor.helper.DateHelper;
import alraLor.layouts.ZoomableImageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** Inventory: the list, a vehicle's detail with its pictures and opportunities, the full picture. */
public class InventoryTest extends AppTestCase {

	@Test
	public void listPagesSearchesClearsBackToTheFirstRowAndOpensTheDetail() throws Exception {
		liveUser();
		InvListView list = opened(InvListView.class);
		waitFor(() -> list.getListAdapter() != null);
		// The list shows all four seeded vehicles.
		assertEquals(4, list.getListAdapter().getCount());
		View first = row(list, 0);
		assertEquals("STK1003, White, Beige, LE, 38000", text(first, R.id.title_text));
		assertEquals("2011, Toyota, Camry, Sedan", text(first, R.id.detail_text));
		// The first row's picture must be in the cache before the icons are checked.
		waitFor(() -> cached("seed-inv-1003"));
		ImageView noPicture = (ImageView) row(list, 3).findViewById(R.id.icon_image); // STK1004 has no pictures
		assertEquals(R.drawable.no_car_image, shadowOf(noPicture.getDrawable()).getCreatedFromResId());

		// Searching "Ford" leaves one vehicle.
		assertEquals(1, searched(list, "Ford").getCount());
		ListAdapter pulled = pulled(list, R.id.inv_list_view); // a pull past the last match finds no more
		assertEquals(1, pulled.getCount());
		// Clearing the search loads a new adapter with all four rows again.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.clear_search));
		waitFor(() -> list.getListAdapter() != pulled);
		assertEquals(4, list.getListAdapter().getCount());

		row(list, 0).performClick();
		assertEquals(InvDetailView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// The row click stored that vehicle in InvDetailView.inv.
		assertEquals("seed-inv-1003", InvDetailView.inv.fields.get("id").value);
	}

	@Test
	public void pickModeCopiesTheTappedVehicleIntoTheOpportunity() throws Exception {
		liveUser();
		// Pick mode writes the chosen vehicle into OppDetailView.opp, so an opportunity must be in
		// place first.
		OppDetailView.opp = new Opportunity(app);
		OppDetailView.opp.updateFieldValue("name", "Undefined-Opportunity");
		// The "Opp" extra set to true puts the list in pick mode.
		Intent pick = new Intent(app, InvListView.class).putExtra("Opp", true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		InvListView list = Robolectric.buildActivity(InvListView.class, pick).setup().get();
		waitFor(() -> list.getListAdapter() != null);
		row(list, 1).performClick(); // STK1002
		// In pick mode a tap finishes the list with result code 1 instead of opening the detail.
		assertTrue(list.isFinishing());
		assertEquals(1, shadowOf(list).getResultCode());
		// The opportunity's name becomes the vehicle's year, make and model; its stock number and
		// id are copied too.
		assertEquals("2010 Ford F-150", OppDetailView.opp.fields.get("name").value);
		assertEquals("STK1002", OppDetailView.opp.fields.get("stock_c").value);
		assertEquals("seed-inv-1002", OppDetailView.opp.fields.get("inv_inventory_id_c").value);
	}

	@Test
	public void detailShowsTheVehicleItsGalleryAndTheViewMoreTab() throws Exception {
		liveUser();
		InvListView list = opened(InvListView.class);
		waitFor(() -> list.getListAdapter() != null);
		View accord = row(list, 2);
		// The picture is cached before the tap, so the detail's thumbnail can be drawn.
		waitFor(() -> cached("seed-inv-1001"));
		accord.performClick();
		InvDetailView detail = start(InvDetailView.class, shadowOf(list).getNextStartedActivity());
		assertEquals("STK1001", text(detail, R.id.stock_number));
		assertEquals("Honda  ", text(detail, R.id.inv_name));
		// The date is shown in display form followed by two spaces.
		assertEquals(DateHelper.toDisplay("2024-01-05 10:00:00") + "  ", text(detail, R.id.inv_date));

		Activity details = detail.getLocalActivityManager().getActivity("details");
		assertEquals("2012 Honda Accord", text(details, R.id.inv_year_make_model));
		assertEquals("Sedan\n1HGCP2F83CA000001\nSilver\nBlack", text(details, R.id.inv_details));
		ImageView thumb = (ImageView) details.findViewById(R.id.inv_img);
		// The thumbnail is scaled to a width of 160.
		assertEquals(160, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		thumb.performClick();
		// The gallery is started only after the tap's background work, so the test waits for the
		// intent.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent toGallery = shadowOf(app).getNextStartedActivity();
		assertEquals(InvImageGallery.class.getName(), toGallery.getComponent().getClassName());
		InvImageGallery gallery = Robolectric.buildActivity(InvImageGallery.class, toGallery).setup().get();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		waitFor(() -> pager.getAdapter() != null);
		// The pager holds the vehicle's three pictures.
		assertEquals(3, pager.getAdapter().getCount());

		Activity more = viewMore(detail);
		assertEquals("12", text(more, R.id.inv_mileage));
		assertEquals("EX", text(more, R.id.inv_trim));
		assertEquals("$ 26,500.00", text(more, R.id.inv_msrp));
		assertEquals("$ 25,900.00", text(more, R.id.inv_int_price));
		assertEquals(3 + 3, ((GridView) more.findViewById(R.id.images_grid_view)).getAdapter().getCount());
		// The related-opportunities row opens the list of that vehicle's opportunities.
		more.findViewById(R.id.related_opp_layout).performClick();
		assertEquals(InvDetailViewRelatedOpp.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void relatedOpportunitiesSearchAndClearAfterAPullAndOpenOne() throws Exception {
		liveUser();
		InvDetailView.inv = vehicle("seed-inv-1001");
		InvDetailViewRelatedOpp related = Robolectric.buildActivity(InvDetailViewRelatedOpp.class).setup().get();
		waitFor(() -> related.getListAdapter() != null);
		assertEquals(1, related.getListAdapter().getCount()); // the seed links John's opportunity only
		// A pull past the single row leaves the search below working on the same list.
		pulled(related, R.id.opp_lists_view);
		assertEquals(1, searched(related, "John Smith").getCount());
		View john = row(related, 0);
		assertEquals("John Smith - 2012 Honda Accord", text(john, R.id.title_text));
		ListAdapter searched = related.getListAdapter();
		related.onOptionsItemSelected(new RoboMenuItem(R.id.clear_search));
		// Clearing the search after a search loads a new adapter.
		waitFor(() -> related.getListAdapter() != searched);
		assertEquals(1, related.getListAdapter().getCount());

		john.performClick();
		// Tapping a row opens the opportunity's detail with that record in OppDetailView.opp.
		assertEquals(OppDetailView.class.getName(), shadowOf(related).getNextStartedActivity().getComponent().getClassName());
		assertEquals("seed-opp-john", OppDetailView.opp.fields.get("id").value);
	}

	@Test
	public void aLoadedPictureOpensFullSizeAndZoomsOnAPinch() throws Exception {
		liveUser();
		InvDetailView.inv = vehicle("seed-inv-1001");
		InvDetailView detail = Robolectric.buildActivity(InvDetailView.class).setup().get();
		Activity more = viewMore(detail);
		GridView grid = (GridView) more.findViewById(R.id.images_grid_view);
		// Builds the grid cell at position 3 straight from the adapter, then waits until its
		// picture has loaded at width 160.
		ImageView cell = (ImageView) grid.getAdapter().getView(3, null, grid);
		waitFor(() -> cell.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth() == 160);
		grid.performItemClick(cell, 3, 0);
		Intent toFull = shadowOf(app).getNextStartedActivity();
		assertEquals(InvFullImage.class.getName(), toFull.getComponent().getClassName());

		InvFullImage full = Robolectric.buildActivity(InvFullImage.class, toFull).setup().visible().get();
		ZoomableImageView zoom = (ZoomableImageView) full.findViewById(R.id.zoomableImage);
		// The full-size screen keeps the picture at its real width of 600.
		assertEquals(600, ((Bitmap) field(zoom, "bitmap")).getWidth());
		float fitted = scale(zoom);
		assertEquals(zoom.getWidth() / 600f, fitted, 0.0001f); // the view is narrower than 600 by 400
		// two fingers spread apart about the middle: the zoom follows their distance, 240 -> 300
		float mid = zoom.getWidth() / 2f;
		// Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP apply to the
		// second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(zoom, MotionEvent.ACTION_DOWN, mid - 100);
		// The fingers start 200 apart, then move to 240 and 300. The test expects the scale to
		// grow by 300 / 240 = 1.25, so the gap at the first move is the one it measures from.
		touch(zoom, MotionEvent.ACTION_POINTER_DOWN | second, mid - 100, mid + 100);
		touch(zoom, MotionEvent.ACTION_MOVE, mid - 120, mid + 120);
		touch(zoom, MotionEvent.ACTION_MOVE, mid - 150, mid + 150);
		touch(zoom, MotionEvent.ACTION_POINTER_UP | second, mid - 150, mid + 150);
		// Lifting both fingers must leave the zoom where the pinch left it.
		touch(zoom, MotionEvent.ACTION_UP, mid - 150);
		assertEquals(fitted * 300 / 240, scale(zoom), 0.001f);
	}

	/** Sends one touch event with a finger at each x, all at the view's middle height. */
	private static void touch(View view, int action, float... xs) {
		// Pointer ids are 0, 1, ... in the same order as xs, as multi-touch events require.
		int[] ids = new int[xs.length];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			ids[i] = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xs[i];
			at[i].y = view.getHeight() / 2f;
		}
		// The same uptime serves as down time and event time; touch handling here takes only
		// positions from the event.
		long t = SystemClock.uptimeMillis();
		// The remaining arguments are meta state 0, x and y precision 1, and device id, edge
		// flags, source and flags all 0.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs.length, ids, at, 0, 1, 1, 0, 0, 0, 0));
	}

	private Inventory vehicle(String id) throws Exception {
		// Looks the vehicle up with a where clause on its id and asks for at most one row,
		// starting at offset 0; the first result is cast to Inventory.
		SugarBean[] found = new Inventory(app).retrieveAll("inv_inventory.id = '" + id + "'", "", 0, 1);
		return (Inventory) found[0];
	}

	/** Opens the "view more" tab and returns its activity once its fragment is in place. */
	private static Activity viewMore(InvDetailView detail) throws Exception {
		// Switching to tab 1 creates the "view_more" activity; its grid appears only once the
		// fragment is attached, hence the wait.
		detail.getTabHost().setCurrentTab(1);
		Activity more = detail.getLocalActivityManager().getActivity("view_more");
		waitFor(() -> more.findViewById(R.id.images_grid_view) != null);
		return more;
	}

	private static boolean cached(String id) {
		// The image cache keeps one file per record id under external storage.
		return new File(android.os.Environment.getExternalStorageDirectory(), "AlraLor/LazyList/" + id).isFile();
	}

	private static float scale(ZoomableImageView zoom) throws Exception {
		float[] values = new float[9];
		((Matrix) field(zoom, "matrix")).getValues(values);
		// MSCALE_X is the horizontal scale in the 3×3 matrix values; the pinch zooms both axes
		// alike, so one value is enough.
		return values[Matrix.MSCALE_X];
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared on
		// ZoomableImageView itself.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A vehicle that cannot be found shows the error; Back then leaves the screen. */
	@Test
	public void missingVehicleShowsTheErrorAndBackLeaves() throws Exception {
		liveUser();
		// With no vehicle set, the detail screen has nothing to load and shows the error.
		InvDetailView.inv = null;
		InvDetailView detail = opened(InvDetailView.class);
		assertEquals("Unable to Find record.", alertMessage());
		// Back on the error leaves the screen.
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void relatedOpportunitiesClearAfterAPullWithAndWithoutASearch() throws Exception {
		liveUser();
		InvDetailView.inv = vehicle("seed-inv-1001");
		InvDetailViewRelatedOpp related = Robolectric.buildActivity(InvDetailViewRelatedOpp.class).setup().get();
		waitFor(() -> related.getListAdapter() != null);
		pulled(related, R.id.opp_lists_view);
		related.onOptionsItemSelected(new RoboMenuItem(R.id.clear_search)); // no search to clear: nothing is fetched
		// The latest dialog is not showing, which means no loading dialog was left open.
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

		assertEquals(1, searched(related, "John Smith").getCount());
		// After a search and a pull, clearing must load a new adapter with the full list.
		ListAdapter pulled = pulled(related, R.id.opp_lists_view);
		related.onOptionsItemSelected(new RoboMenuItem(R.id.clear_search));
		waitFor(() -> related.getListAdapter() != pulled);
		assertEquals(1, related.getListAdapter().getCount());
	}
}
