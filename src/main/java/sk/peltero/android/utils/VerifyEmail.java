/*
 * Tests a whole address against one precompiled pattern after trimming it.
 */
package sk.peltero.android.utils;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address typed into the reservation form.
 */
public class VerifyEmail {
	// local part, "@", then dot-separated domain labels ending in a top level domain of letters
	private static final Pattern EMAIL = Pattern.compile(
			"[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
			+ "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

	public static boolean validEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}
}
