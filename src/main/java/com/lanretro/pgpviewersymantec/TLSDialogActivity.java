package com.lanretro.pgpviewersymantec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * TLSDialogActivity
 * 
 * 
 * Shows the TLS certificate dialog.
 */
public class TLSDialogActivity extends Activity {

	// Constants
	private static final int DIALOG_TLS = 1;

	/*
	 * This method overrides the default implementation of the
	 * Activity.onCreateDialog(int) callback. This method initializes the
	 * TLSDialogActivity UI.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds only DIALOG_TLS; any other id returns null and no dialog is shown.
		Dialog dialog;

		switch (id) {
		case DIALOG_TLS:
			// Prepare to use a custom Dialog box layout
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.tlsdialog,
					(ViewGroup) findViewById(R.id.root));
			// Configure the dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.alert_dialog_icon);
			builder.setView(layout);
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						
						// removeDialog instead of dismiss drops the cached Dialog, so a later
						// showDialog builds it again through onCreateDialog.
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// No longer need the Dialog, remove it
							removeDialog(DIALOG_TLS);
							finish();
						}
					});
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// No longer need the Dialog, remove it
							removeDialog(DIALOG_TLS);
							finish();
						}
					});

			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// No content view is set, so the activity shows nothing but the dialog.
		super.onCreate(savedInstanceState);

		// Show the dialog as soon as the Activity is created, and keep this
		// Activity active only for handling the dialog
		showDialog(DIALOG_TLS);
	}

	@Override
	public void onStop() {
		// The activity also ends once it is no longer visible, so the dialog does not come back on
		// return.
		super.onStop();

		// Once the activity is no longer visible, finish it
		finish();
	}
}
