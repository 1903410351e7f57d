/*
 * Runs the app once for a person to read. Phone starts it from the launcher or as a VIEW of the
 * -Dview file and prints each screen as it comes up. When a message viewer ends up in front, the
 * test polls until its page or its passphrase dialog appears and then prints the final screen.
 */
package com.lanretro.pgpviewersymantec;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start (see README): runs the app from AppSplashActivity as the launcher would, or as a VIEW of
 * the file given in -Dview, and prints each screen that it brings up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		phone.print = true;
		String view = System.getProperty("view");
		Activity front = view == null ? phone.launch() : phone.view(new File(view).getAbsoluteFile());
		if (front instanceof MessageViewerActivity) {
			// it decrypts on a thread: give it a moment to show its page or ask for the passphrase
			long end = System.currentTimeMillis() + 5000;
			// The loop stops after 5 seconds at most, or as soon as the page is loaded or a dialog
			// with the passphrase field is showing. Idling the looper lets the decrypting thread's
			// posted work run.
			while (System.currentTimeMillis() < end && Phone.page((WebView) front.findViewById(R.id.webviewmessagebody)) == null
					&& (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.EditText_PassPhrase) == null)) {
				Thread.sleep(50);
				Phone.idle();
			}
			System.out.print(Phone.describe(phone.follow()));
		}
	}
}
