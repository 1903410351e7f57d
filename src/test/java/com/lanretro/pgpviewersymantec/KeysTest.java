/*
 * Checks the key screen through Phone. Viewing armored key files imports them into the library and
 * lists them in rows under a header row, with one icon for public keys and another for secret
 * keys. A long press asks to delete a key and then reports success or failure. The helpers read
 * rows only after Robolectric has created the list's child views.
 */
package com.lanretro.pgpviewersymantec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import pgpstub.PgpLibrary;

/** Key import, the key list and key deletion. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {

	private final Phone phone = new Phone();

	private View row(int position) {
		ListView list = phone.current.get().findViewById(R.id.keyListView1);
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/**
	 * The icon is checked by the drawable resource it was made from.
	 */
	private void assertRow(int position, String keyId, String name, int icon) {
		View row = row(position);
		assertEquals(keyId, ((TextView) row.findViewById(R.id.txtKeyID)).getText().toString());
		assertEquals(name, ((TextView) row.findViewById(R.id.txtKeyName)).getText().toString());
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.imgKeyIcon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void importedKeysAreListed() throws Exception {
		assertTrue(phone.view(phone.file("bob.asc", Pgp.armor(Pgp.key("bob"), false))) instanceof KeyViewActivity);
		assertEquals(phone.app.getString(R.string.SuccessImportKeyMessageInfo), Phone.toast());
		// Row 0 is the header, so the first key is row 1. bob's public certificate gets key_icon,
		// while alice's secret ring gets keys_icon.
		assertRow(1, Pgp.id(Pgp.key("bob")), "bob", R.drawable.key_icon);

		phone.view(phone.file("alice.asc", Pgp.armor(Pgp.key("alice"), true)));
		assertRow(2, Pgp.id(Pgp.key("alice")), "alice", R.drawable.keys_icon);

		// a content stream that arrives in two parts
		byte[] carol = Pgp.armor(Pgp.key("carol"), false);
		Uri uri = Uri.parse("content://mail/attachment/1");
		// The first read returns at most 100 bytes, so the import has to keep reading to the end
		// of the stream to get the whole key.
		shadowOf(phone.app.getContentResolver()).registerInputStream(uri,
				new SequenceInputStream(new ByteArrayInputStream(carol, 0, 100), new ByteArrayInputStream(carol, 100, carol.length - 100)));
		phone.start(new Intent(Intent.ACTION_VIEW, uri));
		assertEquals(phone.app.getString(R.string.SuccessImportKeyMessageInfo), Phone.toast());

		String broken = "-----BEGIN PGP PUBLIC KEY BLOCK-----\n\nbroken\n-----END PGP PUBLIC KEY BLOCK-----\n";
		assertTrue(phone.view(phone.file("broken.asc", broken.getBytes())) instanceof KeyViewActivity);
		assertEquals(phone.app.getString(R.string.FailedtoImportKeyMessageInfo), Phone.toast());
	}

	private void longPress(int position) {
		ListView list = phone.current.get().findViewById(R.id.keyListView1);
		// Calls the long-click listener directly with the row view, position and item ID, as a
		// long press would.
		list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, list.getItemIdAtPosition(position));
	}

	@Test
	public void longPressDeletesKey() throws Exception {
		phone.view(phone.file("bob.asc", Pgp.armor(Pgp.key("bob"), false)));
		phone.view(phone.file("alice.asc", Pgp.armor(Pgp.key("alice"), true)));
		longPress(1);
		// the library is busy: the screen still answers, with the please-wait dialog
		synchronized (PgpLibrary.class) {
			// While this thread holds PgpLibrary's class lock, the yes press must still return and
			// the count must still read 2, so the deletion hasn't gone through yet.
			phone.press(Phone.dialog(R.string.deletekeyorancel), AlertDialog.BUTTON_POSITIVE);
			assertEquals(2, phone.prefs(ViewerUtils.GENERAL_PREFS_NAME).getInt(ViewerUtils.KEY_COUNT, 0));
		}
		// Once the lock is released, the success dialog's button returns to a list of the header
		// and alice.
		KeyViewActivity keys = (KeyViewActivity) phone.press(Phone.dialog(R.string.SuccessfulKeyDeletion), AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, ((ListView) keys.findViewById(R.id.keyListView1)).getCount());
		assertRow(1, Pgp.id(Pgp.key("alice")), "alice", R.drawable.keys_icon);

		// a listed key that the library doesn't hold
		phone.prefs(ViewerUtils.GENERAL_PREFS_NAME).edit().putInt("KeyCount", 2).putString("Key2", "00000000000000AB:false:gone").commit();
		phone.current.get().startActivity(phone.current.get().getIntent());
		phone.follow();
		longPress(2);
		phone.press(Phone.dialog(R.string.deletekeyorancel), AlertDialog.BUTTON_POSITIVE);
		phone.press(Phone.dialog(R.string.FailedKeyDeletion), AlertDialog.BUTTON_POSITIVE);
		// the header row holds no key
		longPress(0);
		phone.press(Phone.dialog(R.string.deletekeyorancel), AlertDialog.BUTTON_POSITIVE);
		Phone.dialog(R.string.FailedKeyDeletion);
		// Back from the key list returns to settings.
		assertTrue(phone.back() instanceof SettingsActivity);
	}
}
