package com.lanretro.pgpviewersymantec;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

/**
 * SettingsActivity
 * 
 * 
 * Enables user to change application settings.
 */
public class SettingsActivity extends Activity {

	private SharedPreferences mPrefs;
	private SharedPreferences mPassphrasePrefs;
	private CheckBox mcbClearPassphrase;
	private CheckBox mcbResetServer;
	private CheckBox mcbSignatureVerification;
	private boolean bBeingRotated;
	private TextView mPgpServer;
	private TextView mProxyServer;
	private boolean bUseProxyServer;	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The flag starts false on every creation, and a rotation leaves it false, so onStop
		// finishes the activity.
		bBeingRotated = false;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
		mPrefs = getSharedPreferences(ViewerUtils.GENERAL_PREFS_NAME, 0);
		AppSplashActivity.mark_App_version(mPrefs);	
		mcbClearPassphrase = (CheckBox) findViewById(R.id.cbClearPassphrase);
		mcbResetServer = (CheckBox) findViewById(R.id.cbResetServerConnection);
		mcbSignatureVerification = (CheckBox) findViewById(R.id.cbSignatureVerification);
		
		mPgpServer = (TextView) findViewById(R.id.pgpservervalue);
		mPgpServer.setText(mPrefs.getString(ViewerUtils.PGPUNSERVERNAME, "")
				.trim());

		mProxyServer = (TextView) findViewById(R.id.proxyservervalue);
		// Read only here, so onResume keeps using the value from creation time even if the stored
		// preference changes later.
		bUseProxyServer = mPrefs.getBoolean(ViewerUtils.USEPROXYSERVER, false);
		if (bUseProxyServer) {
			mProxyServer.setText(mPrefs
					.getString(ViewerUtils.PGPPROXYSERVERNAME, "").trim());
		} else {
			mProxyServer.setText("");
		}
		
		// set the key view link
		final TextView viewKeyViewTextLink = (TextView) findViewById(R.id.viewKeyView);
		viewKeyViewTextLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent keyViewIntent = new Intent(v.getContext(),	KeyViewActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing KeyViewActivity in the task and
				// drops any activities above it, instead of stacking another copy.
				keyViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(keyViewIntent);
			}
		});
		
		mPassphrasePrefs = getSharedPreferences(ViewerUtils.PASSPHRASE_PREFS_NAME, 0);
		if(mPassphrasePrefs != null) {
			int iValue = mPassphrasePrefs.getInt(ViewerUtils.SKM_KEY_LDAP_PASSWORD, 0);
			// A stored value of 1 shows the notice once; writing 0 back keeps it from showing
			// again on the next creation.
			if(iValue == 1) {
				Toast.makeText( getApplicationContext(), R.string.SKMPassphraseChanged, Toast.LENGTH_LONG).show();
				SharedPreferences.Editor passphrasePrefEditor = mPassphrasePrefs.edit();
				passphrasePrefEditor.putInt(ViewerUtils.SKM_KEY_LDAP_PASSWORD, 0);
				passphrasePrefEditor.commit();
			}
		}
	}

	@Override
	protected void onResume() {
		// The shown values are read again on every resume. The checkboxes load here and are
		// written back in onPause, so their state always goes through the general preferences.
		mPgpServer.setText(mPrefs.getString(ViewerUtils.PGPUNSERVERNAME, "")
				.trim());
		if (bUseProxyServer) {
			mProxyServer.setText(mPrefs.getString(
					ViewerUtils.PGPPROXYSERVERNAME, "").trim());
		} else {
			mProxyServer.setText("");
		}
		mcbClearPassphrase.setChecked(mPrefs.getBoolean(
				ViewerUtils.CLEAR_PASSPHRASE, false));
		mcbResetServer.setChecked(mPrefs.getBoolean(ViewerUtils.RESET_SERVER,
				false));
		mcbSignatureVerification.setChecked(mPrefs.getBoolean(ViewerUtils.SIGNATURE_VERIFICATION,
				false));
		super.onResume();
	}
	
	/*
	 * onPause()
	 * 
	 * @see android.app.Activity#onPause()
	 * 
	 * This overrides the default activity implementation of onPause to also
	 * save the current user settings.
	 */
	@Override
	protected void onPause() {
		// Save values of checkboxes.
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean(ViewerUtils.CLEAR_PASSPHRASE, mcbClearPassphrase
				.isChecked());
		prefEditor.putBoolean(ViewerUtils.RESET_SERVER, mcbResetServer
				.isChecked());
		prefEditor.putBoolean(ViewerUtils.SIGNATURE_VERIFICATION, mcbSignatureVerification
				.isChecked());
		// commit() writes synchronously, so the values are stored before another activity resumes
		// and reads them.
		prefEditor.commit();
		super.onPause();
	}

	/**
	 * onStop()
	 * 
	 * @see android.app.Activity#onStop()
	 * 
	 * This overrides the default activity implementation of onStop to call
	 * finish(), or ignores the event if the activity is being rotated.
	 */
	public void onStop() {
		super.onStop();
		// Leaving by any route ends this screen. onConfigurationChanged is only delivered when
		// the manifest lets the activity handle the change itself, with no stop.
		if (!bBeingRotated) {
			finish();
		}
	}

	/**
	 * onConfigurationChanged(Configuration)
	 * 
	 * @param newConfig
	 *            The new configuration
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration);
	 * 
	 * This method overrides the default implementation of
	 * onConfigurationChanged to clear the bBeingRotated flag: the rotation is
	 * handled in place, so leaving afterwards still finishes this screen
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		bBeingRotated = false;
	}
	
	/**
	 * onCreateOptionsMenu(Menu)
	 * 
	 * @param menu
	 *            the application menu
	 * 
	 * implements onCreateOptionsMenu to set the menu for the application
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.app_menu, menu);
		return true;
	}
	
	/**
	 * onOptionsItemSelected(MenuItem menuItem)
	 * 
	 * @param menuItem
	 *            menu item selected by user
	 * 
	 * manages menu item selection
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled, including ids that SharedMenu ignores.
		SharedMenu.processSelectedMenuItem(item, this);
		return true;
	}
}
