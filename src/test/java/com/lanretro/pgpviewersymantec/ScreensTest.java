package com.lanretro.pgpviewersymantec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens that need no enrollment: first start, enrollment input, menu and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Phone phone = new Phone();

	@Test
	public void firstStartShowsEulaThenSetupThenEnroll() {
		InitialEULAActivity eula = (InitialEULAActivity) phone.launch();
		assertTrue(Phone.page((WebView) eula.findViewById(R.id.webView1)).contains("License"));
		assertTrue(phone.click(R.id.button1) instanceof SetupActivity);
		assertTrue(phone.text(R.id.textView2).contains("Next"));
		assertTrue(phone.click(R.id.button2) instanceof EnrollActivity);
		System.out.println(Phone.describe(phone.current.get()));
	}
}
