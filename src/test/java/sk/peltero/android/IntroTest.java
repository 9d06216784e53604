/*
 * Checks that both tap targets of the intro screen start the search activity.
 */
package sk.peltero.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The manifest's launcher activity: tapping the background or the text button opens the search
 * form.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	@Test
	public void backgroundAndTextButtonOpenSearch() {
		VerneIntro intro = Robolectric.setupActivity(VerneIntro.class);
		// The same intro activity is reused for both views.
		for (int id : new int[] { R.id.verne_intro_background, R.id.verne_intro_text_button }) {
			View view = intro.findViewById(id);
			view.performClick();
			// getNextStartedActivity takes each intent off the queue, so the second check sees
			// only the intent of the second tap.
			Intent started = shadowOf(intro).getNextStartedActivity();
			assertEquals(VerneSearch.class.getName(), started.getComponent().getClassName());
		}
	}
}
