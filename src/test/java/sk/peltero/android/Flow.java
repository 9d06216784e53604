/*
 * Test helpers that walk the app from the search form to the results, terms and reservation
 * screens, each step waiting on until. until repeatedly drains the main looper and sleeps, so work
 * posted back by background threads runs on the test thread. next takes the intent the app started
 * and builds that activity itself. holdTasks and runHeld let a test delay background work, to
 * check what happens when a screen pauses first.
 */
package sk.peltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives the app as a user does: the background tasks run on real threads against the
 * replacement servers, their results reach the UI through the main looper.
 */
public class Flow {

	/** Runs the main looper until the condition holds. */
	public static void until(BooleanSupplier condition) {
		// Fails after 20000 ms, that is 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// idle runs every task already posted to the main looper, including results posted by
			// background threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Holds the background tasks that start from now on until the test runs them. */
	public static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<>();
		// Each later AsyncTask execute hands its work to this list instead of a thread; the
		// override is not undone here.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Runs the held tasks in turn on this thread; a cancelled one does nothing. */
	public static void runHeld(List<Runnable> held) {
		while (!held.isEmpty()) {
			// remove(0) runs the tasks in start order, and a task held while another runs is
			// picked up by the same loop.
			held.remove(0).run();
		}
	}

	private static ShadowApplication application() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** Waits for the next activity that the app starts, checks its class and builds it. */
	public static <T extends Activity> T next(Class<T> activity) {
		// peek waits without consuming; the get below then takes the intent off the queue.
		until(() -> application().peekNextStartedActivity() != null);
		Intent intent = application().getNextStartedActivity();
		// Fails when the app opened a different screen than the one expected.
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** The search form with its options loaded from the feed. */
	public static VerneSearch search() {
		VerneSearch search = Robolectric.setupActivity(VerneSearch.class);
		// The form is ready once the duration table has arrived and the progress bar is hidden.
		until(() -> search.searchDialogData.tableDuration != null && !busy(search, R.id.s2_progress_bar));
		return search;
	}

	/** The search form after picking a destination (row of the list) and typing a hotel name. */
	public static VerneSearch search(int destination, String hotelName) {
		VerneSearch search = search();
		// Row 0 leaves the destination at its default.
		if (destination > 0) {
			SearchTest.pick(search, R.id.s2_option_destination, destination);
		}
		((android.widget.EditText) search.findViewById(R.id.s2_et_hotel_name)).setText(hotelName);
		return search;
	}

	/** The hotel list of a search for a destination and hotel name. */
	public static VerneResorts resorts(int destination, String hotelName) {
		search(destination, hotelName).findViewById(R.id.s2_b_search).performClick();
		return next(VerneResorts.class);
	}

	/** The terms list of the first hotel in Egypt whose name holds the given text. */
	public static VerneTermins termins(String hotelName) {
		VerneResorts resorts = resorts(1, hotelName);
		rows(resorts, R.id.resorts_screen_resorts_table, R.id.resorts_screen_progress_bar).getChildAt(0).performClick();
		return next(VerneTermins.class);
	}

	/** The reservation form of Coral Bay's first term, verified as free. */
	public static VerneReservation reservation() {
		View row = ResultsTest.terminRows(termins("Coral")).getChildAt(0);
		// verify taps the row once to check it, and the second tap below opens the form.
		ResultsTest.verify(row);
		row.performClick();
		VerneReservation reservation = next(VerneReservation.class);
		until(() -> !busy(reservation, R.id.verne_reservation_progress_bar));
		return reservation;
	}

	/** What a replacement server kept: the log lines or the reservations. */
	public static String kept(String url) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Scrolls to the end, which shows the last row. */
	public static void scrollDown(Activity activity, int scrollView) {
		// Runs pending main-thread work before scrolling.
		until(() -> true);
		View view = activity.findViewById(scrollView);
		// The offset lies far past any content, so the view ends up at its bottom.
		view.scrollTo(0, 100000);
	}

	public static boolean busy(Activity activity, int progressBar) {
		return activity.findViewById(progressBar).getVisibility() == View.VISIBLE;
	}

	/** Waits until the table holds rows and the screen's tasks have ended. */
	public static ViewGroup rows(Activity activity, int table, int progressBar) {
		ViewGroup rows = (ViewGroup) activity.findViewById(table);
		// Rows alone aren't enough, since a page may still be loading while earlier rows are
		// shown.
		until(() -> rows.getChildCount() > 0 && !busy(activity, progressBar));
		return rows;
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * The view is cast to TextView, so an id of any other kind of view throws ClassCastException.
	 */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
