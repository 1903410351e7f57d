/*
 * Drives enrollment against EnrollServer, an HTTPS server started for each test on a free port,
 * with a users file of name:password lines. The tests check what the server and the app leave
 * behind. enroll clicks from the first start to the network settings, continueTls accepts the
 * certificate warning that each TLS connection raises, and viewMessage decrypts a message, also
 * answering the TLS warning when a signer key must be fetched. One test routes through a small
 * CONNECT relay to check the proxy credentials that are sent.
 */
package com.lanretro.pgpviewersymantec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;

import pgpstub.EnrollServer;

/** Enrollment with the enrollment server stand-in, directly and through a proxy, and signer keys from it. */
@RunWith(RobolectricTestRunner.class)
public class EnrollTest {

	private final Phone phone = new Phone();
	/**
	 * Holds the users file and the keys folder that the server reads and writes.
	 */
	private File dir;
	private HttpsServer server;
	private String address;

	@Before
	public void startServer() throws Exception {
		dir = Files.createTempDirectory("enroll").toFile();
		Files.write(new File(dir, "users").toPath(), "alice:pw1\ncarol:carol-pass\n".getBytes());
		// Port 0 lets the system pick a free port; the address is then read back from the bound
		// server.
		server = EnrollServer.start(0, new File(dir, "users"));
		address = "localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** From the first start to the network settings, with that password. */
	private void enroll(String password) {
		phone.launch();
		phone.click(R.id.button1);
		phone.click(R.id.button2);
		phone.type(R.id.pgpserver, address);
		phone.type(R.id.username, "alice");
		phone.type(R.id.password, password);
		phone.click(R.id.button4);
	}

	private void continueTls() {
		phone.answer(Phone.dialog(R.string.TLSWarningTitle), null, AlertDialog.BUTTON_POSITIVE);
	}

	private String viewMessage(PGPSecretKeyRing to, PGPSecretKeyRing signer, String passphrase) throws Exception {
		phone.view(phone.file("m.asc", Pgp.message(to, "", "for alice", signer)));
		phone.answer(Phone.dialog(null), passphrase, AlertDialog.BUTTON_POSITIVE);
		if (signer != null)
			continueTls();
		WebView body = phone.current.get().findViewById(R.id.webviewmessagebody);
		Phone.await(() -> Phone.page(body) != null);
		return Phone.page(body);
	}

	@Test
	public void enrollsWithoutProxyAndViewsMessagesToTheKey() throws Exception {
		enroll("pw1");
		phone.click(R.id.button6);
		continueTls();
		Phone.await(() -> phone.follow() instanceof SettingsActivity);
		assertEquals(address, phone.text(R.id.pgpservervalue));
		PGPSecretKeyRing delivered;
		// The server wrote alice's new key ring here. The message is encrypted to that ring and
		// opened with the enrollment password.
		try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(new File(dir, "keys/alice.asc")))) {
			delivered = new PGPSecretKeyRing(in, new BcKeyFingerprintCalculator());
		}
		assertTrue(viewMessage(delivered, null, "pw1").contains("for alice"));
	}

	@Test
	public void refusedEnrollmentFailsAndDropsHash() throws Exception {
		enroll("pw1");
		phone.click(R.id.button6);
		// Refusing the certificate ends the enrollment with the failure dialog.
		phone.answer(Phone.dialog(R.string.TLSWarningTitle), null, AlertDialog.BUTTON_NEGATIVE);
		phone.press(Phone.dialog(R.string.FailedEnrollment), AlertDialog.BUTTON_POSITIVE);

		// A hash is stored before a second attempt with a wrong password, and that failing attempt
		// must remove it.
		phone.prefs(ViewerUtils.GENERAL_PREFS_NAME).edit().putString(ViewerUtils.PREF_HASH, "0000").commit();
		phone.click(R.id.button5);
		phone.type(R.id.password, "wrong");
		phone.click(R.id.button4);
		phone.click(R.id.button6);
		continueTls();
		Phone.dialog(R.string.FailedEnrollment);
		assertFalse(phone.prefs(ViewerUtils.GENERAL_PREFS_NAME).contains(ViewerUtils.PREF_HASH));
	}

	@Test
	public void enrollsThroughProxy() throws Exception {
		// A one-element array lets the relay thread hand back the header it saw.
		String[] authorization = new String[1];
		try (ServerSocket proxy = relay(authorization)) {
			enroll("pw1");
			phone.current.get().findViewById(R.id.proxyserverYes).performClick();
			phone.click(R.id.button6);
			phone.type(R.id.proxyserver, "localhost");
			phone.type(R.id.portnum, String.valueOf(proxy.getLocalPort()));
			phone.type(R.id.proxyusername, "puser");
			phone.type(R.id.proxypassword, "ppass");
			// With the proxy set to yes, button6 leads to the proxy fields and button8 submits
			// them.
			phone.click(R.id.button8);
			continueTls();
			Phone.await(() -> phone.follow() instanceof SettingsActivity);
		}
		assertEquals(phone.app.getString(R.string.SKMPassphraseChanged), Phone.toast());
		assertEquals("localhost", phone.text(R.id.proxyservervalue));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("puser:ppass".getBytes()), authorization[0]);
	}

	/** A tiny HTTP proxy on this machine that relays one CONNECT and keeps its Proxy-Authorization. */
	private ServerSocket relay(String[] authorization) throws Exception {
		ServerSocket proxy = new ServerSocket(0);
		new Thread(() -> {
			try (Socket client = proxy.accept()) {
				StringBuilder head = new StringBuilder();
				InputStream in = client.getInputStream();
				// Reads one byte at a time up to the blank line that ends the request head, so any
				// bytes after it stay in the stream for the tunnel.
				while (head.indexOf("\r\n\r\n") < 0)
					head.append((char) in.read());
				// Keeps what follows the 21 characters of "Proxy-Authorization: ", that is, the
				// scheme and the encoded credentials. If there are several such lines, the last
				// one wins.
				for (String line : head.toString().split("\r\n"))
					if (line.startsWith("Proxy-Authorization: "))
						authorization[0] = line.substring(21);
				// The request line is CONNECT host:port HTTP/1.1. Its second word split at the
				// colon gives host and port; for example, localhost:8443 gives localhost and 8443.
				String[] target = head.toString().split(" ")[1].split(":");
				try (Socket upstream = new Socket(target[0], Integer.parseInt(target[1]))) {
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					// Client-to-server bytes are copied on a second thread while this thread
					// copies the replies back, until either side closes.
					new Thread(() -> pipe(in, upstream)).start();
					upstream.getInputStream().transferTo(client.getOutputStream());
				}
			} catch (Exception e) {
				// the test sees the failed enrollment
			}
		}).start();
		return proxy;
	}

	private static void pipe(InputStream in, Socket to) {
		try {
			in.transferTo(to.getOutputStream());
		} catch (Exception e) {
			// the other side closed
		}
	}

	@Test
	public void asksPassphraseWhenPasswordNoLongerUnlocksKey() throws Exception {
		// alice's key is already on the server, locked with alice-pass, so the enrollment password
		// can't open it and the app asks for its passphrase. Afterwards the key opens with pw1,
		// hence the changed-passphrase toast.
		new File(dir, "keys").mkdirs();
		Files.write(new File(dir, "keys/alice.asc").toPath(), Pgp.armor(Pgp.key("alice"), true));
		enroll("pw1");
		phone.click(R.id.button6);
		continueTls();
		phone.answer(Phone.dialog(null), "alice-pass", AlertDialog.BUTTON_POSITIVE);
		Phone.await(() -> phone.follow() instanceof SettingsActivity);
		assertEquals(phone.app.getString(R.string.SKMPassphraseChanged), Phone.toast());
		assertTrue(viewMessage(Pgp.key("alice"), null, "pw1").contains("for alice"));
	}

	@Test
	public void signerKeyComesFromServer() throws Exception {
		new File(dir, "keys").mkdirs();
		// Only alice's key is held, so checking carol's signature needs carol's key from the
		// server, which raises the TLS warning that viewMessage answers.
		Files.write(new File(dir, "keys/carol.asc").toPath(), Pgp.armor(Pgp.key("carol"), true));
		phone.enrolled(address, Pgp.armor(Pgp.key("alice"), true));
		phone.prefs(ViewerUtils.GENERAL_PREFS_NAME).edit().putBoolean(ViewerUtils.SIGNATURE_VERIFICATION, true).commit();
		viewMessage(Pgp.key("alice"), Pgp.key("carol"), "alice-pass");
		phone.click(R.id.buttonSignature);
		assertTrue(phone.text(R.id.webviewsignatureinfo).startsWith("Good signature from carol"));
	}
}
