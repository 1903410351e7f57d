/*
 * Checks message viewing through Phone, starting from an enrolled state that holds alice's secret
 * key. Each message is written to a file, viewed, and its passphrase dialog answered. The
 * decrypted page is read from the WebView once a background thread has loaded it, and dialogs
 * report failures.
 */
package com.lanretro.pgpviewersymantec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Viewing encrypted files: decryption with the passphrase dialog, errors, signatures. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private final Phone phone = new Phone();

	@Before
	public void enroll() throws Exception {
		phone.enrolled("localhost:1", Pgp.armor(Pgp.key("alice"), true));
	}

	private String page() {
		return Phone.page((WebView) phone.current.get().findViewById(R.id.webviewmessagebody));
	}

	/**
	 * Returns the viewer before decryption finishes, so callers wait for the page or a dialog.
	 */
	private MessageViewerActivity view(String content, String passphrase) throws Exception {
		MessageViewerActivity viewer = (MessageViewerActivity) phone.view(phone.file("m.asc", Pgp.message(Pgp.key("alice"), "", content, null)));
		phone.answer(Phone.dialog(null), passphrase, AlertDialog.BUTTON_POSITIVE);
		return viewer;
	}

	@Test
	public void viewAsksPassphraseAgainWhenEmptyOrWrong() throws Exception {
		MessageViewerActivity viewer = (MessageViewerActivity) phone.view(phone.file("m.asc", Pgp.message(Pgp.key("alice"), "", "Hello <b>", null)));
		// An empty passphrase and then a wrong one each bring the dialog back; only alice-pass
		// decrypts.
		phone.answer(Phone.dialog(null), "", AlertDialog.BUTTON_POSITIVE);
		phone.answer(Phone.dialog(null), "wrong", AlertDialog.BUTTON_POSITIVE);
		phone.answer(Phone.dialog(null), "alice-pass", AlertDialog.BUTTON_POSITIVE);
		Phone.await(() -> page() != null);
		// The text is HTML-escaped before it goes into the page.
		assertTrue(page().contains("Hello &lt;b&gt;"));
		assertFalse(viewer.findViewById(R.id.buttonAttachment1).isEnabled());
		assertFalse(viewer.findViewById(R.id.buttonSignature).isEnabled());
		phone.rotate();
		// Leaving with home after a rotation finishes the viewer rather than keeping it.
		assertTrue(phone.home().isFinishing());
	}

	@Test
	public void cancelledPassphraseFailsDecryption() throws Exception {
		phone.view(phone.file("m.asc", Pgp.message(Pgp.key("alice"), "", "Hello", null)));
		phone.answer(Phone.dialog(null), null, AlertDialog.BUTTON_NEGATIVE);
		Phone.dialog(R.string.FailedDecryption);
		assertTrue(page().startsWith("Error:"));

		// the back key on the dialog cancels it too
		phone.view(phone.file("m.asc", Pgp.message(Pgp.key("alice"), "", "Hello", null)));
		// back(Dialog) waits until the app thread is blocked on the answer before pressing back.
		phone.back(Phone.dialog(null));
		Phone.dialog(R.string.FailedDecryption);
	}

	@Test
	public void libraryErrorShowsInPage() throws Exception {
		// Armor that can't be parsed fails before any passphrase is asked for.
		phone.view(phone.file("m.asc", "-----BEGIN PGP MESSAGE-----\n\nnot armor\n-----END PGP MESSAGE-----\n".getBytes()));
		Phone.dialog(R.string.FailedDecryption);
		assertTrue(page().startsWith("Error:"));
	}

	@Test
	public void tooLargeBodyShowsDialog() throws Exception {
		// 400001 characters decode into a body that the viewer refuses, which the too-large dialog
		// reports.
		view("x".repeat(400001), "alice-pass");
		Phone.dialog(R.string.DecodedBodyTooLarge);
	}

	@Test
	public void signatureInfoTellsSignerOrUnsigned() throws Exception {
		phone.prefs(ViewerUtils.GENERAL_PREFS_NAME).edit().putBoolean(ViewerUtils.SIGNATURE_VERIFICATION, true).commit();
		// bob's public key is held, so his signature can be checked without a server.
		phone.hold(Pgp.armor(Pgp.key("bob"), false));
		phone.view(phone.file("s.asc", Pgp.message(Pgp.key("alice"), "", "signed", Pgp.key("bob"))));
		phone.answer(Phone.dialog(null), "alice-pass", AlertDialog.BUTTON_POSITIVE);
		Phone.await(() -> page() != null);
		assertTrue(phone.current.get().findViewById(R.id.buttonSignature).isEnabled());
		assertTrue(phone.click(R.id.buttonSignature) instanceof SignatureInfoActivity);
		// The key ID shown is that of bob's signing subkey, as 16 uppercase hex digits.
		assertTrue(phone.text(R.id.webviewsignatureinfo).startsWith(String.format("Good signature from bob (key ID %016X)", Pgp.signingKey(Pgp.key("bob")).getKeyID())));
		assertTrue(phone.click(R.id.buttonMessage) instanceof MessageViewerActivity);
		Phone.await(() -> page() != null);

		// the passphrase is cached since the first message
		phone.view(phone.file("m.asc", Pgp.message(Pgp.key("alice"), "", "plain", null)));
		Phone.await(() -> page() != null);
		phone.click(R.id.buttonSignature);
		assertEquals(ViewerUtils.MESSAGE_NOT_SIGNED, phone.text(R.id.webviewsignatureinfo));
		phone.rotate();
		assertTrue(phone.home().isFinishing());
	}
}
