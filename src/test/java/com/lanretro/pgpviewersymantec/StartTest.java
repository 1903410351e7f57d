/*
 * Robolectric tests of what the app decides at launch. A stored hash that does not match leads to
 * a reset warning, a missing last-run version counts as an upgrade, an opened configuration file
 * prefills enrollment, and settings toggles act on the next start. Each test seeds state with
 * phone.enrolled and direct edits of the general preferences. It then launches and checks the
 * resulting activity, files and preferences.
 */
package com.lanretro.pgpviewersymantec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** What a start decides: settings, the reset warning, the upgrade, a configuration file. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Phone phone = new Phone();

	/**
	 * The general preference store holds PREF_HASH, the last-run version and the settings flags
	 * checked below.
	 */
	private SharedPreferences general() {
		return phone.prefs(ViewerUtils.GENERAL_PREFS_NAME);
	}

	@Test
	public void resetWarningWhenHashDoesNotCheckOut() throws Exception {
		phone.enrolled("localhost:1");
		// This overwrites the stored hash with one that cannot equal the record's, so the launch
		// must show the ConnectionResetTitle warning.
		general().edit().putString(ViewerUtils.PREF_HASH, "0000").commit();
		phone.launch();
		assertTrue(phone.press(Phone.dialog(R.string.ConnectionResetTitle), AlertDialog.BUTTON_POSITIVE) instanceof InitialEULAActivity);
		// Accepting the warning must delete the pgpprefs.txt record and drop the stored hash.
		assertFalse(new File(phone.app.getFilesDir(), "pgpprefs.txt").exists());
		assertFalse(general().contains(ViewerUtils.PREF_HASH));

		// not enrolled, but a hash is left
		general().edit().putString(ViewerUtils.PREF_HASH, "0000").commit();
		// There is no record now, but a leftover hash alone must still bring up the warning.
		phone.launch();
		assertTrue(phone.press(Phone.dialog(R.string.ConnectionResetTitle), AlertDialog.BUTTON_POSITIVE) instanceof InitialEULAActivity);
	}

	@Test
	public void upgradeShowsEulaThenSettings() throws Exception {
		phone.enrolled("localhost:1");
		// Removing the last-run version name, code and hash makes this start an upgrade. The
		// license page is shown, and the version and a fresh hash are written at once.
		general().edit().remove(ViewerUtils.LAST_VERSION_RUN_VERSION_NAME).remove(ViewerUtils.LAST_VERSION_RUN_VERSION_CODE)
				.remove(ViewerUtils.PREF_HASH).commit();
		assertTrue(phone.launch() instanceof InitialEULAActivity);
		assertEquals(ViewerUtils.PRODUCTVERSION, general().getString(ViewerUtils.LAST_VERSION_RUN_VERSION_NAME, ""));
		assertTrue(general().contains(ViewerUtils.PREF_HASH));
		// After an upgrade, accepting the license goes straight to settings instead of setup.
		assertTrue(phone.click(R.id.button1) instanceof SettingsActivity);
	}

	@Test
	public void configurationFilePrefillsEnrollment() throws Exception {
		// The file holds server and user as key=value lines. Both must reappear two screens later
		// on the enrollment form.
		assertTrue(phone.view(phone.file("site.conf", "server=keys.example:8443\nuser=carol\n".getBytes())) instanceof InitialEULAActivity);
		phone.click(R.id.button1);
		assertTrue(phone.click(R.id.button2) instanceof EnrollActivity);
		assertEquals("keys.example:8443", phone.text(R.id.pgpserver));
		assertEquals("carol", phone.text(R.id.username));
	}

	/**
	 * Ticks the box on the current activity directly, without a click.
	 */
	private void check(int box) {
		((CheckBox) phone.current.get().findViewById(box)).setChecked(true);
	}

	@Test
	public void settingsShowServerAndActOnNextStart() throws Exception {
		phone.enrolled("localhost:1", Pgp.armor(Pgp.key("alice"), true));
		// A proxy is stored next to the server so that the settings screen has both values to
		// show.
		general().edit().putString(ViewerUtils.PGPUNSERVERNAME, "localhost:1").putBoolean(ViewerUtils.USEPROXYSERVER, true)
				.putString(ViewerUtils.PGPPROXYSERVERNAME, "proxy.example").commit();
		phone.view(phone.file("m.asc", Pgp.message(Pgp.key("alice"), "", "Hello", null)));
		// This first message asks for alice's passphrase. The test then waits until the message
		// page has loaded.
		phone.answer(Phone.dialog(null), "alice-pass", AlertDialog.BUTTON_POSITIVE);
		Phone.await(() -> Phone.page(phone.current.get().findViewById(R.id.webviewmessagebody)) != null);
		phone.back();

		assertTrue(phone.launch() instanceof SettingsActivity);
		assertEquals("localhost:1", phone.text(R.id.pgpservervalue));
		assertEquals("proxy.example", phone.text(R.id.proxyservervalue));
		check(R.id.cbClearPassphrase);
		check(R.id.cbSignatureVerification);
		phone.back();
		// The ticked boxes are stored as soon as the settings screen is left.
		assertTrue(general().getBoolean(ViewerUtils.SIGNATURE_VERIFICATION, false));

		// the cleared cache asks for the passphrase again
		phone.view(phone.file("m.asc", Pgp.message(Pgp.key("alice"), "", "Hello", null)));
		phone.answer(Phone.dialog(null), "alice-pass", AlertDialog.BUTTON_POSITIVE);
		Phone.await(() -> Phone.page(phone.current.get().findViewById(R.id.webviewmessagebody)) != null);
		// CLEAR_PASSPHRASE must read false even with true as the default, so the flag is present
		// and was reset after clearing the cache once.
		assertFalse(general().getBoolean(ViewerUtils.CLEAR_PASSPHRASE, true));
		phone.back();

		phone.launch();
		check(R.id.cbResetServerConnection);
		phone.back();
		// With reset ticked, the next launch must go back to the license page and the record must
		// be gone.
		assertTrue(phone.launch() instanceof InitialEULAActivity);
		assertFalse(new File(phone.app.getFilesDir(), "pgpprefs.txt").exists());
	}
}
