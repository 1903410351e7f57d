package com.lanretro.pgpviewersymantec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * This activity lists the stored keys. It also enables 
 * deletion of keys.
 * 
 */
public class KeyViewActivity extends Activity  
{  
    private SharedPreferences mPrefs;
    private ListView listView1 ;
    /**
     * data is static and shared by all instances. Each onCreate rebuilds it, and the delete dialog
     * reads it by index.
     */
    private static KeyProperty[] data;
	private final static int DIALOG_SUCCESS_KEY_DELETION = 2;
	private final static int DIALOG_FAILED_TO_DELETE_KEY = 3;
    public Object m_obj = new Object();
    private ProgressDialog pdPleaseWait;
    private boolean bBeingRotated = false;
    
	protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        {
	        switch(id) 
	        {
	        case DIALOG_SUCCESS_KEY_DELETION:
				dialog = new AlertDialog.Builder(KeyViewActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.SuccessfulKeyDeletion)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
					{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						//Refresh KeyViewActivity List
						finish();
						// Restarting with the same intent rebuilds the list from preferences, so
						// the deleted key disappears.
						startActivity(getIntent());
					}
					})
					.create();
				break;
				
			case DIALOG_FAILED_TO_DELETE_KEY:
				dialog = new AlertDialog.Builder(KeyViewActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.FailedKeyDeletion)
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
    
	private Handler handler = new Handler() 
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	// A screen left while the thread ran is finished, and its windows are gone.
	    	if (isFinishing())
	    		return;
	    	// The progress dialog must already exist, because every message dismisses it. The
	    	// result codes are -1 for failure and 1 for success, and any other value only
	    	// dismisses the dialog.
	    	pdPleaseWait.dismiss();
	    	
	        switch (msg.what) 
	        {
	            case -1:
	                showDialog(DIALOG_FAILED_TO_DELETE_KEY);	               
	                break;
	            
	            case 1:
	            	showDialog(DIALOG_SUCCESS_KEY_DELETION);
	               break;
	            default:
	               break;
	        }
	    }
	};
   
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.keyview);
        bBeingRotated = false;

        mPrefs =  this.getSharedPreferences(ViewerUtils.GENERAL_PREFS_NAME,MODE_PRIVATE);

    	// Keys are stored as "Key1" to "KeyN" with N under "KeyCount", each as keyID:flag:name.
    	// For example, "ABCD1234:true:Work key" gets keys_icon, and any flag other than exactly
    	// "true" gets key_icon. An entry with fewer than three parts makes onCreate throw.
    	int iKeyCount = mPrefs.getInt(ViewerUtils.KEY_COUNT,  0);
        
    	// Intializing data being passed to Keyviewadapter for making it a Data Array
    	data      = new KeyProperty[iKeyCount];

    	// For each key in the shared prefernces
    	for(int iCount =0; iCount < iKeyCount; iCount++)
    	{
    		// Build the preference tag of this key
    		String strKeyNameTag = ViewerUtils.KEY_NAME_PREFIX + String.valueOf(iCount + 1);
    		
    		// Each stored key is kept as keyID:flag:keyName
    		String[] keycomp = mPrefs.getString(strKeyNameTag ,"").split(":");
    		
    		// The flag selects the icon shown for the key
    		if(keycomp[1].compareTo("true") != 0 )
    			KeyViewActivity.data[iCount] = new KeyProperty(R.drawable.key_icon, keycomp[0],keycomp[2]);
    		else
    			KeyViewActivity.data[iCount] = new KeyProperty(R.drawable.keys_icon, keycomp[0],keycomp[2]);
    	}
    	
    	// Finally setting the adapter to ListView
    	KeyViewAdapter adapter = new KeyViewAdapter(this, R.layout.keyview_item_row, data);
	    listView1 = (ListView)findViewById(R.id.keyListView1);
	    
	    // Custom Header row above the keys
	    View header = getLayoutInflater().inflate(R.layout.keyview_header_row, null);
	    // The header is added before setAdapter, which older Android versions require. It shifts
	    // list positions by one.
	    listView1.addHeaderView(header);
	    
	    // Add the Adapter
	    listView1.setAdapter(adapter);
	    
	    // A long click on a key offers to delete it
	    listView1.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() 
	    {
	    	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos,long id) 
	    	{
	    		// id is passed instead of pos because pos counts the header row, so the first key
	    		// is at pos 1. DeleteorNotDialog uses the value as an index into data.
	    		DeleteorNotDialog(v.getContext(), (int) id);
	    		return true;
	    	}
	    });
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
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
    
    // overriding the option menu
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
    	// Any menu choice counts as leaving, so the following onStop finishes this screen.
    	bBeingRotated = false;
        //Handle item selection
    	SharedMenu.processSelectedMenuItem(item, this);
    	return true;
    }  
	
	public void DeleteorNotDialog(Context context, final int pos)
	{
		 final AlertDialog alertDialog;
		 alertDialog = new AlertDialog.Builder(context).create();
		 
		 alertDialog.setTitle(getString(R.string.deletekeyorancel));
		 alertDialog.setButton("Delete", new DialogInterface.OnClickListener() 
		 {
		      public void onClick(DialogInterface dialog, int which) 
		      {
		    	  try
		    	  {
		    		  // The progress dialog is shown before deletion starts because handler
		    		  // dismisses it when the result arrives.
		    		  pdPleaseWait = ProgressDialog.show(KeyViewActivity.this, Html.fromHtml("<small>Please Wait<small>"),Html.fromHtml("<small>Deleting Key...</small>"), true, false);
    	
		    		  KeyProperty key = KeyViewActivity.data[pos];
		    		  performKeyDeletionThread(key.keyID);
    	
		    	  } 
		    	  catch (Exception e) {
		    		  // A bad index is reported as a failed deletion, which also dismisses the
		    		  // progress dialog.
		    		  handler.sendEmptyMessage(-1);
		    	  }
		      }
		 });
		 
		 alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() 
		 {
		      public void onClick(DialogInterface dialog, int which) 
		      {
		    	  alertDialog.dismiss();
		    	  return;
		      }
		 });
		 alertDialog.show();
	}
	
	 /**
	  * Deletes the key on a background thread, so the progress dialog draws, and posts the result
	  * to handler.
	  */
	 private void performKeyDeletionThread(final String keyId) 
	 {  
	  new Thread() {
	   public void run() {
		 try
		 {  
			 AppSplashActivity sWrap = AppSplashActivity.sGetInstance();
			 // initApp is called before every deleteKey.
			 sWrap.initApp();
             if(!sWrap.deleteKey(keyId))
             {
                handler.sendEmptyMessage(-1);
             } else {
                 handler.sendEmptyMessage(1);
             } 
		     } catch (Throwable t) 
		     {
		         // Any Throwable during deletion is reported as a failed deletion.
		         handler.sendEmptyMessage(-1);
		     }   
	   }
	  }.start();
		} 
	 
	/**
	 * Back always goes to SettingsActivity instead of the previous screen. The following onStop
	 * finishes this activity.
	 */
	@Override
	public void onBackPressed(){
		// Redirect to Settings Activity 
		Intent settingsIntent 
        = new Intent(this, SettingsActivity.class);
		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(settingsIntent);
		
	}
}
