/*
 * Robolectric tests of the regions, hotels, terms, hotel detail and slide show screens, each
 * reached through Flow so that real background tasks fetch their data from the servers. Small
 * helpers read row backgrounds, colours and images, tap term rows and wait for their verify
 * message, and send raw touch events for swipes and double taps. Some tests build a screen or a
 * background task directly from a hand-written response or request, to check one rule in
 * isolation, such as a row with missing fields or a page that comes back empty.
 */
package sk.peltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.peltero.android.Flow.text;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.backgroundTasks.BackgroundTaskShowNextResorts;
import sk.peltero.android.backgroundTasks.BackgroundTaskVerifyTermin;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.ui.VerneViewFlipper;

/**
 * The result screens, each reached from the screen before it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

	/**
	 * Both row helpers wait until the table has rows and the screen's progress bar is hidden.
	 */
	static ViewGroup resortRows(VerneResorts resorts) {
		return Flow.rows(resorts, R.id.resorts_screen_resorts_table, R.id.resorts_screen_progress_bar);
	}

	static ViewGroup terminRows(VerneTermins termins) {
		return Flow.rows(termins, R.id.termins_screen_termins_table, R.id.termins_screen_progress_bar);
	}

	/**
	 * True when the ImageView has any drawable, that is, when a picture was set.
	 */
	static boolean hasImage(View parent, int id) {
		return ((ImageView) parent.findViewById(id)).getDrawable() != null;
	}

	/**
	 * Assumes the row background is a plain ColorDrawable; any other drawable throws
	 * ClassCastException.
	 */
	static int background(View row) {
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	static int color(int id) {
		return RuntimeEnvironment.getApplication().getResources().getColor(id);
	}

	@Test
	public void regionsListShowsRegionsAndLocalitiesWithFromPricesAndOpensTheirHotels() {
		Flow.search().findViewById(R.id.s2_b_search).performClick();
		VerneDestinations regions = Flow.next(VerneDestinations.class);
		ViewGroup rows = Flow.rows(regions, R.id.verne_destinations_body_table, R.id.destinations_screen_progress_bar);
		// Nine rows hold country headers and region rows together: row 0 is the country and row 1
		// a region.
		assertEquals(9, rows.getChildCount());
		assertEquals("Egypt", text(rows.getChildAt(0), R.id.vrs_row_name));
		assertEquals("Hurghada", text(rows.getChildAt(1), R.id.destinations_screen_region_name));
		// Prices keep their leading space as shown.
		assertEquals(" 329 €", text(rows.getChildAt(1), R.id.desctinations_screen_region_price));
		assertEquals(View.VISIBLE, regions.findViewById(R.id.verne_destinations_bottom_panel_arrow_down).getVisibility());

		rows.getChildAt(1).performClick();
		VerneResorts hurghada = Flow.next(VerneResorts.class);
		assertEquals("Egypt", text(hurghada, R.id.verne_titlebar_text));
		ViewGroup hotels = resortRows(hurghada);
		for (int i = 0; i < hotels.getChildCount(); i++) {
			// Every hotel of the region must have a description that starts with the region name
			// and a comma.
			assertEquals("Hurghada,", text(hotels.getChildAt(i), R.id.verne_resort_description).substring(0, 9));
		}
		// Tapping the country row lists all of its hotels, a full page of 15.
		rows.getChildAt(0).performClick();
		assertEquals(15, resortRows(Flow.next(VerneResorts.class)).getChildCount());
	}

	@Test
	public void regionsThatLeavingCutShortLoadOnReturn() {
		Flow.search().findViewById(R.id.s2_b_search).performClick();
		// The intent is taken by hand so the activity can be built after holdTasks; its tasks then
		// wait until resume and runHeld, as if leaving the screen had cut their loading short.
		Flow.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		List<Runnable> held = Flow.holdTasks();
		ActivityController<VerneDestinations> controller = Robolectric.buildActivity(VerneDestinations.class, intent).setup();
		// Pausing before any task has run mirrors leaving the screen while it loads.
		controller.pause();
		Flow.until(() -> true);
		controller.resume();
		// Running the held tasks after resume must still fill all nine rows.
		Flow.runHeld(held);
		assertEquals(9, Flow.rows(controller.get(), R.id.verne_destinations_body_table, R.id.destinations_screen_progress_bar).getChildCount());
	}

	@Test
	public void emptyRegionsAndHotelListsSayNothingWasFound() {
		// Destination 0 with a name no hotel has gives empty results on both screens.
		Flow.search(0, "Atlantis").findViewById(R.id.s2_b_search).performClick();
		VerneDestinations regions = Flow.next(VerneDestinations.class);
		Flow.until(() -> regions.findViewById(R.id.destinations_screen_alert_message).getVisibility() == View.VISIBLE);
		VerneResorts hotels = Flow.resorts(1, "Atlantis");
		Flow.until(() -> hotels.findViewById(R.id.resorts_screen_alert_message).getVisibility() == View.VISIBLE);
	}

	@Test
	public void hotelListShowsItsRowsPagesOnAndOpensTheTerms() {
		VerneResorts resorts = Flow.resorts(1, "");
		ViewGroup rows = resortRows(resorts);
		assertEquals(15, rows.getChildCount());
		View first = rows.getChildAt(0);
		TextView name = (TextView) first.findViewById(R.id.verne_resort_name);
		// Only the first 13 characters are compared, because the name is followed by an image
		// span, which is counted below.
		assertEquals("Golden Sands ", name.getText().toString().substring(0, 13));
		assertEquals(1, ((Spanned) name.getText()).getSpans(0, name.length(), ImageSpan.class).length);
		assertEquals("Hurghada", text(first, R.id.verne_resort_city_name));
		assertEquals("Hurghada,jednolôžková izba,bez stravy", text(first, R.id.verne_resort_description));
		assertEquals(" 329 €", text(first, R.id.verne_resort_price));
		assertTrue(hasImage(first, R.id.verne_resort_image));

		// the last row shows: the next page comes, then an empty one ends the paging
		for (int i = 0; i < 3; i++) {
			// Each round scrolls to the bottom and waits for loading. The 15 rows grow to 16 with
			// one more page, and then an empty page ends the paging.
			Flow.scrollDown(resorts, R.id.resorts_screen_scroll_view);
			resortRows(resorts);
		}
		assertEquals(16, rows.getChildCount());

		// The first row still opens the terms after paging.
		first.performClick();
		VerneTermins termins = Flow.next(VerneTermins.class);
		assertEquals("Golden Sands", text(termins, R.id.verne_termin_hotel_name));
	}

	@Test
	public void aHotelWithoutItsDescriptionLeavesTheRowsBeforeIt() {
		// The second hotel lacks sub, ztx and vtx, so only the first row is built from this
		// response.
		String response = "<tdresponse><search>"
				+ "<commonobject gid=\"1\" htn=\"Alpha\" hon=\"Hurghada\" stc=\"4\" sub=\"Hurghada\" ztx=\"izba\" vtx=\"bez stravy\" ppc=\"300\"/>"
				+ "<commonobject gid=\"2\" htn=\"Beta\" hon=\"Hurghada\" stc=\"3\" ppc=\"310\"/>"
				+ "</search></tdresponse>";
		// The response comes in as an intent extra, so no search is needed.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerneResorts.class).putExtra("response", response);
		ViewGroup rows = resortRows(Robolectric.buildActivity(VerneResorts.class, intent).setup().get());
		assertEquals(1, rows.getChildCount());
		assertEquals("Hurghada", text(rows.getChildAt(0), R.id.verne_resort_city_name));
	}

	@Test
	public void termsListShowsTheHotelAndItsTermsPageByPage() {
		VerneTermins termins = Flow.termins("Sunrise");
		ViewGroup rows = terminRows(termins);
		assertEquals("Sunrise Beach", text(termins, R.id.verne_termin_hotel_name));
		assertEquals("Hurghada, Hurghada, EG", text(termins, R.id.verne_termin_hotel_city));
		// Stars and the hotel photo are images, and are checked only for being set.
		assertTrue(hasImage(termins.getWindow().getDecorView(), R.id.verne_termin_hotel_stars));
		assertTrue(hasImage(termins.getWindow().getDecorView(), R.id.verne_termin_hotel_image));
		assertEquals(15, rows.getChildCount());
		View row = rows.getChildAt(0);
		assertEquals("Bratislava", text(row, R.id.verne_termin_city_name_row));
		assertEquals("all inclusive", text(row, R.id.verne_termin_food_row));
		assertEquals("dvojlôžková izba", text(row, R.id.verne_termin_accommodation_row));
		assertEquals("7 dní", text(row, R.id.verne_termin_duration_row));
		assertEquals("549 €", text(row, R.id.verne_termin_price_row));
		assertTrue(hasImage(row, R.id.verne_termin_transport_row));
		assertTrue(hasImage(row, R.id.verne_termin_ck_icon_row));
		Flow.scrollDown(termins, R.id.termins_screen_scroll_view);
		// After the scroll, the next page brings the list to 20 rows.
		Flow.until(() -> rows.getChildCount() == 20 && !Flow.busy(termins, R.id.termins_screen_progress_bar));
	}

	/** Taps a term row and waits for its verify message. */
	static TextView verify(View row) {
		// The tap starts the verify task, and the message view turns visible when the task's
		// result is posted.
		row.performClick();
		TextView message = (TextView) row.findViewById(R.id.verne_termin_verify_message_row);
		Flow.until(() -> message.getVisibility() == View.VISIBLE);
		return message;
	}

	@Test
	public void verifyingATermMarksItFreeOnRequestOrBooked() {
		VerneTermins termins = Flow.termins("Coral");
		ViewGroup rows = terminRows(termins);
		// Six rows, one for each verify outcome tested below.
		assertEquals(6, rows.getChildCount());

		View free = rows.getChildAt(0);
		assertEquals("Pobyt je dostupný. Celková cena pre 1 osobu je 480 € vrátane všetkých povinných poplatkov.", verify(free).getText().toString());
		assertEquals(color(R.color.termin_free_row), background(free));
		// A verified free row opens the reservation form on the next tap.
		free.performClick();
		assertEquals(VerneReservation.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		View onRequest = rows.getChildAt(1);
		assertTrue(verify(onRequest).getText().toString().startsWith("Dostupnosť tohto pobytu potvrdí touroperátor"));
		// A term on request also gets the free colour.
		assertEquals(color(R.color.termin_free_row), background(onRequest));
		assertEquals("420 €", text(onRequest, R.id.verne_termin_price_row));

		View booked = rows.getChildAt(2);
		assertEquals("Termín je obsadený.", verify(booked).getText().toString());
		assertEquals(color(R.color.termin_booked_row), background(booked));
		// A booked row starts nothing when tapped again.
		booked.performClick();
		Flow.until(() -> true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		rows.getChildAt(3).performClick();
		// A failed verify only shows a toast and leaves the message hidden.
		Flow.until(() -> "Overenie termínu sa nepodarilo.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, rows.getChildAt(3).findViewById(R.id.verne_termin_verify_message_row).getVisibility());
	}

	@Test
	public void verifyMessagesTellThePriceChangeAndCountPersonsInSlovak() throws Exception {
		VerneTermins termins = Flow.termins("Coral");
		ViewGroup rows = terminRows(termins);
		// A price rise is stated with its amount, and the row price turns red.
		assertTrue(verify(rows.getChildAt(4)).getText().toString().endsWith("pre 1 osobu je 730 € vrátane všetkých povinných poplatkov (aktuálna cena sa zvýšila o 30 €)."));
		assertEquals(color(R.color.verne_red_text), ((TextView) rows.getChildAt(4).findViewById(R.id.verne_termin_price_row)).getCurrentTextColor());
		assertTrue(verify(rows.getChildAt(5)).getText().toString().endsWith("(aktuálna cena sa znížila o 20 €)."));

		// The task gets a parsed offer and a request naming the travellers directly, so only the
		// wording of the count and the total is checked.
		String offer = "<commonoffer toc=\"STR\" hsc=\"102-5\" ppc=\"700\"><offerhotel zax=\"FAM\"/></commonoffer>";
		// Each pair fills the request's epc and ka1 attributes; the second pair yields 5 persons,
		// one more than its epc. The expected texts also cover the Slovak plurals, osoby for 3 and
		// osôb for 5.
		String[][] travellers = { { "3", "" }, { "4", "8" } };
		String[] expected = { "pre 3 osoby je 2190 €", "pre 5 osôb je 3358 €" };
		for (int i = 0; i < travellers.length; i++) {
			View row = LayoutInflater.from(termins).inflate(R.layout.termins_screen_termin_row, null);
			BackgroundTaskVerifyTermin task = new BackgroundTaskVerifyTermin(null, ParseXML2NodeData.parseXML2NodeData(offer),
					"<tdrequest><search epc=\"" + travellers[i][0] + "\" ka1=\"" + travellers[i][1] + "\" ka2=\"\" ka3=\"\"/></tdrequest>", row, "", termins);
			BackgroundTaskManager manager = new BackgroundTaskManager();
			// The value addTask returns is what runTask takes to start this task.
			manager.runTask(manager.addTask(task));
			Flow.until(() -> row.findViewById(R.id.verne_termin_verify_message_row).getVisibility() == View.VISIBLE);
			assertTrue(text(row, R.id.verne_termin_verify_message_row).contains(expected[i]));
		}
	}

	@Test
	public void pagingStopsWhenAPageIsEmpty() {
		VerneResorts resorts = Flow.resorts(1, "");
		// Built from the search's request extra and run on the test thread, with no manager.
		BackgroundTaskShowNextResorts next = new BackgroundTaskShowNextResorts(null, resorts.getIntent().getStringExtra("request"));
		next.backgroundTaskDo();
		// The first call fetches the next page, which holds a hotel, so paging goes on; the second
		// call gets an empty page and sets everythingDisplayed.
		assertFalse(next.everythingDisplayed);
		assertTrue(next.response.contains("Reef Oasis"));
		next.backgroundTaskDo();
		assertTrue(next.everythingDisplayed);
	}

	static VerneHotelDetail detail(VerneTermins termins, int opener) {
		// Waits for the terms to load, so that the hotel panel holds data before it opens the
		// detail.
		terminRows(termins);
		termins.findViewById(opener).performClick();
		VerneHotelDetail detail = Flow.next(VerneHotelDetail.class);
		Flow.until(() -> !Flow.busy(detail, R.id.verne_detail_progress_bar));
		return detail;
	}

	@Test
	public void hotelDetailShowsTheHotelInSlovakOrGerman() {
		VerneTermins termins = Flow.termins("Coral");
		VerneHotelDetail detail = detail(termins, R.id.verne_termin_hotel_panel);
		View screen = detail.getWindow().getDecorView();
		assertEquals("Coral Bay", text(detail, R.id.verne_detail_hotel_name));
		assertEquals("Hurghada, Hurghada, EG", text(detail, R.id.verne_detail_hotel_city));
		assertTrue(hasImage(screen, R.id.verne_detail_hotel_stars));
		assertTrue(hasImage(screen, R.id.verne_detail_hotel_image));
		assertTrue(hasImage(screen, R.id.verne_detail_operator_icon));
		assertEquals("Rodinný hotel pri koralovom útese.", text(detail, R.id.verne_detail_description));
		// The warning switches between the translated and the German text, and its message changes
		// to offer the way back.
		detail.findViewById(R.id.verne_automatic_translate_warning).performClick();
		assertEquals("Familienhotel am Korallenriff.", text(detail, R.id.verne_detail_description));
		assertEquals("Späť na preložený text", text(detail, R.id.verne_translate_warning_message));
		detail.findViewById(R.id.verne_automatic_translate_warning).performClick();
		assertEquals("Rodinný hotel pri koralovom útese.", text(detail, R.id.verne_detail_description));

		// The info button opens the same detail as the hotel panel does.
		assertEquals("Coral Bay", text(detail(termins, R.id.verne_termin_hotel_info_button), R.id.verne_detail_hotel_name));
	}

	@Test
	public void hotelDetailShowsTheHotelWhenItsInfoCantBeHad() {
		VerneTermins termins = Flow.termins("Coral");
		terminRows(termins);
		String proxyPort = System.getProperty("http.proxyPort");
		// http.proxyPort is set to 1 while the detail loads, and the hotel's name and city must
		// still show.
		System.setProperty("http.proxyPort", "1");
		try {
			VerneHotelDetail detail = detail(termins, R.id.verne_termin_hotel_panel);
			assertEquals("Coral Bay", text(detail, R.id.verne_detail_hotel_name));
			assertEquals("Hurghada, Hurghada, EG", text(detail, R.id.verne_detail_hotel_city));
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
	}

	static void touch(View view, long time, int action, float x) {
		// Builds a one-pointer event at the given x, with y 200, and with both the down time and
		// the event time set to time.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 200, 0));
	}

	static void swipe(View view, float from, float to) {
		// Down, a move halfway and up, 10 ms apart. Swiping leftwards, from 250 to 50, shows the
		// next child, and swiping rightwards shows the previous one.
		long time = SystemClock.uptimeMillis();
		touch(view, time, MotionEvent.ACTION_DOWN, from);
		touch(view, time + 10, MotionEvent.ACTION_MOVE, (from + to) / 2);
		touch(view, time + 20, MotionEvent.ACTION_UP, to);
	}

	@Test
	public void slideShowFlipsTheHotelsPhotosAndZoomsOnDoubleTap() {
		VerneHotelDetail detail = detail(Flow.termins("Coral"), R.id.verne_termin_hotel_panel);
		detail.findViewById(R.id.verne_detail_hotel_image).performClick();
		VerneSlideShow show = Flow.next(VerneSlideShow.class);
		VerneViewFlipper flipper = (VerneViewFlipper) show.findViewById(R.id.slide_show_flipper);
		Flow.until(() -> flipper.getChildCount() == 2 && !Flow.busy(show, R.id.verne_slide_show_progress_bar));

		swipe(flipper, 250, 50);
		assertEquals(1, flipper.getDisplayedChild());
		// An in-animation is set when the flipper flips.
		assertNotNull(flipper.getInAnimation());
		swipe(flipper, 50, 250);
		assertEquals(0, flipper.getDisplayedChild());

		for (int height : new int[] { ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT }) {
			long time = SystemClock.uptimeMillis();
			// Two taps 100 ms apart at the same point form a double tap. The first one zooms the
			// shown photo to fill its parent, and the second sets it back to wrap its content.
			touch(flipper, time, MotionEvent.ACTION_DOWN, 100);
			touch(flipper, time + 50, MotionEvent.ACTION_UP, 100);
			touch(flipper, time + 100, MotionEvent.ACTION_DOWN, 100);
			touch(flipper, time + 150, MotionEvent.ACTION_UP, 100);
			assertEquals(height, flipper.getCurrentView().getLayoutParams().height);
			// Sleeps a second so that the next pair isn't taken as continuing the last taps.
			SystemClock.sleep(1000);
		}
	}

	static void searchButtonBringsTheFormBack(Activity screen) {
		screen.findViewById(R.id.titlebar_verne_search_button).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VerneSearch.class.getName(), intent.getComponent().getClassName());
		// The search button must reorder the existing search screen to the front; only that flag
		// bit is compared.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	@Test
	public void theTitleBarSearchButtonBringsTheFormBack() {
		Flow.search().findViewById(R.id.s2_b_search).performClick();
		VerneDestinations regions = Flow.next(VerneDestinations.class);
		searchButtonBringsTheFormBack(regions);
		VerneTermins termins = Flow.termins("Coral");
		searchButtonBringsTheFormBack(termins);
		VerneHotelDetail detail = detail(termins, R.id.verne_termin_hotel_panel);
		searchButtonBringsTheFormBack(detail);
		detail.findViewById(R.id.verne_detail_hotel_image).performClick();
		Flow.next(VerneSlideShow.class);
		// The hotel list is checked last, reached by a new search.
		searchButtonBringsTheFormBack(Flow.resorts(1, ""));
	}
}
