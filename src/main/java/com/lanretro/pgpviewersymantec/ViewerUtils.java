/*
 * Holds the constants the activities share (preference file names and keys, PGP armor markers,
 * product strings) together with static helpers for temporary file names, deleting decrypted
 * output and filtering text. Cleanup reads the attachment count from the message preferences file
 * and walks both the attachment paths and the files/tmp directory under the app's data directory.
 * All members are static, and no state is kept between calls.
 */
package com.lanretro.pgpviewersymantec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewerUtils {
	// Constants
	public static final String PRODUCTVERSION = "1.0.3";
	public static final int PRODUCTVERSIONCODE = 39;
	public static final String PREV_PRODUCTVERSION = "1.0.2";
	public static final int PREV_PRODUCTVERSIONCODE = 38;
	public static final String PRODUCTNAME = "Symantec PGP Viewer for Android";
	public static final String PGPPROXYPORTNUMBER = "proxyServerPort";
	public static final String PGPPROXYSERVERNAME = "proxyServerHostname";
	public static final String PGPPROXYSERVERUSERNAME = "proxyServerUsername";
	public static final String PGPUNSERVERNAME = "pgpStamp";

	public static final String GNUPGBUFFER_START = "hQEM";
	public static final String GNUPG_OPAQUE_BUFFER_START = "owGb";
	public static final String GNUPG_BLACKBERRY_BUFFER_START = "wcBM";
	public static final String PGP_ENCODED_DATA_HEADER = "-----BEGIN PGP";
	public static final String PGP_PRIVATE_KEY_DATA_HEADER = "-----BEGIN PGP PRIVATE";
	public static final String PGP_PUBLIC_KEY_DATA_HEADER = "-----BEGIN PGP PUBLIC";
	public static final String PGP_MESSAGE_HEADER = "-----BEGIN PGP MESSAGE-----";
	public static final String PGP_MESSAGE_FOOTER = "-----END PGP MESSAGE-----";
	public static final String PGP_ARMOR_BLOCK_BUFFER_START = "qANQ";
	public static final String PGP_CHARSET = "Charset:";
	public static final String PGP_TEMP_FILE_PREFIX = "pgp";
	public static final String PGP_TEMP_FILE_EXT = ".pgp";
	public static final String PGP_TEMP_FILE_VAR_NAME = "tmpFilename";
	public static final String GENERAL_PREFS_NAME = "SharedGeneralPrefs";
	public static final String MSG_PREFS_NAME = "SharedMsgInfoPrefs";
	public static final String PASSPHRASE_PREFS_NAME = "SharedPassCachePrefs";
	public static final String LDAPUSERNAME = "LDAPUserName";
	public static final String LDAPUSERPASSWORD = "LDAPPassword";
	public static final String ANDROID_UNIQUE_ID = "AndroidID";
	/**
	 * Same string as GENERAL_PREFS_NAME, so both names open one preferences file.
	 */
	public static final String PREFS_NAME = "SharedGeneralPrefs";
	public static final String ENROLLING_WITH_UNIVERSAL_SERVER = "Enrolling with PGP Universal Server";
	public static final String ENROLLMENT_PLEASE_WAIT = "Please Wait...";
	public static final String DIALOGBOX_OK_BUTTON = "OK";
	public static final String CONFIRM_ENROLLMENT = "Confirm Enrollment!";
	public static final String CONFIRM_ENROLLMENT_POSITIVE_BUTTON = "Continue";
	public static final String CONFIRM_ENROLLMENT_NEGATIVE_BUTTON = "Cancel";
	public static final String PREF_HASH = "prefsHash";
	public static final String IS_MESSAGE_SIGNED = "IsSigned";
	public static final String ATT_COUNT = "AttCount";
	public static final String ATT_PATH_PREFIX = "AttPath";
	public static final String ATT_NAME_PREFIX = "Att"; // To retrieve original
														// attachment name
														// information
	public static final String FAILED_TO_VERIFY_SIGNATURE = "Failed to verify signature";
	public static final String ENCRYPTED_ERROR_REASON_HEADER = "Error:";
	public static final String ENCRYPTION_ERROR_HEADER = "915041212";
	public static final String EMPTY_DECRYPTED_BODY = "<HTML><HEAD><TITLE>BARRINGTON</TITLE></HEAD>"
			+ "<BODY>Contents of the PGP encrypted file are listed in attachments</BODY></HTML>";
	public static final String USEPROXYSERVER = "useProxyServer";
	public static final String TLS_CERT = "TLS_CERT_VERIFICATION";
	public static final String TLS_VERIFICATION = "TLS_VERIFICATION";
	// Preference Variables
	public static final String LAST_VERSION_RUN_VERSION_CODE = "LastVersionRunVersionCode";
	public static final String LAST_VERSION_RUN_VERSION_NAME = "LastVersionRunVersionName";
	public static final String CLEAR_PASSPHRASE = "ClearPassphrase";
	public static final String RESET_SERVER = "ResetServerConnection";
	public static final String SIGNATURE_VERIFICATION = "SignatureVerification";
	public static final String SKM_KEY_LDAP_PASSWORD = "SKM_KEY_LDAP_PASSWORD";
	public static final String EULAFILE = "eula_ViewerAndroid.html";
	// This is the file where the extracted clip-board data gets stored
	public static final String CLIPBOARD_TMP_FILE = "tmp/clipboard";
	// Online help file
	public static final String ONDEVICEHELP = "help/en-US/ViewerHelpText.html";
	public static final String MESSAGE_NOT_SIGNED = "Message Was Not Signed";
	/**
	 * Same string as MSG_PREFS_NAME, so this and MSG_PREFS_NAME name one file: the signature
	 * screen reads IS_MESSAGE_SIGNED from it and cleanup reads ATT_COUNT from it.
	 */
	public static final String MSG_LEVEL_PREFS_NAME = "SharedMsgInfoPrefs";
	public static final String ISEMPTYDECRYPTEDMESSAGEBODY = "IsEmptyDecryptedMessageBody";
	public static final String IS_UPGRADE = "IsUpgrade";
	public static final String KEY_COUNT = "KeyCount";
	public static final String KEY_NAME_PREFIX = "Key";
	public static final int MAX_DECIDED_BODY_SIZE = 400000;
	public static final int HEADER_SIZE_TO_READ = 1000;
	// Setup Instructions shown onscreen to user
	public static final String SETUPINSTRUCTIONS = "setup_instructions";

	/**
	 * Makes the back key or a tap outside a dialog act as its Cancel button, so a thread that
	 * waits for the answer is woken.
	 */
	public static final DialogInterface.OnCancelListener CANCEL_AS_NEGATIVE_BUTTON = new DialogInterface.OnCancelListener() {
		// Attach this only to an AlertDialog that has a negative button, because the dialog is
		// cast and that button is clicked to run its handler.
		public void onCancel(DialogInterface dialog) {
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
	};
	
	/**
	 * Appends numDigits random decimal digits between the prefix and the extension; for example,
	 * numDigits 3 might give "pgp407.pgp". With zero or a negative count the result is "pgp.pgp".
	 * The name is not checked against existing files.
	 */
	public static String genRandomPGPTempFilename(int numDigits) {
		Random random_gen = new Random();
		String sRandomNumber = PGP_TEMP_FILE_PREFIX;
		for (int i = 0; i < numDigits; i++) {
			sRandomNumber += Integer.toString(random_gen.nextInt(10));
		}

		return sRandomNumber + PGP_TEMP_FILE_EXT;
	}

	/**
	 * Deletes the decrypted output in two stages. First it deletes the attachments at indexes 0 to
	 * ATT_COUNT-1, and a count of 0 or a missing key skips this loop. Then it deletes the
	 * remaining decrypted files in files/tmp.
	 */
	public static void cleanupDecryptedAttachmentsAndMessages(Context context) {
		SharedPreferences msgLvlPrefs = context.getSharedPreferences(
				ViewerUtils.MSG_PREFS_NAME, 0);
		int iAttCount = msgLvlPrefs.getInt(ViewerUtils.ATT_COUNT, 0);
		// Delete the decrypted attachments
		for (int iCount = 0; iCount < iAttCount; iCount++) {
			// TODO: Validate whether it is really required to cleanup the
			// attachments
			String mstrAttPath = AppSplashActivity.sGetInstance().getAttachment(iCount);
			File fAttachment = new File(mstrAttPath);
			// A path whose file is already gone is skipped, and a failed delete is not reported.
			if (fAttachment.exists()) {
				fAttachment.delete();
			}
		}
		// Cleanup the decrypted message
		File cacheDir = context.getCacheDir();
		// The cache directory's parent is the app's data directory, so this resolves to the
		// files/tmp folder that sits beside cache.
		File dataDir = new File(cacheDir.getParent());
		File file = new File(dataDir.getAbsolutePath(), "files/tmp");
		if (file.exists()) {
			deleteDecryptedEncodedMessage(file);
		}
	}

	// Deletes every file in the directory except .pgp files and the clipboard file
	public static void deleteDecryptedEncodedMessage(File aDirectory) {
		Pattern r;
		// Builds a regex that matches a name ending in the extension text (the regex dot matches
		// any one character) or a name containing "clipboard" anywhere, because find() searches
		// the whole name.
		String pattern = "(" + PGP_TEMP_FILE_EXT + "$)|(clipboard)";
		r = Pattern.compile(pattern);
		// Only the direct entries are examined. The caller's exists() check matters because
		// listFiles on a missing path returns null. A non-empty subdirectory whose name does not
		// match fails to delete, and that failure is ignored.
		for (File file : aDirectory.listFiles()) {
			String fileName = file.getName();
			Matcher m = r.matcher(fileName);
			if (!m.find()) {
				file.delete();
			}
		}
	}

	public static String stripNonprintableASCIIChars(String s) {

		int length = s.length();
		// The output never exceeds the input length, so this buffer cannot overflow.
		char[] newChars = new char[length + 1];
		int newLen = 0;
		for (int j = 0; j < length; j++) {
			int ch = s.charAt(j);
			// PGP allowed Ascii min code 32 max code 126
			if (ch != 0) {
				// retain tab
				if (ch == 9) {
					newChars[newLen] = (char) ch;
					newLen++;
				} else {
					// retain new lines
					if (ch == 10) {
						newChars[newLen] = (char) ch;
						newLen++;
					} else {
						if (ch >= 32 && ch <= 126) {
							newChars[newLen] = (char) ch;
							newLen++;
						}
					}
				}
			}

		}
		// Only the first newLen characters hold kept input, and the rest of the buffer is ignored.
		return new String(newChars, 0, newLen);
	}

}
