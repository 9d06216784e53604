/*
 * Robolectric tests that reach the reservation form through Flow, as a user would. They check the
 * form's summary, its links, the order of its field checks, what the reservation server keeps
 * after a confirmed booking, and the debug log. Reservations and log lines are read back over HTTP
 * with Flow.kept and compared before and after an action, so a test proves that something was
 * sent, or was not, by a change in that text.
 */
package sk.peltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.peltero.android.Flow.text;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sk.peltero.android.debug.DR;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.utils.VerifyEmail;

/**
 * The reservation form, the operator's terms, the confirmation and the debug log.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {
	/**
	 * Flow.kept on this address gives what the reservation server has stored so far.
	 */
	static final String RESERVATIONS = "http://www.tours.example/android/acceptdata/";

	/**
	 * The DR log flags are static and outlive a test, so they are switched off after each one.
	 */
	@After
	public void logOff() {
		DR.logMessages = false;
		DR.logExceptions = false;
		DR.logUncaughtExceptions = false;
	}

	static void type(VerneReservation form, String name, String surname, String email, String phone) {
		((EditText) form.findViewById(R.id.verne_reservation_name)).setText(name);
		((EditText) form.findViewById(R.id.verne_reservation_surname)).setText(surname);
		((EditText) form.findViewById(R.id.verne_reservation_email)).setText(email);
		((EditText) form.findViewById(R.id.verne_reservation_phone)).setText(phone);
	}

	/**
	 * Index 0 of the returned spans opens the general terms in a browser and index 1 opens the
	 * operator's terms screen, as the tests below use them.
	 */
	static ClickableSpan[] links(VerneReservation form) {
		CheckBox terms = (CheckBox) form.findViewById(R.id.verne_reservation_ack_checkbox);
		return ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
	}

	@Test
	public void reservationFormSummarisesTheOfferAndLinksTheTerms() {
		VerneReservation form = Flow.reservation();
		assertEquals("Coral Bay", text(form, R.id.verne_reservation_hotel_name));
		assertEquals("Tropic Reisen", text(form, R.id.verne_reservation_tour_operator_value));
		// The term is shown as two day.month dates joined by " - ".
		assertTrue(text(form, R.id.verne_reservation_termin_value).matches("\\d+\\.\\d+ - \\d+\\.\\d+"));
		assertEquals("all inclusive", text(form, R.id.verne_reservation_food_value));
		assertEquals("7 dní", text(form, R.id.verne_reservation_duration_value));
		assertEquals("letecky", text(form, R.id.verne_reservation_transport_value));
		assertEquals("1", text(form, R.id.verne_reservation_persons_value));
		assertEquals("Bratislava", text(form, R.id.verne_reservation_departure_value));
		assertEquals("dvojlôžková izba", text(form, R.id.verne_reservation_accommodation_value));
		assertEquals("480 €", text(form, R.id.verne_reservation_sum_cost_value));
		assertTrue(ResultsTest.hasImage(form.getWindow().getDecorView(), R.id.verne_reservation_operator_icon));
		assertTrue(ResultsTest.hasImage(form.getWindow().getDecorView(), R.id.verne_reservation_hotel_image));

		View confirm = form.findViewById(R.id.verne_reservation_confirm_button);
		CheckBox terms = (CheckBox) form.findViewById(R.id.verne_reservation_ack_checkbox);
		// The confirm button follows the terms checkbox both ways.
		assertFalse(confirm.isEnabled());
		terms.setChecked(true);
		assertTrue(confirm.isEnabled());
		terms.setChecked(false);
		assertFalse(confirm.isEnabled());

		links(form)[0].onClick(terms);
		// getNextStartedActivity consumes the intent, so later checks see only activities started
		// after this one.
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.travelshop.example/o-nas/obchodne-podmienky/", browser.getDataString());
		ResultsTest.searchButtonBringsTheFormBack(form);
	}

	@Test
	public void operatorTermsShowInSlovakOrGerman() {
		VerneReservation form = Flow.reservation();
		links(form)[1].onClick(form.findViewById(R.id.verne_reservation_ack_checkbox));
		VerneTOCInfo terms = Flow.next(VerneTOCInfo.class);
		String slovak = "Obchodné podmienky Tropic Reisen: storno do 30 dní pred odletom zadarmo.";
		assertEquals(slovak, text(terms, R.id.verne_toc_info_text));
		// Each tap on the warning swaps between the Slovak and the German text, and the original
		// panel stays hidden.
		terms.findViewById(R.id.verne_toc_automatic_translate_warning).performClick();
		assertEquals("Reisebedingungen Tropic Reisen: Storno bis 30 Tage vor Abflug kostenlos.", text(terms, R.id.verne_toc_info_text));
		assertEquals(View.GONE, terms.findViewById(R.id.verne_toc_original).getVisibility());
		terms.findViewById(R.id.verne_toc_automatic_translate_warning).performClick();
		assertEquals(slovak, text(terms, R.id.verne_toc_info_text));
		ResultsTest.searchButtonBringsTheFormBack(terms);
	}

	@Test
	public void confirmChecksNameSurnameEmailAndPhoneInThatOrder() throws Exception {
		VerneReservation form = Flow.reservation();
		String kept = Flow.kept(RESERVATIONS);
		// Each row fills the fields so that exactly one check fails first. The fourth row has a
		// phone but an invalid e-mail, which shows that the e-mail check runs before the phone
		// check.
		String[][] steps = {
			{ "", "", "", "", "Zadajte meno." },
			{ "Ján", "", "", "", "Zadajte priezvisko." },
			{ "Ján", "Novák", "", "", "Zadajte e-mail." },
			{ "Ján", "Novák", "jan.novak", "0900 123 456", "Zadaný e-mail nie je platný." },
			{ "Ján", "Novák", "jan.novak@mail.example", "", "Zadajte telefónne číslo." },
		};
		for (String[] step : steps) {
			type(form, step[0], step[1], step[2], step[3]);
			form.findViewById(R.id.verne_reservation_confirm_button).performClick();
			// Only the latest toast is compared, so each click must produce its own message.
			assertEquals(step[4], ShadowToast.getTextOfLatestToast());
		}
		// Running the looper lets any started task post its result before the test checks that no
		// screen opened and nothing new was stored.
		Flow.until(() -> true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(kept, Flow.kept(RESERVATIONS));
	}

	@Test
	public void emailAddressesAreAcceptedOrRefusedByTheirForm() {
		for (String good : new String[] { "jan.novak@mail.example", "a+b@x.co", "j_n@sub.domain.sk" }) {
			assertTrue(good, VerifyEmail.validEmail(good));
		}
		for (String bad : new String[] { "", "jan", "jan@", "@mail.sk", "jan@mail", "jan novak@mail.sk", "jan@@mail.sk", "jan.@mail.sk", "jan@mail.s" }) {
			assertFalse(bad, VerifyEmail.validEmail(bad));
		}
	}

	@Test
	public void aConfirmedReservationReachesTheAgencyAndIsConfirmed() throws Exception {
		VerneReservation form = Flow.reservation();
		((CheckBox) form.findViewById(R.id.verne_reservation_ack_checkbox)).setChecked(true);
		((CheckBox) form.findViewById(R.id.verne_reservation_smo)).setChecked(true);
		type(form, "Ján", "Novák", "jan.novak@mail.example", "0900 123 456");
		form.findViewById(R.id.verne_reservation_confirm_button).performClick();
		VerneReservationDone done = Flow.next(VerneReservationDone.class);

		String number = text(done, R.id.verne_reservation_done_reservation_number);
		String kept = Flow.kept(RESERVATIONS);
		// The stored entry is keyed by the number shown on the confirmation. As the pattern
		// requires, it holds the request, the reply, the offer and the customer in that order.
		assertTrue(kept, kept.matches(".*<stored id=\"" + number + "\"><reservation><tdrequest .*<tdresponse .*<commonoffer .*<customer [^>]*smo=\"1\".*"));
		assertTrue(kept.contains("name=\"Ján\""));
		assertEquals("Vážený/-á Ján Novák", text(done, R.id.verne_reservation_done_text_1));
		assertEquals("Coral Bay", text(done, R.id.verne_reservation_done_hotel_name));
		assertEquals("Hurghada, Hurghada, EG", text(done, R.id.verne_reservation_done_hotel_city));
		assertEquals("Tropic Reisen", text(done, R.id.verne_reservation_done_tour_operator_value));
		assertEquals("480 €", text(done, R.id.verne_reservation_done_price));
		assertEquals("all inclusive", text(done, R.id.verne_reservation_done_food_value));
		assertEquals("1", text(done, R.id.verne_reservation_done_persons_value));
		assertEquals("letecky", text(done, R.id.verne_reservation_done_transport_value));
		assertEquals("Novák", text(done, R.id.verne_reservation_done_surname_value));
		assertEquals("jan.novak@mail.example", text(done, R.id.verne_reservation_done_email_value));
		assertEquals("0900 123 456", text(done, R.id.verne_reservation_done_phone_value));
		assertTrue(ResultsTest.hasImage(done.getWindow().getDecorView(), R.id.verne_reservation_done_hotel_image));
		ResultsTest.searchButtonBringsTheFormBack(done);
	}

	@Test
	public void theDebugLogSendsOnlyWhileItsFlagsAreOn() throws Exception {
		// LogClient posts to the log path on PORT of DR.serverIP, so pointing DR.serverIP at this
		// host lets the test read the log back.
		String log = "http://127.0.0.1:" + LogClient.PORT + "/log";
		DR.serverIP = "127.0.0.1";
		String start = Flow.kept(log);
		Flow.search().findViewById(R.id.s2_b_search).performClick();
		Flow.next(VerneDestinations.class);
		LogClient.logException(new IllegalStateException("not sent"));
		// With the flags off nothing should be sent; the short sleep gives any stray sender thread
		// time to arrive before the comparison.
		Thread.sleep(300);
		assertEquals(start, Flow.kept(log));

		AtomicReference<Throwable> ended = new AtomicReference<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The crash is recorded instead of ending the test runner, and LogClient instances built
		// after this keep it as the handler they forward to.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.set(e));
		DR.logMessages = true;
		DR.logExceptions = true;
		DR.logUncaughtExceptions = true;
		// The search is redone after the flags are on, so that its messages are sent and the new
		// screens' LogClient handlers are in place.
		Flow.search().findViewById(R.id.s2_b_search).performClick();
		Flow.next(VerneDestinations.class);
		LogClient.logException(new IllegalStateException("caught here"));
		RuntimeException crash = new RuntimeException("crash here");
		// An exception thrown in a fresh thread goes to the default handler, which must both send
		// it and pass it on.
		Thread thread = new Thread(() -> { throw crash; });
		thread.start();
		thread.join();
		// the crash still ends the app through the handler that was there before
		assertSame(crash, ended.get());
		// The senders run on their own threads, so the test polls until all three texts appear in
		// the log.
		Flow.until(() -> {
			try {
				String now = Flow.kept(log);
				return now.contains("downloading toc from internet") && now.contains("IllegalStateException: caught here")
						&& now.contains("RuntimeException: crash here");
			} catch (Exception e) {
				return false;
			}
		});
		// The handler is restored by hand because the default handler is JVM-wide; this line is
		// skipped if an assertion above fails.
		Thread.setDefaultUncaughtExceptionHandler(before);
	}
}
