/*
 * Checks attachment handling through Phone, starting from the enrolled state with alice's secret
 * key held. A MIME message lists its attachments and opens them as VIEW intents for other apps. A
 * message holding a single literal file goes straight to the attachment list. Leaving the viewers
 * clears decrypted files from tmp. PGP armor on the clipboard is viewed at launch, and other
 * clipboard text leads to settings.
 */
package com.lanretro.pgpviewersymantec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Attachments, the clipboard and the cleanup of decrypted files. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

	/**
	 * A multipart body with a text part and two attachments: notes.log as plain text and data.xyz
	 * as a base64 octet-stream. The text part becomes the page and the list should show two rows.
	 */
	private static final String MIME = "MIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"b\"\n\n"
			+ "--b\nContent-Type: text/plain\n\nSee the files.\n"
			+ "--b\nContent-Type: text/plain\nContent-Disposition: attachment; filename=\"notes.log\"\n\nlog line\n"
			+ "--b\nContent-Type: application/octet-stream\nContent-Disposition: attachment; filename=\"data.xyz\"\n"
			+ "Content-Transfer-Encoding: base64\n\nAAEC\n--b--\n";

	private final Phone phone = new Phone();

	@Before
	public void enroll() throws Exception {
		phone.enrolled("localhost:1", Pgp.armor(Pgp.key("alice"), true));
	}

	/**
	 * Robolectric doesn't lay out list rows by itself; populateItems creates the child views that
	 * getChildAt and performItemClick need.
	 */
	private ListView list() {
		ListView list = ((AttachmentViewerActivity) phone.current.get()).getListView();
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * follow collects the intent that the click starts. Intents without a component land in
	 * external, so the last one there is what a tap opened, or null if none was ever sent.
	 */
	private Intent tap(int row) {
		list().performItemClick(list().getChildAt(row), row, row);
		phone.follow();
		return phone.external.isEmpty() ? null : phone.external.get(phone.external.size() - 1);
	}

	@Test
	public void mimeMessageListsAndOpensAttachments() throws Exception {
		phone.view(phone.file("m.asc", Pgp.message(Pgp.key("alice"), "", MIME, null)));
		phone.answer(Phone.dialog(null), "alice-pass", AlertDialog.BUTTON_POSITIVE);
		WebView body = phone.current.get().findViewById(R.id.webviewmessagebody);
		Phone.await(() -> Phone.page(body) != null);
		assertTrue(Phone.page(body).contains("See the files."));
		assertTrue(phone.current.get().findViewById(R.id.buttonAttachment1).isEnabled());
		assertTrue(phone.click(R.id.buttonAttachment1) instanceof AttachmentViewerActivity);
		assertEquals(2, list().getCount());
		assertEquals("notes.log", list().getItemAtPosition(0));

		Intent open = tap(0);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		// The attachment was written to a file whose path the intent carries. Its text ends with a
		// newline, hence the trim.
		assertEquals("log line", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath())).trim());

		// a text filter leaves only the second attachment
		((ArrayAdapter<?>) list().getAdapter()).getFilter().filter("d");
		// The filter publishes its results through the main looper, so the count drops only after
		// await has idled it.
		Phone.await(() -> list().getCount() == 1);
		assertTrue(tap(0).getData().getPath().endsWith("data.xyz"));

		// From here on, Robolectric fails startActivity for intents that no activity resolves,
		// which makes the viewer show its launch-failure dialog.
		shadowOf(phone.app).checkActivities(true);
		tap(0);
		Phone.dialog(R.string.FailedtoLaunchAttachmetnErrorMessageInfo);
		phone.rotate();
		assertTrue(phone.home().isFinishing());
		// After a rotation and leaving with home, the viewer is finishing and tmp holds a single
		// entry.
		assertEquals(1, new File(phone.app.getFilesDir(), "tmp").list().length);
	}

	@Test
	public void fileOnlyMessageOpensListAndLeavingDeletesDecryptedFiles() throws Exception {
		// A non-empty literal file name makes the content a file rather than text. Decryption
		// therefore leads to the attachment list, with the message button turned off.
		phone.view(phone.file("m.asc", Pgp.message(Pgp.key("alice"), "report.pdf", "%PDF", null)));
		phone.answer(Phone.dialog(null), "alice-pass", AlertDialog.BUTTON_POSITIVE);
		Phone.await(() -> phone.follow() instanceof AttachmentViewerActivity);
		assertFalse(phone.current.get().findViewById(R.id.buttonMessage).isEnabled());
		assertEquals("report.pdf", list().getItemAtPosition(0));
		File tmp = new File(phone.app.getFilesDir(), "tmp");
		assertTrue(new File(tmp, "report.pdf").exists());
		phone.back();
		String[] left = tmp.list();
		assertEquals(1, left.length);
		assertTrue(left[0].endsWith(".pgp"));
	}

	private void clip(String text) {
		((ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
	}

	@Test
	public void clipboardMessageIsViewed() throws Exception {
		String armor = new String(Pgp.message(Pgp.key("alice"), "", "From the clipboard", null));
		// The armor comes after other text and every line gains a trailing space, so detection has
		// to look past both.
		clip("Forwarded mail:\n" + armor.replace("\n", " \n"));
		assertTrue(phone.launch() instanceof MessageViewerActivity);
		phone.answer(Phone.dialog(null), "alice-pass", AlertDialog.BUTTON_POSITIVE);
		WebView body = phone.current.get().findViewById(R.id.webviewmessagebody);
		Phone.await(() -> Phone.page(body) != null);
		assertTrue(Phone.page(body).contains("From the clipboard"));
		phone.back();
		// The clipboard text is kept as tmp/clipboard, even after leaving the viewer.
		assertTrue(new File(phone.app.getFilesDir(), "tmp/clipboard").exists());
	}

	@Test
	public void otherClipboardTextGoesToSettings() throws Exception {
		clip("just some text");
		assertTrue(phone.launch() instanceof SettingsActivity);
		// Armor markers around a body that isn't a message still lead to settings, with the
		// no-content toast.
		clip("-----BEGIN PGP MESSAGE-----\nnot a message\n-----END PGP MESSAGE-----");
		assertTrue(phone.launch() instanceof SettingsActivity);
		assertEquals(phone.app.getString(R.string.FoundNoPGPContent), Phone.toast());
	}
}
