/*
 * Turns an options-menu choice from any activity into navigation: the settings, help and license
 * items each start their own activity from the caller, the about item shows a dialog instead, and
 * an unknown id matches no case and does nothing.
 */
package com.lanretro.pgpviewersymantec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;

/**
 * SharedMenu
 * 
 * 
 * Contains common menu code that is shared by the application's activities.
 */
public class SharedMenu {
	public static void processSelectedMenuItem(MenuItem item, Activity app) {
		switch (item.getItemId()) {
		case R.id.settings: {
			Intent settingsActivityIntent = new Intent(app, SettingsActivity.class);
		    app.startActivity(settingsActivityIntent);
		    break;
		}
		case R.id.help: {
			Intent onDeviceHelpIntent = new Intent(app, OnDeviceHelpActivity.class);
		    app.startActivity(onDeviceHelpIntent);
		    break;
		}
		case R.id.license: {
			Intent EULAIntent = new Intent(app, EULAActivity.class);
			app.startActivity(EULAIntent);
		    break;
		}
		case R.id.aboutproduct: {
			AlertDialog alertDialog = new AlertDialog.Builder(app).create();
			alertDialog.setTitle("About");
			alertDialog.setMessage(ViewerUtils.PRODUCTNAME
					+ " " + ViewerUtils.PRODUCTVERSION);
			// The listener body is empty because an AlertDialog button closes the dialog after its
			// listener runs, so OK only dismisses it.
			alertDialog.setButton(ViewerUtils.DIALOGBOX_OK_BUTTON,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			alertDialog.setIcon(R.drawable.icon);
			alertDialog.show();
		    break;
		}
		}
	}
}
