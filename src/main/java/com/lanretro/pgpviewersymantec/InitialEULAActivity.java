package com.lanretro.pgpviewersymantec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.InputStream;

/**
 * First-run EULA screen. Next goes to SettingsActivity on an upgrade and to SetupActivity
 * otherwise.
 */
public class InitialEULAActivity extends Activity 
{
	 private boolean isUpgrade;
	 private final static int DIALOG_ERROR_OCCURRED = 999;
	 private boolean bBeingRotated = false;
	 
	 protected Dialog onCreateDialog(int id) 
	 {
    	Dialog dialog;
    	{
	       	switch(id) 
	       	{
	      		case DIALOG_ERROR_OCCURRED :
	                dialog = new AlertDialog.Builder(this)
	                    .setIcon(R.drawable.alert_dialog_icon)
	                    .setTitle(R.string.GeneralErrorOccurred)
	                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
	                    {
	                        public void onClick(DialogInterface dialog, int whichButton) 
	                        {
	                        }
	                    })
	                    .create();
	                break;
	                
		        default:
		            dialog = null;
		            break;                
	       	}
    	}
        return dialog;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.initial_eula);
    	// The "IsUpgrade" extra defaults to false, which sends Next to the fresh-setup path.
    	isUpgrade = getIntent().getBooleanExtra(ViewerUtils.IS_UPGRADE, false);
    	bBeingRotated = false;

        WebView eulaView = (WebView)findViewById(R.id.webView1);
        AssetManager eulaAM = this.getAssets();
        String strEULAData = null;
        
        try
        {
    		// Open the eula html file
    		InputStream is = eulaAM.open(ViewerUtils.EULAFILE);
    	    	
	        // We read in the raw bytes of the file
	    	int size = is.available();
	    	
	    	// available() is taken as the whole asset size, and an empty asset is handled as
	    	// missing.
	    	if (size == 0)
	    		throw new Throwable("EULA File Not Found");
	    		
	        // Load the bytes 
	    	byte[] bEULASourceData = new byte[size];
	    	is.read(bEULASourceData);
	    	 
	    	is.close();
	    	 
	    	strEULAData = new String(bEULASourceData);
	        eulaView.loadData(strEULAData, "text/html", "utf-8");
	    } 
	    catch (Throwable e) 
	    {
	    	// Read failures show no dialog here. The WebView stays blank, and the Next button
	    	// below is still wired.
	    	e.getMessage();
	    }
        
        /* Next Button */
        Button nextButton = (Button)findViewById(R.id.button1);
        nextButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
        	{
            	// Cleared so onStop finishes this screen after navigating away.
            	bBeingRotated = false;
                if(isUpgrade)
                {
                    Intent settingsIntent = 
                        	new Intent(v.getContext(), SettingsActivity.class);
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(settingsIntent);
                } else {
                    Intent setupInstructionsIntent = 
                        	new Intent(v.getContext(), SetupActivity.class);
                        setupInstructionsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(setupInstructionsIntent);
                }
                
            }
        });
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
	    	
		// Every stop finishes this screen: a rotation is handled in place, with no stop.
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
