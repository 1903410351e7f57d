/*
 * Drives the app's activities under Robolectric, and every start goes through AppSplashActivity.
 * follow then takes each activity the app has started and sets it up. It pauses, stops and, if
 * finishing, destroys the one it covers, while intents without a component are set aside.
 * Background work posts to the main looper, so await idles it until a condition holds, and answer
 * first waits until an app thread blocks on the dialog. The remaining methods type, click, read
 * pages and toasts, seed an enrolled state and print screens.
 */
package com.lanretro.pgpviewersymantec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import pgpstub.PgpLibrary;

/**
 * Runs the app in Robolectric as a phone would: starts AppSplashActivity the way the launcher or a
 * VIEW intent does, and brings up each activity that the app starts in turn, pausing and stopping
 * the one it covers. Intents for other apps are kept in {@link #external}.
 */
public class Phone {

	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Intents without a component, meant for other apps, kept in the order they were started.
	 */
	public final List<Intent> external = new ArrayList<>();
	/**
	 * The activity in front; replaced each time follow brings up a new one.
	 */
	public ActivityController<? extends Activity> current;
	/** When set, each screen is printed as it comes up. */
	public boolean print;

	public Activity launch() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	public Activity view(File file) {
		return start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
	}

	public Activity start(Intent intent) {
		// The intent's action and data stay as given; only the target becomes the splash screen.
		intent.setClass(app, AppSplashActivity.class);
		current = Robolectric.buildActivity(AppSplashActivity.class, intent).setup();
		return follow();
	}

	/** Brings up the activities started since the last call, in turn; returns the one in front. */
	@SuppressWarnings("unchecked")
	public Activity follow() {
		Intent next;
		// Runs queued main-thread work first, so that any starts it posts are already recorded.
		idle();
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() == null) {
				external.add(next);
				continue;
			}
			ActivityController<? extends Activity> covered = current;
			// The covered activity pauses before the new one is set up and stops after it, the
			// order Android uses when one screen replaces another.
			covered.pause();
			try {
				current = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			covered.stop();
			// Only finishing activities are destroyed; others are left stopped.
			if (covered.get().isFinishing())
				covered.destroy();
			idle();
			if (print)
				System.out.print(describe(current.get()));
		}
		return current.get();
	}

	public Activity back() {
		current.get().onBackPressed();
		// When back finishes the screen and starts nothing, the screen is torn down here; if
		// something was started, follow covers it instead.
		if (current.get().isFinishing() && shadowOf(app).peekNextStartedActivity() == null)
			current.pause().stop().destroy();
		return follow();
	}

	/** Turns the phone to landscape. */
	public void rotate() {
		Configuration turned = new Configuration(current.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		current.configurationChange(turned);
	}

	/** Leaves the app with the home key: the screen in front pauses and stops. */
	public Activity home() {
		return current.pause().stop().get();
	}

	public Activity click(int id) {
		current.get().findViewById(id).performClick();
		return follow();
	}

	public void type(int id, String text) {
		((EditText) current.get().findViewById(id)).setText(text);
	}

	public String text(int id) {
		return ((TextView) current.get().findViewById(id)).getText().toString();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, to which the app's background threads post, until the condition holds. */
	public static void await(BooleanSupplier condition) {
		// Gives up with an AssertionError after 60 seconds. It checks every 20 ms and idles the
		// main looper between checks so that posted results arrive.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	/** Waits for the app's dialog with that title, or for a passphrase dialog when the title is null. */
	public static Dialog dialog(String title) {
		await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Only a showing dialog counts. With no title it must hold the passphrase field;
			// otherwise its title must match exactly.
			return d != null && d.isShowing() && (title == null ? d.findViewById(R.id.EditText_PassPhrase) != null : title.equals(dialogTitle(d)));
		});
		return ShadowDialog.getLatestDialog();
	}

	public static Dialog dialog(int title) {
		return dialog(RuntimeEnvironment.getApplication().getString(title));
	}

	public static String dialogTitle(Dialog d) {
		// Dialogs other than AlertDialog have no title that can be read here, so they compare as
		// empty.
		return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : "";
	}

	/** Answers a dialog that an app thread waits on: types the text, if any, and presses the button. */
	public Activity answer(Dialog d, String text, int button) {
		// Waits until some thread is in WAITING with a com.lanretro frame on its stack, so the
		// press comes while the app is waiting for it.
		await(Phone::appThreadWaits);
		if (text != null)
			((EditText) d.findViewById(R.id.EditText_PassPhrase)).setText(text);
		return press(d, button);
	}

	/** Presses the back key on a dialog that an app thread waits on. */
	public Activity back(Dialog d) {
		await(Phone::appThreadWaits);
		d.onBackPressed();
		return follow();
	}

	public Activity press(Dialog d, int button) {
		((AlertDialog) d).getButton(button).performClick();
		return follow();
	}

	private static boolean appThreadWaits() {
		// Scans every live thread's state and stack; the result is true if any waiting thread is
		// running app code.
		return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.WAITING
				&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("com.lanretro")));
	}

	/** The page last loaded into a WebView, decoded. */
	public static String page(WebView view) {
		ShadowWebView.LoadData data = shadowOf(view).getLastLoadData();
		if (data == null)
			return null;
		// Pages loaded as base64 are decoded; any other page is returned as it was loaded.
		return "base64".equals(data.encoding) ? new String(Base64.decode(data.data, Base64.DEFAULT)) : data.data;
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The state an enrollment leaves (the library's record, its hash, the version mark), holding the keys given. */
	public void enrolled(String server, byte[]... keys) throws Exception {
		// Writes the library's record with the server and user alice before savePrefsFileHash
		// runs.
		Files.write(new File(app.getFilesDir(), "pgpprefs.txt").toPath(), ("server=" + server + "\nuser=alice\n").getBytes());
		PgpLibrary.savePrefsFileHash(app);
		AppSplashActivity.mark_App_version(prefs(ViewerUtils.GENERAL_PREFS_NAME));
		hold(keys);
	}

	public void hold(byte[]... keys) {
		// Each armored key is imported whole, with its length passed along.
		for (byte[] key : keys)
			PgpLibrary.importKeys(app, key, key.length);
	}

	public SharedPreferences prefs(String name) {
		// Mode 0 is MODE_PRIVATE.
		return app.getSharedPreferences(name, 0);
	}

	public File file(String name, byte[] content) throws Exception {
		// Kept in the cache folder, apart from the files folder whose tmp contents the tests
		// check.
		File f = new File(app.getCacheDir(), name);
		Files.write(f.toPath(), content);
		return f;
	}

	/** What a screen shows: its texts, its page and its open dialog. */
	public static String describe(Activity a) {
		StringBuilder s = new StringBuilder("== " + a.getClass().getSimpleName() + "\n");
		describe(a.getWindow().getDecorView(), s);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			s.append("-- dialog:\n");
			describe(d.getWindow().getDecorView(), s);
		}
		if (toast() != null)
			s.append("-- toast: ").append(toast()).append('\n');
		return s.toString();
	}

	private static void describe(View v, StringBuilder s) {
		// Hidden views and everything under them are left out.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// A WebView shows its loaded page, and a TextView with text shows that text, marked when
		// disabled. Children follow depth first.
		if (v instanceof WebView && page((WebView) v) != null)
			s.append("   page: ").append(page((WebView) v)).append('\n');
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			s.append("   ").append(((TextView) v).getText()).append(v.isEnabled() ? "" : " (disabled)").append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				describe(((ViewGroup) v).getChildAt(i), s);
	}
}
