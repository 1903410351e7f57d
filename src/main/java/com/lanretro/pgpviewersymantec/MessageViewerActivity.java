/*
 * Shows a PGP-decrypted message. onStart reads a temporary file name from shared preferences,
 * shows a progress dialog and starts a background thread. That thread decodes the file through
 * AppSplashActivity and posts a status code to handler. The handler runs on the UI thread and
 * either loads the HTML into the WebView, shows a failure dialog or opens the attachment screen.
 * Two static methods let a worker thread ask the user for a passphrase or a TLS decision: each
 * posts a dialog request, blocks on m_obj until a dialog button notifies it, then reads the answer
 * the button stored. Decrypted files are deleted on back or on pause, unless the user moved to
 * another screen of the app.
 */
package com.lanretro.pgpviewersymantec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

public class MessageViewerActivity extends Activity {

	/**
	 * These ids serve as showDialog ids, and 2, 5 and 6 also serve as handler message codes.
	 * Message 3 shows the progress dialog again, and message 4 is what shows
	 * DIALOG_INSUFFICIENT_MEMORY.
	 */
	private static final int DIALOG_DECRYPTION_FAILED = 1;
	private static final int DIALOG_PASSPHRASE = 2;
	private static final int DIALOG_INSUFFICIENT_MEMORY = 3;
	private static final int EMPTY_DECRYTPED_BODY = 5;
	private static final int DIALOG_TLS_WARNING = 6;

	/**
	 * Set to the current instance in each onStart, so the static prompt methods can reach its
	 * handler, monitor and answer fields.
	 */
	private static MessageViewerActivity m_objMVA;
	private WebView wv;
	private String m_strPassword1 = "";
	/**
	 * Monitor shared by the prompt methods, which wait on it, and the dialog buttons, which notify
	 * it once an answer is stored.
	 */
	public Object m_obj = new Object();
	private boolean m_booleanTLS = false;
	private Button viewAttachmentButton;
	/**
	 * True while the user moves to another screen of the app, so onPause keeps the decrypted
	 * files; onResume clears it again.
	 */
	private boolean navigationStatusWithInApp = false;
	private boolean bBeingRotated;
	private ProgressDialog pdPleaseWait;
	/**
	 * Written by the decryption thread and read by handler case 0.
	 */
	private String base64EncodedOutput;

	/**
	 * Dialogs are built on demand by id. Every button of the two prompt dialogs calls
	 * removeDialog, so the next showDialog builds a fresh dialog, with an empty passphrase field
	 * or the current tlsWarningString.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		AlertDialog alertDialog;

		switch (id) {
		case DIALOG_DECRYPTION_FAILED:
			alertDialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.FailedDecryption)

					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			return alertDialog;

		case DIALOG_INSUFFICIENT_MEMORY:
			alertDialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.DecodedBodyTooLarge)

					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			return alertDialog;

		case DIALOG_PASSPHRASE:
			LayoutInflater factory = LayoutInflater.from(MessageViewerActivity.this);
			final View xmlTemplate = factory.inflate(R.layout.passphrasedialog,
					(ViewGroup) findViewById(R.id.root));
			final EditText passwordInput = (EditText) xmlTemplate
					.findViewById(R.id.EditText_PassPhrase);
			builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.alert_dialog_icon);
			builder.setView(xmlTemplate);
			builder.setOnCancelListener(ViewerUtils.CANCEL_AS_NEGATIVE_BUTTON);
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The answer is cleared before notifying, so the woken thread reads an
							// empty passphrase as a cancel.
							synchronized (m_obj) {
								m_strPassword1 = "";
								m_obj.notify();
							}
							removeDialog(DIALOG_PASSPHRASE);
						}

					});
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							m_strPassword1 = passwordInput.getText()
									.toString();
							if (m_strPassword1.length() == 0) {
								// ask again on an empty passphrase
								handler.sendEmptyMessage(DIALOG_PASSPHRASE);
							} else {
								// Only a non-empty passphrase wakes the waiting thread. After an
								// empty one, the thread stays blocked while the dialog is posted
								// again.
								synchronized (m_obj) {
									m_obj.notify();
								}
							}
							removeDialog(DIALOG_PASSPHRASE);

						}
					});
			alertDialog = builder.create();
			return alertDialog;

		case DIALOG_TLS_WARNING:
			LayoutInflater factory2 = LayoutInflater
					.from(MessageViewerActivity.this);
			final View xmlTemplate2 = factory2.inflate(R.layout.tlsdialog,
					(ViewGroup) findViewById(R.id.root));
			builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.alert_dialog_icon);
			builder.setTitle(R.string.TLSWarningTitle);
			builder.setView(xmlTemplate2);
			// getTLSInputSignatureVerification stores this text before it posts the message that
			// shows this dialog.
			builder.setMessage(tlsWarningString);
			builder.setOnCancelListener(ViewerUtils.CANCEL_AS_NEGATIVE_BUTTON);
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The answer is stored before notify, so the woken thread returns the
							// value the user chose.
							m_booleanTLS = false;
							synchronized (m_obj) {
								m_obj.notify();
							}
							removeDialog(DIALOG_TLS_WARNING);

						}
					});
			builder.setPositiveButton(R.string.Continue,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							m_booleanTLS = true;
							synchronized (m_obj) {
								m_obj.notify();
							}
							removeDialog(DIALOG_TLS_WARNING);
							bBeingRotated = false;
						}
					});
			alertDialog = builder.create();

			return alertDialog;

		}
		// An unknown id yields no dialog.
		return null;
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messageviewer);
		bBeingRotated = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		navigationStatusWithInApp = false;
		bBeingRotated = false;
	}

	// Shows the passphrase dialog and blocks until the user answers.
	private static String getPassphraseDecrypt() {
		// run() is called directly, so the wait happens on the caller's own thread. On the UI
		// thread it would block the very handler that has to show the dialog, so only a worker
		// thread may call this.
		Runnable runThread = new Runnable() {

			public void run() {
				m_objMVA.handler.sendEmptyMessage(DIALOG_PASSPHRASE);
				try {
					synchronized (m_objMVA.m_obj) {
						m_objMVA.m_obj.wait();
					}
					// After the answer comes a one-second pause, then message 3 shows the progress
					// dialog again, since every handled message first dismisses it.
					Thread.sleep(1000);
					m_objMVA.handler.sendEmptyMessage(3);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		runThread.run();
		// Empty when the user cancelled.
		return m_objMVA.m_strPassword1;
	}

	private static String tlsWarningString = "";

	// Shows the TLS warning dialog and blocks until the user answers.
	private static boolean getTLSInputSignatureVerification(String tlsWarning) {

		// The runnable below uses this local copy of the current instance.
		MessageViewerActivity m_objMVA = MessageViewerActivity.m_objMVA;

		// Kept in a static field because onCreateDialog reads it when it builds the TLS dialog.
		tlsWarningString = tlsWarning;

		Runnable runThread = new Runnable() {

			public void run() {

				m_objMVA.handler.sendEmptyMessage(DIALOG_TLS_WARNING);
				try {

					synchronized (m_objMVA.m_obj) {
						m_objMVA.m_obj.wait();

					}

					Thread.sleep(1000);
					// The handler treats message 3 as showing the progress dialog again, not as
					// the memory dialog.
					m_objMVA.handler
							.sendEmptyMessage(DIALOG_INSUFFICIENT_MEMORY);

				} catch (InterruptedException e) {

					e.printStackTrace();
				}

			}

		};
		runThread.run();
		// True only if the user pressed Continue.
		return m_objMVA.m_booleanTLS;
	}

	private void performDecryptionThread(final String tempFilePath) {

		// The decoding runs off the UI thread, and each outcome reaches the UI as one handler
		// message: 0 for success, -1 for failure, 4 for too large and 5 for an empty body.
		Thread decryptionThread = new Thread() {
			public void run() {
				try {
					int iStatus = 0;
					AppSplashActivity sWrap = AppSplashActivity.sGetInstance();
					sWrap.initApp();
					String decryptedoutput = sWrap.decodeMessage(tempFilePath);
					// Output with this prefix is shown as text and reported as failed. The text
					// from "Error:" on is shown if present, otherwise everything after the prefix.
					// The WebView is loaded on the UI thread, before the failure dialog.
					if (decryptedoutput != null && decryptedoutput.startsWith(ViewerUtils.ENCRYPTION_ERROR_HEADER)) {

						  int posErrorReason = decryptedoutput.indexOf(ViewerUtils.ENCRYPTED_ERROR_REASON_HEADER);
						  runOnUiThread(new Runnable() {
							  public void run() {
                          // For example, if the reason header begins at index 40, the WebView
                          // shows the text from index 40 on.
                          if(posErrorReason == -1){
                         	 wv.loadData(decryptedoutput.substring(ViewerUtils.ENCRYPTION_ERROR_HEADER
                                      .length()), "text/html", "utf-8");
                          } else {
                         	 wv.loadData(decryptedoutput.substring(posErrorReason), "text/html", "utf-8");
                          }
							  }
						  });

						handler.sendEmptyMessage(-1);

					} else {

						// A null result from the decoder counts as a failed decryption.
						if (decryptedoutput == null) {
							handler.sendEmptyMessage(-1);

						} else {

							// A body just one character over MAX_DECIDED_BODY_SIZE already throws.
							// The Throwable is not an Exception, so the catch below posts message
							// 4.
							if (decryptedoutput.length() > ViewerUtils.MAX_DECIDED_BODY_SIZE) {
								throw new Throwable("out of memory");

							}

							// Empty output, or output starting with the empty-body marker, goes to
							// the attachment screen through message 5.
							if (decryptedoutput.length() == 0
									|| decryptedoutput
											.startsWith(ViewerUtils.EMPTY_DECRYPTED_BODY)) {
								handler.sendEmptyMessage(EMPTY_DECRYTPED_BODY);

							} else {

								if (decryptedoutput != null) {
									// Base64 lets loadData take the UTF-8 HTML unchanged; plain
									// data would need characters such as '%' and '#' escaped. For
									// example, "<b>é</b>" is 9 UTF-8 bytes and becomes 12 Base64
									// digits.
									base64EncodedOutput = Base64.encodeToString(decryptedoutput.getBytes("UTF-8"), Base64.DEFAULT);
									// iStatus is still 0 here, the success code.
									handler.sendEmptyMessage(iStatus);
								} else {
									handler.sendEmptyMessage(-1);
								}
							}
						}

					}

				} catch (Throwable e) {

					// The too-large body and running out of memory are no Exception; any other
					// failure is a failed decryption.
					handler.sendEmptyMessage(e instanceof Exception ? -1 : 4);

				}
			}
		};
		decryptionThread.start();

	}

	/**
	 * Created in a field initializer while the activity is built on the main thread. Messages from
	 * the decryption and prompt threads are therefore handled on the UI thread, where views may be
	 * changed.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// A screen left while the thread ran is finished, and its windows are gone.
			if (isFinishing())
				return;
			// Each message ends the wait, so pdPleaseWait must already exist when the first one
			// arrives. Message 3 shows it again below.
			pdPleaseWait.dismiss();

			switch (msg.what) {

			case -1:
				showDialog(DIALOG_DECRYPTION_FAILED);

				break;

			case 0:
				
				Button viewMessageButton = (Button) findViewById(R.id.buttonMessage);
				viewMessageButton.setEnabled(true);
				viewMessageButton.setText("Message*");
				
				// The "base64" encoding argument matches how the decryption thread encoded the
				// body.
				wv.loadData(base64EncodedOutput,
                        "text/html; charset=utf-8", "base64");

				// The attachment count comes from the message preferences and is 0 when unset.
				// Only a positive count enables the button.
				int iAttCount = getSharedPreferences(ViewerUtils.MSG_PREFS_NAME,
						Context.MODE_PRIVATE).getInt(ViewerUtils.ATT_COUNT, 0);
				if (iAttCount > 0) {
					viewAttachmentButton.setEnabled(true);
					viewAttachmentButton.setText("Attachment*");
				} else {
					viewAttachmentButton.setEnabled(false);
				}
				break;

			case DIALOG_PASSPHRASE:
				showDialog(DIALOG_PASSPHRASE);
				break;

			case 3:

				pdPleaseWait.show();
				break;

			case 4:
				showDialog(DIALOG_INSUFFICIENT_MEMORY);

				break;
			case EMPTY_DECRYTPED_BODY:

				Intent i = new Intent(getApplicationContext(),
						AttachmentViewerActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);

				i.putExtra(ViewerUtils.ISEMPTYDECRYPTEDMESSAGEBODY, true);
				// Set before startActivity so that onPause, which runs when this screen is
				// covered, keeps the decrypted files.
				navigationStatusWithInApp = true;
				startActivity(i);

				break;

			case DIALOG_TLS_WARNING:
				showDialog(DIALOG_TLS_WARNING);

				break;
					
			}
		}

	};

	@Override
	public void onStart() {
		// Found before the thread starts, because both the error path and handler case 0 load into
		// it.
		wv = (WebView) findViewById(R.id.webviewmessagebody);
		// The static prompt methods reach this instance through m_objMVA.
		m_objMVA = this;

		try {

			String tmpFilename = getSharedPreferences(ViewerUtils.GENERAL_PREFS_NAME,
					Context.MODE_PRIVATE).getString(ViewerUtils.PGP_TEMP_FILE_VAR_NAME, "");
			File tmpFile = new File(this.getApplicationContext().getFilesDir(),
					tmpFilename);

			if (tmpFile != null) {

				// Indeterminate and not cancelable. It is created before the thread starts because
				// handleMessage dismisses it without a null check.
				pdPleaseWait = ProgressDialog.show(
						MessageViewerActivity.this, Html
								.fromHtml("<small>Please Wait<small>"), Html
								.fromHtml("<small>Decrypting...</small>"), true,
						false);

				File fAppFileDirectory = this.getApplicationContext()
						.getFilesDir();
				String sAppFileDirectory = fAppFileDirectory.getAbsolutePath();
				String sDecryptionTempFileFullPath = sAppFileDirectory + "/"
						+ tmpFilename;
				
				performDecryptionThread(sDecryptionTempFileFullPath);

				viewAttachmentButton = (Button) findViewById(R.id.buttonAttachment1);
				viewAttachmentButton
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								navigationStatusWithInApp = true;
								bBeingRotated = false;
								Intent i = new Intent(v.getContext(),
										AttachmentViewerActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(i);
							}
						});

				Button viewSignatureButton = (Button) findViewById(R.id.buttonSignature);

				// The signature flag is read from the general preferences and is false when unset;
				// the button works only when it is true.
				boolean bSignatureVerification = getSharedPreferences(
						ViewerUtils.GENERAL_PREFS_NAME, Context.MODE_PRIVATE).getBoolean(
						ViewerUtils.SIGNATURE_VERIFICATION, false);

				if (bSignatureVerification == false) {

					viewSignatureButton.setEnabled(false);
					viewSignatureButton.setText("Signature");

				} else {
					viewSignatureButton.setEnabled(true);
					viewSignatureButton.setText("Signature*");
					viewSignatureButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {

									navigationStatusWithInApp = true;
									bBeingRotated = false;
									Intent i = new Intent(v.getContext(),
											SignatureInfoActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(i);
								}
							});

				}
			}
		} catch (Exception e) {
			// Any failure while setting up the screen is reported as a failed decryption.
			showDialog(DIALOG_DECRYPTION_FAILED);

		}

		super.onStart();
		return;

	}

	@Override
	public void onStop() {
		if (pdPleaseWait != null) {
			if (pdPleaseWait.isShowing()) {
				pdPleaseWait.dismiss();
			}
		}

		// clearCache(true) also removes the WebView's cache files on disk.
		wv.clearCache(true);
		wv.destroyDrawingCache();

		super.onStop();
		// Unless bBeingRotated is set, the screen finishes when stopped, so coming back to it
		// starts a new decryption.
		if (bBeingRotated == false) {
			finish();
		}

		return;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The manifest lets this screen handle a rotation in place, so no pause or stop belongs to
		// it: leaving afterwards must still delete the decrypted files and finish.
		bBeingRotated = false;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.app_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedMenu.processSelectedMenuItem(item, this);
		return true;

	}

	@Override
	public void onBackPressed() {
		// Decrypted output is deleted before the screen closes.
		ViewerUtils.cleanupDecryptedAttachmentsAndMessages(this);
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Moving to another app screen or rotating keeps the files; any other pause deletes them.
		if(navigationStatusWithInApp == false) {
			if (bBeingRotated == false) {
				ViewerUtils.cleanupDecryptedAttachmentsAndMessages(this);
			}
		}
	}
}
