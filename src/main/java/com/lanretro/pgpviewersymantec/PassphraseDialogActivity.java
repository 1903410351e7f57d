/*
 * Shows a passphrase dialog as soon as the activity is created, and closes the activity when
 * either button is pressed or the screen is left. The typed text is not passed back to any caller;
 * when it equals a fixed word, a toast echoes it.
 */
package com.lanretro.pgpviewersymantec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

public class PassphraseDialogActivity extends Activity
{ 
    
    /**
     * The only id onCreateDialog builds; any other id gives null.
     */
    private static final int DIALOG_PASSPHRASE = 1;
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_PASSPHRASE: {

            LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View textEntryView = factory.inflate(R.layout.passphrasedialog, (ViewGroup) findViewById(R.id.root));
            final EditText password1 = (EditText) textEntryView.findViewById(R.id.EditText_PassPhrase);
            
			AlertDialog.Builder DialogPassphrase = new AlertDialog.Builder(this);
			DialogPassphrase.setIcon(R.drawable.alert_dialog_icon);
            DialogPassphrase.setView(textEntryView);
            DialogPassphrase.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
            {
            	// Either button removes the dialog, so a later showDialog rebuilds it with an
            	// empty field, and ends the activity, which shows nothing else.
            	removeDialog(DIALOG_PASSPHRASE);
            	finish();
            }
            });
            
            DialogPassphrase.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
                {
                    String strPassword1 = password1.getText().toString();
                    // Exact, case-sensitive match; any other text, empty included, closes the
                    // dialog without a message.
                    if ( strPassword1.equals("sqa") )
                    {
                    	Toast.makeText(PassphraseDialogActivity.this, "Matching passwords=" + strPassword1, Toast.LENGTH_SHORT).show();
                    } 
                    removeDialog(DIALOG_PASSPHRASE);
                    finish();
                }
            });
            return DialogPassphrase.create();

        }
			
		default:
			return null;
		}
		
	}
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The first showing builds the dialog through onCreateDialog with this id.
        showDialog(DIALOG_PASSPHRASE);
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
        // Finishing on stop closes the activity and its dialog when the user leaves, so a later
        // launch starts a new instance that shows the dialog again.
        finish();  
    }
}
