package com.lanretro.pgpviewersymantec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.InputStream;

/**
 * Shows the bundled EULA asset in a WebView and finishes whenever stopped, except after a
 * configuration change.
 */
public class EULAActivity extends Activity 
{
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
		 setContentView(R.layout.eula);
		 bBeingRotated = false;
		 WebView eulaView = (WebView)findViewById(R.id.webView1);
		 AssetManager eulaAM = this.getAssets();
		 String strEULAData = null;
		        
		 try
		 {
	    	InputStream is = eulaAM.open(ViewerUtils.EULAFILE);
	    	    	
	        // We read in the raw bytes of the file
	    	int size = is.available();
	    	
	    	// available() is taken as the whole asset size, and an empty asset is treated the same
	    	// as a missing one.
	    	if (size == 0)
	    		throw new Throwable("EULA File Not Found");
	        // Load the bytes 
	    	byte[] bEULASourceData = new byte[size];
	    	is.read(bEULASourceData);
	    	 
	    	is.close();
	    	 
	    	// Android's default charset is UTF-8, which matches the encoding passed to loadData.
	    	strEULAData = new String(bEULASourceData);
	        eulaView.loadData(strEULAData, "text/html", "utf-8");
		 } 
		 catch (Throwable e) 
		 {
			 // Any Throwable, including open failing on a missing asset, shows the general error
			 // dialog and leaves the WebView empty.
			 showDialog(DIALOG_ERROR_OCCURRED);
		 }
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

    /**
     * Options Menu methods
     * 
     */
    //overriding the option menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.app_menu, menu);
        return true;
    }  
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
    	SharedMenu.processSelectedMenuItem(item, this);
        return true;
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
