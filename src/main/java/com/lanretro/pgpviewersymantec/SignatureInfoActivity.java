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
import android.widget.Button;
import android.widget.TextView;

/**
 * SignatureInfoActivity
 * 
 * 
 * Lets the user know the verification status of a decrypted message
 * 
 * 
 */
public class SignatureInfoActivity extends Activity {

	private boolean bBeingRotated;

	// Shared resources
	private SharedPreferences mGeneralPrefs;
	private SharedPreferences mMsgLevelPrefs;
	/**
	 * Set just before starting a viewer in this app, so onPause keeps the decrypted data those
	 * viewers need.
	 */
	public boolean navigationStatusWithInApp = false;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signatureinfo);
		bBeingRotated = false;
		String signatureinfo = "";
		mGeneralPrefs = getSharedPreferences(ViewerUtils.GENERAL_PREFS_NAME, 0);
		boolean bSignatureVerification = mGeneralPrefs.getBoolean(ViewerUtils.SIGNATURE_VERIFICATION,
				false);
		// The only message the user will see would be that the sig was not
		// checked or that there was no sig.
		TextView wv = (TextView) findViewById(R.id.webviewsignatureinfo);
		// When verification is off, the stored result is not shown at all.
		if (!bSignatureVerification) {
			wv
					.setText(
							getString(R.string.SignatureUnverified), null);
		} else {
			mMsgLevelPrefs = getSharedPreferences(ViewerUtils.MSG_LEVEL_PREFS_NAME, 0);
			boolean bIsMsgSigned = mMsgLevelPrefs.getBoolean(ViewerUtils.IS_MESSAGE_SIGNED, false);
			if (!bIsMsgSigned) {
				wv.setText(ViewerUtils.MESSAGE_NOT_SIGNED, null);
			} else {
				// MSG_LEVEL_PREFS_NAME and MSG_PREFS_NAME name the same file, so this reads the
				// same store as the attachment count below.
				signatureinfo = mMsgLevelPrefs.getString("longDescription", "");
				if (signatureinfo != null)
					wv.setText(signatureinfo, null);
			}
		}

		// Offer the MessageViewerActivity unless the decrypted message body is empty
		Button viewMessageButton = (Button) findViewById(R.id.buttonMessage);
		// A missing extra counts as a non-empty body, so the button stays enabled.
		if (getIntent().getBooleanExtra(ViewerUtils.ISEMPTYDECRYPTEDMESSAGEBODY, false)) {
			viewMessageButton.setEnabled(false);
		} else {
			viewMessageButton.setEnabled(true);
			viewMessageButton.setText("Message*");

			viewMessageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					bBeingRotated = false;
					navigationStatusWithInApp = true;
					Intent messageViewerActivityIntent = new Intent(v
							.getContext(), MessageViewerActivity.class);
					messageViewerActivityIntent
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(messageViewerActivityIntent);

				}
			});
		} 

		// Check for attachments
		Button viewAttachmentButton = (Button) findViewById(R.id.buttonAttachment1);
		SharedPreferences msgLvlPrefs = getSharedPreferences(ViewerUtils.MSG_PREFS_NAME, 0);
		int iAttCount = msgLvlPrefs.getInt(ViewerUtils.ATT_COUNT, 0);
		// A count of 0 or less disables the button. The listener is still attached, but a disabled
		// button gets no clicks.
		if( iAttCount > 0) {
			viewAttachmentButton.setEnabled(true);
			viewAttachmentButton.setText("Attachment*");
		} else {
			viewAttachmentButton.setEnabled(false);
		}

		viewAttachmentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bBeingRotated = false;
				navigationStatusWithInApp = true;
				Intent attachmentViewerActivityIntent = new Intent(v
						.getContext(), AttachmentViewerActivity.class);
				attachmentViewerActivityIntent
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(attachmentViewerActivityIntent);
			}
		});
	}

	// Reset the navigation flags
	@Override
	protected void onResume() {
		// Both flags are cleared on return, so the next pause that is not an in-app navigation
		// deletes the decrypted data.
		super.onResume();
		navigationStatusWithInApp = false;
		bBeingRotated = false;
	}

	public void onStop() {
		super.onStop();
		if (!bBeingRotated) {
			finish();
		}
	}

	// The manifest lets this screen handle a rotation in place, so no pause or stop belongs to it:
	// leaving afterwards must still delete the decrypted files and finish.
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		bBeingRotated = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.app_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		SharedMenu.processSelectedMenuItem(item, this);
		return true;
	}

	// Clean up decrypted data when leaving via back
	public void onBackPressed() {
		// Cleanup runs before the activity goes away. onPause will then try again, which only
		// deletes what still exists.
		ViewerUtils.cleanupDecryptedAttachmentsAndMessages(this);
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPause precedes onStop, so decrypted files are removed on every exit except the viewer
		// buttons.
		if (!navigationStatusWithInApp && !bBeingRotated) {
			ViewerUtils.cleanupDecryptedAttachmentsAndMessages(this);
		}
	}
}
