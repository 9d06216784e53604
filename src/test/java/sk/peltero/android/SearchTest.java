/*
 * Robolectric tests that drive the VerneSearch activity against the replacement servers: the feed
 * fills the option lists, pick opens an option's dialog and clicks a row, and the search button
 * leads to VerneDestinations when no destination is chosen or to VerneResorts when one is. Tests
 * share state on the mounted card under Verne/ (toc.xml and cache.data). They also share the
 * JVM-wide http.proxyPort property, which some tests point at port 1 so downloads fail and put
 * back in finally. Every step that starts background work is followed by a Flow wait before its
 * results are read.
 */
package sk.peltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.peltero.android.Flow.text;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import sk.peltero.android.backgroundTasks.BackgroundTaskLoadCachedData;
import sk.peltero.android.backgroundTasks.BackgroundTaskUpdateLocality;
import sk.peltero.android.cache.Cache;
import sk.peltero.android.dialog.SearchDialogData;
import sk.peltero.android.dialog.SearchDialogDataSave;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.storage.Storage;

/**
 * The search form loads its options, edits them and searches.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** Opens an option's list dialog and picks a row. */
	static void pick(VerneSearch search, int option, int row) {
		search.findViewById(option).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view);
		// No row view is passed; the row index serves as both position and id, and rows count from
		// 0, so row 1 of the destination list is Egypt.
		list.performItemClick(null, row, row);
		// A pick can start background work, such as loading the chosen destination's localities,
		// so this waits for the progress bar to stop before callers read the labels.
		Flow.until(() -> !Flow.busy(search, R.id.s2_progress_bar));
	}

	@Test
	public void optionsLoadFromTheFeedWithTheirDefaults() {
		VerneSearch search = Flow.search();
		assertEquals("--Všetky destinácie--", text(search, R.id.s2_option_destination_value));
		assertEquals("Bratislava", text(search, R.id.s2_option_departure_value));
		assertEquals("1", text(search, R.id.s2_option_adults_value));
		assertEquals("min. 7", text(search, R.id.s2_option_duration_min_value));
		assertEquals("max. 15", text(search, R.id.s2_option_duration_max_value));
		// The later tests pick rows 1 to 3 of this list and get Egypt, Turecko and Grécko.
		assertEquals(4, search.searchDialogData.destinations.size());
		assertEquals("--", text(search, R.id.s2_option_hotel_level_value));
		// tableDuration is filled only once the feed has loaded, which is why
		// aFeedDownloadThatLeavingCutShortStartsAgainOnReturn waits for it to be non-null.
		assertEquals(22, search.searchDialogData.tableDuration.size());
	}

	@Test
	public void withACardTheFeedAndTheLastSearchComeBackFromItsCache() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VerneSearch first = Flow.search();
		pick(first, R.id.s2_option_destination, 2);
		first.findViewById(R.id.s2_b_search).performClick();
		Flow.next(VerneResorts.class);
		// Checked before the restart, so a failure further down points at reading the cache rather
		// than at writing it.
		assertTrue(new Storage(Storage.getExternalStorageDirectory("Verne/")).loadAsString("toc.xml").contains("NWH"));

		String proxyPort = System.getProperty("http.proxyPort");
		// With the proxy at port 1 the second activity gets nothing from the replacement servers,
		// so Turecko and its tables can only come from the card.
		System.setProperty("http.proxyPort", "1");
		try {
			VerneSearch second = Flow.search();
			assertEquals("Turecko", text(second, R.id.s2_option_destination_value));
			assertEquals("--Ľubovoľná lokalita--", text(second, R.id.s2_option_locality_value));
			assertEquals(5, second.searchDialogData.tablePCT.size());
		} finally {
			// The property is JVM-wide, so it is put back even when an assertion fails; otherwise
			// later tests would lose the replacement servers too.
			System.setProperty("http.proxyPort", proxyPort);
		}
	}

	@Test
	public void aFeedDownloadThatLeavingCutShortStartsAgainOnReturn() {
		// Tasks the activity schedules collect in held and run only when the test runs them, which
		// lets it choose where the pause falls.
		List<Runnable> held = Flow.holdTasks();
		ActivityController<VerneSearch> controller = org.robolectric.Robolectric.buildActivity(VerneSearch.class).setup();
		// the cached search loads, then the feed download waits to run
		held.remove(0).run();
		// Waits for the download task to be queued, so the pause below comes while it is held and
		// has not yet run.
		Flow.until(() -> !held.isEmpty());
		controller.pause();
		Flow.until(() -> true);
		controller.resume();
		// Each check runs whatever is held, including the download queued again on resume, until
		// tableDuration shows that the feed arrived.
		Flow.until(() -> {
			Flow.runHeld(held);
			return controller.get().searchDialogData.tableDuration != null;
		});
		// The same four destinations as on a normal start, so the restarted download delivered the
		// whole list.
		assertEquals(4, controller.get().searchDialogData.destinations.size());
	}

	@Test
	public void aCardThatCantKeepTheFeedOrTheSearchStillLoadsAndSearches() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File verne = Storage.getExternalStorageDirectory("Verne/");
		// The parent is created so createNewFile can make Verne/ a plain file, which the app then
		// cannot use as a folder for the feed or the search.
		verne.getParentFile().mkdirs();
		// createNewFile returns false when something already exists at that path, which would
		// leave the blocked case untested.
		assertTrue(verne.createNewFile());
		VerneSearch search = Flow.search();
		search.findViewById(R.id.s2_b_search).performClick();
		// Reaching VerneDestinations shows that the search went on with nothing stored.
		Flow.next(VerneDestinations.class);
	}

	@Test
	public void toastsWhenTheFeedCantBeHadAndWhenOffline() {
		String proxyPort = System.getProperty("http.proxyPort");
		// Port 1 makes the feed download fail, so the activity must report it and leave
		// destinations null.
		System.setProperty("http.proxyPort", "1");
		try {
			VerneSearch search = org.robolectric.Robolectric.setupActivity(VerneSearch.class);
			// Polls because the toast appears only after the failed download ends in the
			// background.
			Flow.until(() -> "Nepodarilo sa stiahnuť údaje z internetu.".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(search.searchDialogData.destinations);
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
		// Done after the port is restored, so this toast can only come from the missing network
		// and not from a failed download.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Flow.search();
		assertEquals("Internet nie je dostupný.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void everyOptionDialogStoresAndShowsItsPick() {
		VerneSearch search = Flow.search();
		pick(search, R.id.s2_option_destination, 1);
		assertEquals("Egypt", text(search, R.id.s2_option_destination_value));
		// the localities of the destination, led by "any locality"
		assertEquals(4, search.searchDialogData.localities.size());
		assertEquals("--Ľubovoľná lokalita--", text(search, R.id.s2_option_locality_value));
		pick(search, R.id.s2_option_locality, 2);
		assertEquals("Sharm El Sheikh", text(search, R.id.s2_option_locality_value));
		pick(search, R.id.s2_option_departure, 3);
		assertEquals("Viedeň", text(search, R.id.s2_option_departure_value));
		pick(search, R.id.s2_option_transport, 2);
		assertEquals("autobusom", text(search, R.id.s2_option_transport_value));
		pick(search, R.id.s2_option_hotel_level, 2);
		assertEquals("aspoň 4*", text(search, R.id.s2_option_hotel_level_value));
		// Duration rows 5 and 10 read as 5 and 10 nights, and adults row 2 reads as 2, so for
		// these lists the row index matches the value shown.
		pick(search, R.id.s2_option_duration_min, 5);
		assertEquals("min. 5", text(search, R.id.s2_option_duration_min_value));
		pick(search, R.id.s2_option_duration_max, 10);
		assertEquals("max. 10", text(search, R.id.s2_option_duration_max_value));
		pick(search, R.id.s2_option_adults, 2);
		assertEquals("2", text(search, R.id.s2_option_adults_value));
		pick(search, R.id.s2_option_child_age_1, 1);
		pick(search, R.id.s2_option_child_age_2, 2);
		pick(search, R.id.s2_option_child_age_3, 3);
		assertEquals("do 2 rokov", text(search, R.id.s2_option_child_age_1_value));
		assertEquals("4 roky", text(search, R.id.s2_option_child_age_2_value));
		assertEquals("8 rokov", text(search, R.id.s2_option_child_age_3_value));
		pick(search, R.id.s2_option_food, 2);
		assertEquals("polpenzia", text(search, R.id.s2_option_food_value));
		((EditText) search.findViewById(R.id.s2_et_hotel_name)).setText("Coral");
		assertEquals("Coral", search.searchDialogData.getHotelName());
	}

	@Test
	public void aNewDepartureMovesTheArrivalSixtyOneDaysOn() {
		VerneSearch search = Flow.search();
		search.findViewById(R.id.s2_option_date_from).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Worked: from 10 March, 61 days is 21 to the end of March, 30 through April and 10 into
		// May, which gives 10 May.
		picker.updateDate(2027, Calendar.MARCH, 10);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// AlertDialog buttons deliver their click through a Handler message, so the main looper
		// must run before the labels change.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("od: 10.3.2027", text(search, R.id.s2_option_date_from_value));
		assertEquals("do: 10.5.2027", text(search, R.id.s2_option_date_to_value));
	}

	@Test
	public void theExtendedMenuOpensAndCloses() {
		VerneSearch search = Flow.search();
		View menu = search.findViewById(R.id.extened_search_menu);
		search.findViewById(R.id.extended_search_button).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		search.findViewById(R.id.extended_search_menu_close_button).performClick();
		assertEquals(View.GONE, menu.getVisibility());
		// Reopened so that the back key below has a menu to close.
		search.findViewById(R.id.extended_search_button).performClick();
		// Back returns true and the activity keeps running, so closing the open menu consumes the
		// key instead of leaving the screen.
		assertTrue(search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, menu.getVisibility());
		assertFalse(search.isFinishing());
	}

	@Test
	public void aStayUnderSevenDaysIsNotSearched() {
		VerneSearch search = Flow.search();
		search.findViewById(R.id.s2_option_date_to).performClick();
		// Cloned because Calendar is mutable; adding to departureDate itself would move the
		// departure as well.
		Calendar arrival = (Calendar) search.searchDialogData.departureDate.clone();
		// Six days, one short of the seven days the search requires.
		arrival.add(Calendar.DATE, 6);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(arrival.get(Calendar.YEAR), arrival.get(Calendar.MONTH), arrival.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		search.findViewById(R.id.s2_b_search).performClick();
		assertEquals("Obdobie medzi odletom a príletom musí byť aspoň 7 dní.", ShadowToast.getTextOfLatestToast());
		// Waits out any background work, so an activity started late would still be caught by the
		// check below.
		Flow.until(() -> !Flow.busy(search, R.id.s2_progress_bar));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aSearchWithoutDestinationOpensTheRegionsLeavingHiddenOperatorsOut() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VerneSearch search = Flow.search();
		search.findViewById(R.id.s2_b_search).performClick();
		VerneDestinations destinations = Flow.next(VerneDestinations.class);
		// The request that the search sent travels as an XML string extra; parsing it exposes the
		// operator filter.
		NodeData request = ParseXML2NodeData.parseXML2NodeData(destinations.getIntent().getStringExtra("request"));
		NodeData operator = new sk.peltero.android.nodetree.UtilsNodeData(request).findNode("operator");
		// NWH is in opx, the list of operators to leave out; the replacement server drops every
		// term whose operator is in that comma-separated list.
		assertEquals("NWH", operator.parameters.get("opx").parameterValue);
		// With the card mounted, the search is also saved to the cache as a SearchDialogDataSave.
		assertTrue(new Cache(new File("Verne/cache.data")).getObject("searchDialogData") instanceof SearchDialogDataSave);
	}

	@Test
	public void aSearchWithADestinationOpensItsHotels() {
		VerneSearch search = Flow.search();
		// Row 3 is Grécko, so the search goes straight to that destination's hotels instead of its
		// regions.
		pick(search, R.id.s2_option_destination, 3);
		search.findViewById(R.id.s2_b_search).performClick();
		VerneResorts resorts = Flow.next(VerneResorts.class);
		assertEquals("Grécko", text(resorts, R.id.verne_titlebar_text));
		Intent intent = resorts.getIntent();
		// The search response reaches VerneResorts as a string extra; Knossos Bay is one of that
		// destination's hotels in the replacement data.
		assertTrue(intent.getStringExtra("response").contains("Knossos Bay"));
	}

	@Test
	public void theCachedSearchExpiresAfterAnHour() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 59 and 61 fall on either side of the hour, so the entry should still be cached at 59
		// minutes and gone at 61.
		for (int minutes : new int[] { 59, 61 }) {
			Cache cache = new Cache(new File("Verne/cache.data"));
			cache.add(new SearchDialogDataSave(), "searchDialogData");
			Calendar saved = Calendar.getInstance();
			saved.add(Calendar.MINUTE, -minutes);
			// lastElement is the entry that add just wrote; its date and time are rewritten to
			// move it back in time.
			NodeData entry = cache.cachedFiles.innerNodes.lastElement();
			entry.parameters.get("date").parameterValue = sk.peltero.android.utils.TimeDate.calendar2String(saved);
			entry.parameters.get("time").parameterValue = sk.peltero.android.utils.TimeDate.time2String(saved);
			// Written back so that the next Cache read from the file sees the older stamp.
			new Storage(Storage.getExternalStorageDirectory("Verne/")).save(cache.cachedFiles, "cache.data");
			new BackgroundTaskLoadCachedData(null, new SearchDialogData());
			assertEquals(minutes < 60, new Cache(new File("Verne/cache.data")).isCached("searchDialogData"));
		}
	}

	@Test
	public void localitiesAreTheDestinationsRowsByRegionId() throws Exception {
		VerneSearch search = Flow.search();
		SearchDialogData data = search.searchDialogData;
		// Row 2 is Turecko.
		data.setDestination(2);
		BackgroundTaskUpdateLocality task = new BackgroundTaskUpdateLocality(null, data, search);
		// Called directly, so the update runs on the test thread and its results can be read at
		// once.
		task.backgroundTaskDo();
		assertEquals(3, data.localities.size());
		// With no locality chosen, the value sent is the destination's own code, which the
		// replacement server's search matches against a hotel's locality or that locality's
		// region.
		assertEquals("TR", data.getLocalitySOAPValue());
		assertEquals("Alanya", new sk.peltero.android.nodetree.UtilsNodeData(data.localities.get(2)).getChild("Name").nodeData);
		// Destination 0 leaves no locality list at all: null, not an empty list.
		data.setDestination(0);
		task.backgroundTaskDo();
		assertNull(data.localities);
	}
}
