/*
 * Collects the server name, user name and password for enrollment and hands them on to
 * NetSettingsActivity when Next is pressed. The server and user names are written to the general
 * preferences on Next and again on every pause, then read back into the fields on every resume, so
 * typed values survive leaving the screen. The password is never written to the preferences; it
 * travels only as an intent extra. Previous returns to SetupActivity, and each stop finishes this
 * screen, since bBeingRotated is only ever set to false here.
 */
package com.lanretro.pgpviewersymantec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class EnrollActivity extends Activity {
	
	private EditText mPgpServer;
	private SharedPreferences mPrefs;
	private EditText mUsername;
	private EditText mPassword;
	/**
	 * Dialog id shown by Next when any of the three fields is blank after trimming.
	 */
	private final static int DIALOG_INCOMPLETE_MESSAGE = 1;
	/**
	 * Only assigned false in this file, so onStop finishes the screen on every stop.
	 */
	private boolean bBeingRotated = false;
	
	/**
	 * Builds the dialog for showDialog; any id other than DIALOG_INCOMPLETE_MESSAGE gives null,
	 * and the OK button only closes the dialog.
	 */
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        switch(id) {
        	case DIALOG_INCOMPLETE_MESSAGE:
                dialog = new AlertDialog.Builder(EnrollActivity.this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(R.string.MissingEnrollmentInfo)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
                break;
       
           default:
                dialog = null;
                break;                
        }
        return dialog;
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enroll);
        bBeingRotated = false;
        
        this.mPgpServer = (EditText)findViewById(R.id.pgpserver);
        this.mPgpServer.setSingleLine();
        this.mUsername = (EditText)findViewById(R.id.username);
        this.mPassword = (EditText)findViewById(R.id.password);
 
        // This same preferences file is read in onResume and written in onPause.
        mPrefs = getSharedPreferences(ViewerUtils.GENERAL_PREFS_NAME, MODE_PRIVATE);
        
        Button prevButton = (Button)findViewById(R.id.button3);
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            Intent enrollIntent = 
            	new Intent(v.getContext(), SetupActivity.class);
            // If SetupActivity is already in the task, CLEAR_TOP removes the activities above it,
            // this one included, and SINGLE_TOP reuses that instance instead of creating another.
            enrollIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(enrollIntent);
            }
        });
        
        Button nextButton = (Button)findViewById(R.id.button4);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	String sPgpServer = mPgpServer.getText().toString().trim();
            	String sUsername = mUsername.getText().toString().trim();
            	String sPassword = mPassword.getText().toString().trim();
            	
            	// Values are checked after trim, so a field of only spaces counts as empty; for
            	// example, server "  " shows the dialog even when the name and password are
            	// filled.
            	if(sPgpServer.length() == 0 || sUsername.length() == 0 || sPassword.length() == 0)
            	{
            		showDialog(DIALOG_INCOMPLETE_MESSAGE);
            	}
            	else
            	{
            		if(mPrefs != null)
            		{
            			// Only the server and user names are saved; the password is carried by the
            			// extra below.
            			SharedPreferences.Editor prefEditor = mPrefs.edit();
            			prefEditor.putString(ViewerUtils.PGPUNSERVERNAME, mPgpServer.getText().toString().trim());
            			prefEditor.putString(ViewerUtils.LDAPUSERNAME, mUsername.getText().toString().trim());
            			prefEditor.commit();
            		}
            		
            		bBeingRotated = false;
            		Intent NetSettingsIntent = 
                    	new Intent(v.getContext(), NetSettingsActivity.class);
            		// The trimmed password reaches NetSettingsActivity only through this extra.
            		NetSettingsIntent.putExtra(ViewerUtils.LDAPUSERPASSWORD, mPassword.getText().toString().trim());
            		NetSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(NetSettingsIntent);
            	}
            }
        });
    }
    
    @Override
	protected void onResume()  {
		// Refills the fields before super.onResume; a missing key gives "", so a first visit shows
		// empty fields.
		if (this.mPrefs != null) {
			mPgpServer.setText(this.mPrefs.getString(ViewerUtils.PGPUNSERVERNAME, ""));
        	mUsername.setText(this.mPrefs.getString(ViewerUtils.LDAPUSERNAME, ""));
		}
		super.onResume();
	}
	
    
    @Override
	protected void onPause()  {
		// Saves the trimmed fields on every pause, including the one that follows Next, so
		// onResume can restore them.
		if (this.mPrefs != null) {
            SharedPreferences.Editor prefEditor = this.mPrefs.edit();
            prefEditor.putString(ViewerUtils.PGPUNSERVERNAME, this.mPgpServer.getText().toString().trim());
            prefEditor.putString(ViewerUtils.LDAPUSERNAME, this.mUsername.getText().toString().trim());
            prefEditor.commit();
		}
		super.onPause();
	}
	
	/**
	 * Intercepting this method to know that the activity is being
	 * paused and stopped
	 * 
	 */
	@Override
	public void onStop()
	{
		super.onStop();
	    	
		// Finishes on every stop: a rotation is handled in place, with no stop.
		if (bBeingRotated == false)
			finish();
	}
	
    @Override
	public void onConfigurationChanged (Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	
    	// A rotation is handled in place (see the manifest), with no pause or stop, so leaving
    	// afterwards still finishes this screen.
    	bBeingRotated = false;
    	
    	return;
    }

}
