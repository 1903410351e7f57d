/*
 * Robolectric tests that drive the app's screens through a shared Phone helper. They cover the
 * first-start path from the license page through setup to enrollment, the field checks on the
 * enrollment and proxy screens, the options menu, and two dialog activities. Most tests reach
 * their screen through toEnroll or phone.enrolled, and then act on phone.current.
 */
package com.lanretro.pgpviewersymantec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The screens around enrollment, up to the enrollment itself, and the menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * JUnit makes a new ScreensTest for each test method, so each test starts with its own Phone.
	 */
	private final Phone phone = new Phone();

	/**
	 * Checks the license page text, then that button1 opens SetupActivity with a server hint. It
	 * then returns whatever button2 opens; only firstStartLeadsToEnrollment asserts that this is
	 * EnrollActivity.
	 */
	private Activity toEnroll() {
		InitialEULAActivity eula = (InitialEULAActivity) phone.launch();
		assertTrue(Phone.page((WebView) eula.findViewById(R.id.webView1)).contains("License"));
		assertTrue(phone.click(R.id.button1) instanceof SetupActivity);
		assertTrue(phone.text(R.id.textView2).contains("server"));
		return phone.click(R.id.button2);
	}

	@Test
	public void firstStartLeadsToEnrollment() {
		assertTrue(toEnroll() instanceof EnrollActivity);
	}

	@Test
	public void enrollNeedsAllFieldsThenHandsOver() {
		toEnroll();
		phone.type(R.id.pgpserver, "keys.example");
		phone.type(R.id.username, "alice");
		// The password is still empty here, so this click must raise the MissingEnrollmentInfo
		// dialog.
		phone.click(R.id.button4);
		Phone.dialog(R.string.MissingEnrollmentInfo).dismiss();
		phone.type(R.id.password, "secret");
		// With all three fields filled, the click opens NetSettingsActivity. The password travels
		// as the LDAPPassword extra, and the server is stored under PGPUNSERVERNAME.
		NetSettingsActivity net = (NetSettingsActivity) phone.click(R.id.button4);
		assertEquals("secret", net.getIntent().getStringExtra("LDAPPassword"));
		assertEquals("keys.example", phone.prefs(ViewerUtils.GENERAL_PREFS_NAME).getString(ViewerUtils.PGPUNSERVERNAME, ""));
	}

	@Test
	public void proxyScreenChecksItsFields() {
		toEnroll();
		phone.type(R.id.pgpserver, "keys.example");
		phone.type(R.id.username, "alice");
		phone.type(R.id.password, "secret");
		phone.click(R.id.button4);
		// The Yes option is picked first, and the next assertion expects button6 to open
		// ProxyServerActivity.
		phone.current.get().findViewById(R.id.proxyserverYes).performClick();
		assertTrue(phone.click(R.id.button6) instanceof ProxyServerActivity);
		phone.type(R.id.proxyserver, "proxy.example");
		// Only the proxy server is filled, so MissingProxyServerInfo is expected.
		phone.click(R.id.button8);
		Phone.dialog(R.string.MissingProxyServerInfo).dismiss();
		phone.type(R.id.proxypassword, "p");
		phone.type(R.id.portnum, "0");
		// With the fields filled, a port of 0 must still be refused with InvalidPortNumber.
		phone.click(R.id.button8);
		Phone.dialog(R.string.InvalidPortNumber).dismiss();
		phone.type(R.id.portnum, "65536");
		// 65536 is one above the largest TCP port, and the field itself must end up empty instead
		// of showing a dialog.
		assertEquals("", phone.text(R.id.portnum));
		// typing over the whole port
		phone.type(R.id.portnum, "8080");
		((EditText) phone.current.get().findViewById(R.id.portnum)).getText().replace(0, 4, "443");
		// The replace swaps all four characters of "8080" for "443" in one edit, and the field
		// must keep the result.
		assertEquals("443", phone.text(R.id.portnum));
	}

	/**
	 * Builds a RoboMenu and lets the current activity fill it. It then selects the item with the
	 * given id as a tap would, and returns what phone.follow gives afterwards.
	 */
	private Activity choose(int item) {
		Menu menu = new RoboMenu(phone.current.get());
		phone.current.get().onCreateOptionsMenu(menu);
		phone.current.get().onOptionsItemSelected(menu.findItem(item));
		return phone.follow();
	}

	@Test
	public void menuLeadsToSettingsHelpLicenseAndAbout() throws Exception {
		phone.enrolled("localhost:1");
		// Once enrolled, a launch must open SettingsActivity rather than the license page.
		assertTrue(phone.launch() instanceof SettingsActivity);
		OnDeviceHelpActivity help = (OnDeviceHelpActivity) choose(R.id.help);
		assertTrue(Phone.page((WebView) help.findViewById(R.id.onDeviceHelpBody)).contains("Help"));
		EULAActivity license = (EULAActivity) choose(R.id.license);
		assertTrue(Phone.page((WebView) license.findViewById(R.id.webView1)).contains("License"));
		assertTrue(choose(R.id.settings) instanceof SettingsActivity);
		// The about item opens a dialog, not an activity. Its title is checked, and its message
		// must end with PRODUCTVERSION.
		choose(R.id.aboutproduct);
		assertEquals("About", Phone.dialogTitle(Phone.dialog("About")));
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().endsWith(ViewerUtils.PRODUCTVERSION));
	}

	@Test
	public void dialogActivitiesShowTheirDialogAndEndWhenStopped() {
		// setup takes the activity through create, start and resume, so its dialog is already
		// showing for Phone.dialog(null).
		ActivityController<PassphraseDialogActivity> passphrase = Robolectric.buildActivity(PassphraseDialogActivity.class).setup();
		AlertDialog dialog = (AlertDialog) Phone.dialog(null);
		((EditText) dialog.findViewById(R.id.EditText_PassPhrase)).setText("sqa");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		// Phone.idle lets the click's work finish before the toast is read.
		assertEquals("Matching passwords=sqa", Phone.toast());
		// Pausing and then stopping must make the activity finish itself.
		assertTrue(passphrase.pause().stop().get().isFinishing());

		ActivityController<TLSDialogActivity> tls = Robolectric.buildActivity(TLSDialogActivity.class).setup();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(tls.pause().stop().get().isFinishing());
	}
}
