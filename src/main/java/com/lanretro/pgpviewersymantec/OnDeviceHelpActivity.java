/*
 * Shows the on-device help page, read from the app's assets and loaded into a WebView as base64
 * data, and offers the shared app menu. It finishes when stopped unless its rotation flag is set.
 */
package com.lanretro.pgpviewersymantec;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

public class OnDeviceHelpActivity extends Activity 
{
    private boolean bBeingRotated;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ondevicehelp);
        bBeingRotated = false;
        WebView wv = (WebView) findViewById(R.id.onDeviceHelpBody);
        AssetManager assetManager = getAssets();

        String base64EncodedOutput = "";
        InputStream htmlInputStream;
        try 
        {
			htmlInputStream = assetManager.open(ViewerUtils.ONDEVICEHELP);
	        // The buffer is sized from available() and filled by a single read call.
	        int size = htmlInputStream.available();
	        byte[] bOnDeviceHelpSourceData = new byte[size];
	        htmlInputStream.read(bOnDeviceHelpSourceData);
	        htmlInputStream.close();
	        // Base64 lets loadData take the page without percent-escaping characters such as '#'
	        // or '%'; the bytes are decoded with the default charset and handed over as UTF-8.
	        base64EncodedOutput = Base64.encodeToString((new String(bOnDeviceHelpSourceData)).getBytes("UTF-8"), Base64.DEFAULT);
	        wv.loadData(base64EncodedOutput, "text/html; charset=utf-8", "base64");
        }
        catch(IOException e1) 
        {
			// On a read failure the view is left without content.
			e1.getMessage();
		}
    }

	@Override
	public void onStop()
	{
		super.onStop();
	 	if (!bBeingRotated)
	 		finish();
	}
	
	public void onConfigurationChanged(Configuration newConfig) 
	{ // a rotation is handled in place, with no pause or stop, so leaving afterwards still finishes
		 super.onConfigurationChanged(newConfig);
		 bBeingRotated = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.app_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
			// Every item goes to the shared menu handler and is reported as handled.
			SharedMenu.processSelectedMenuItem(item, this);
			return true;
	}	
}
