/*
 * Asks whether a proxy server is used and, on Next, either opens the proxy settings screen or
 * enrolls the user at once on a background thread. That thread reports back through the handler,
 * which runs on the UI thread and either opens the settings screen or clears the stored hash and
 * shows a failure dialog. Dialog ids double as handler message codes, so another thread can ask
 * the UI for a dialog by sending its id. The static helpers post such a request, then block on the
 * shared lock until a dialog button calls notify, and read the answer that button stored.
 */
package com.lanretro.pgpviewersymantec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

public class NetSettingsActivity extends Activity
{
    private RadioButton mYesButton;
    private RadioButton mNoButton;
    private SharedPreferences mPrefs;
    private ProgressDialog pdPleaseWait;
    private boolean bBeingRotated;
    private String sLDAPPassword;
    /**
     * Latest instance, set in onCreate; the static helpers reach the handler, the lock and the
     * answer fields only through it.
     */
    private static NetSettingsActivity m_objNSA;
    /**
     * Lock shared by a waiting thread and the dialog buttons; each button that ends a wait calls
     * notify on it.
     */
    public Object m_obj = new Object();
    /**
     * Text typed in the passphrase dialog, stored only when OK is pressed with a non-empty entry,
     * and returned by getPassphraseEnroll once the wait ends.
     */
    private String m_strPassword1 = "";
    /**
     * Answer from the TLS warning dialog: true after Continue, false after Cancel.
     */
    private boolean m_booleanTLS = false;
    /**
     * Message text for the TLS dialog, read when that dialog is built.
     */
    private static String tlsWarningString = "";
    
    /**
     * Each id is also a handler message code, but handleMessage treats 1 as enrollment success and
     * 3 as a request to show the progress dialog again, not as these dialogs.
     */
    private static final int DIALOG_YES_NO_MESSAGE = 1;
    private static final int DIALOG_PASSPHRASE = 2;
    private static final int DIALOG_ENROLLMENT_FAILED = 3;
    private static final int DIALOG_TLS_WARNING = 4;
    
    private boolean bChagnedPassphrasetoLDAPPassword = false;
    
    @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Called by showDialog the first time an id is shown; the Activity keeps that dialog until
		// removeDialog, so the passphrase and TLS buttons remove theirs and the next showing is
		// rebuilt with an empty field and the current warning text.
		switch(id) {
		case DIALOG_YES_NO_MESSAGE:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.MissingEnrollmentInfo)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            })
			.create();
			return dialog;
			
		case DIALOG_PASSPHRASE: {

            LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View textEntryView = factory.inflate(R.layout.passphrasedialog, (ViewGroup) findViewById(R.id.root));
            final EditText password1 = (EditText) textEntryView.findViewById(R.id.EditText_PassPhrase);
            
			AlertDialog.Builder DialogPassphrase = new AlertDialog.Builder(this);
			DialogPassphrase.setIcon(R.drawable.alert_dialog_icon);
            DialogPassphrase.setView(textEntryView);
            DialogPassphrase.setOnCancelListener(ViewerUtils.CANCEL_AS_NEGATIVE_BUTTON);
            DialogPassphrase.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
            {
            	synchronized(m_obj)
    			{
    				// Cancel wakes the waiting thread without reading the field, so m_strPassword1
    				// keeps its earlier value.
    				m_obj.notify();
    			}
            	removeDialog(DIALOG_PASSPHRASE);
            }
            });
            
            DialogPassphrase.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
                {
                    m_strPassword1 = password1.getText().toString();
                    // An empty entry does not wake the waiting thread; it posts a message that
                    // shows the dialog again, so the thread stays blocked until a non-empty
                    // passphrase or Cancel.
                    if(m_strPassword1.length() == 0)
        			{
        				m_objNSA.handler.sendEmptyMessage(DIALOG_PASSPHRASE);
        			}
        			else
        			{
        				synchronized(m_obj)
        				{
        					m_obj.notify();
        					
        				}
        			}
            		removeDialog(DIALOG_PASSPHRASE);
                }
            });
            return DialogPassphrase.create();

        }
		case DIALOG_TLS_WARNING:
		{

            LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View textEntryView = factory.inflate(R.layout.tlsdialog, (ViewGroup) findViewById(R.id.root));
            
			AlertDialog.Builder TLSWarningDialog = new AlertDialog.Builder(this);
			TLSWarningDialog.setIcon(R.drawable.alert_dialog_icon);
			TLSWarningDialog.setTitle(R.string.TLSWarningTitle);
            TLSWarningDialog.setView(textEntryView);
            TLSWarningDialog.setOnCancelListener(ViewerUtils.CANCEL_AS_NEGATIVE_BUTTON);
            // Taken from tlsWarningString when the dialog is built; getTLSInput sets that field
            // before asking for the dialog.
            TLSWarningDialog.setMessage(tlsWarningString);
            TLSWarningDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
            {
            	// Set before notify so the woken thread reads this answer.
            	m_booleanTLS = false;
            	synchronized(m_obj)
    			{
    				m_obj.notify();
    			}
            	removeDialog(DIALOG_TLS_WARNING);
            }
            });
            
            TLSWarningDialog.setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialog, int whichButton)
            {
            	m_booleanTLS = true;
            	synchronized(m_obj)
    			{
    				m_obj.notify();
    			}
            	removeDialog(DIALOG_TLS_WARNING);
            	bBeingRotated = false;
            }
            });
            
            return TLSWarningDialog.create();

        }    
		case DIALOG_ENROLLMENT_FAILED:
		    dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.FailedEnrollment)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            })
			.create();
			return dialog;
		default:
			return null;
		}
		
	}

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Intent myIntent = getIntent();
        // An absent extra gives null; the value is passed on unchanged to the proxy screen or to
        // enrollment.
        sLDAPPassword = myIntent.getStringExtra(ViewerUtils.LDAPUSERPASSWORD);
        m_objNSA = this;
        setContentView(R.layout.netsettings);
        bBeingRotated = false;
        mYesButton = (RadioButton) findViewById(R.id.proxyserverYes);
        mNoButton = (RadioButton) findViewById(R.id.proxyserverNo);
        mPrefs = getSharedPreferences(ViewerUtils.GENERAL_PREFS_NAME, MODE_PRIVATE);
        
        Button butprev = (Button) findViewById(R.id.button5);
        butprev.setOnClickListener( new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                    	bBeingRotated = false;
                    	Intent backIntent = new Intent(v.getContext(), EnrollActivity.class);
                    	// With CLEAR_TOP and SINGLE_TOP an existing EnrollActivity in the task is
                    	// brought forward and the activities above it, this one included, are
                    	// closed.
                    	backIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(backIntent);		
                    }
                } );
        
        
        Button butnext = (Button) findViewById(R.id.button6);
        butnext.setOnClickListener( new View.OnClickListener()
        {
                public void onClick( View v )
                {
                    RadioButton ProxYes = (RadioButton) findViewById(R.id.proxyserverYes);
                    if (ProxYes.isChecked())
                    {
                    	bBeingRotated = false;
                    	Intent proxyintent = new Intent(v.getContext(), ProxyServerActivity.class);
                    	proxyintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    	proxyintent.putExtra(ViewerUtils.LDAPUSERPASSWORD, sLDAPPassword);
                    	startActivity(proxyintent);
                    }
                    else
                    {
                    	// Indeterminate and cancelable; the handler dismisses it as soon as any
                    	// message arrives.
                    	pdPleaseWait = ProgressDialog.show(NetSettingsActivity.this, Html.fromHtml("<small>Please Wait...<small>"), Html.fromHtml(ViewerUtils.ENROLLING_WITH_UNIVERSAL_SERVER), true, true);
                    	mPrefs = getSharedPreferences(ViewerUtils.GENERAL_PREFS_NAME, MODE_PRIVATE);
                    	// Server name and user name fall back to an empty string when nothing is
                    	// stored.
                    	performEnrollmentThread(mPrefs.getString(ViewerUtils.PGPUNSERVERNAME, ""), mPrefs.getString(ViewerUtils.LDAPUSERNAME, ""), sLDAPPassword);                    	
                    }
                }
        } );
    }
    
    @Override
    protected void onResume()
    {
        if (mPrefs != null)
        {
            // Both buttons read the same preference, so exactly one is checked; with nothing
            // stored, No is checked.
            mYesButton.setChecked(mPrefs.getBoolean(ViewerUtils.USEPROXYSERVER, false));
            mNoButton.setChecked(!mPrefs.getBoolean(ViewerUtils.USEPROXYSERVER, false));
        }                    
        super.onResume();         
    }
    
    @Override
    protected void onPause()
    {
        if (mPrefs != null)
        {
            SharedPreferences.Editor prefEditor = mPrefs.edit();
            /* The proxy choice of the Yes button is saved
             * whenever the user navigates away from this activity. */
            prefEditor.putBoolean(ViewerUtils.USEPROXYSERVER, mYesButton.isChecked());
            prefEditor.commit();
        }
        super.onPause();
    }
    
    
	@Override
	public void onStop()
	{
		super.onStop();
		// Leaving the screen, for another activity or the home screen, ends it unless the flag is
		// set.
		if (!bBeingRotated)
		{
			finish();
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) 
	{ // a rotation is handled in place, with no pause or stop, so leaving afterwards still finishes
	 super.onConfigurationChanged(newConfig);
	 bBeingRotated = false;
	}
	
	private static String getPassphraseEnroll()
	{
	    // The runnable is invoked with run on the calling thread, so the caller itself blocks: it
	    // posts the dialog request, waits on the lock until a button notifies, sleeps one second,
	    // then sends message 3, which the handler treats as showing the progress dialog again.
	    Runnable runThread = new Runnable()
	    {
	        public void run()
	        {
	            
	            m_objNSA.handler.sendEmptyMessage(DIALOG_PASSPHRASE);
	            try
	            {
	                synchronized(m_objNSA.m_obj)
	                {
	                    m_objNSA.m_obj.wait();
	                }
	                Thread.sleep(1000);
	                m_objNSA.handler.sendEmptyMessage(DIALOG_ENROLLMENT_FAILED);
	            }
	            catch (InterruptedException e)
	            {
	                e.printStackTrace();
	            }
	        }
	    };
	    runThread.run();
	    // Returns whatever the OK button stored; after Cancel this is the earlier value, empty at
	    // first.
	    return m_objNSA.m_strPassword1;
	}
	
	   private static boolean getTLSInput(String tlsWarning)
	    {
	        // Stored before the request so the dialog built for it shows this text.
	        tlsWarningString = tlsWarning;

            
            // Same sequence as getPassphraseEnroll, using the TLS dialog; the result is
            // m_booleanTLS as set by the button that ended the wait.
            Runnable runThread = new Runnable()
            {
                public void run()
                {
                   
                    m_objNSA.handler.sendEmptyMessage(DIALOG_TLS_WARNING);
                    try
                    {
                        synchronized(m_objNSA.m_obj)
                        {
                            m_objNSA.m_obj.wait();
                        }
                        Thread.sleep(1000);
                        m_objNSA.handler.sendEmptyMessage(DIALOG_ENROLLMENT_FAILED);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            runThread.run();
	        return m_objNSA.m_booleanTLS;
	    }
   
  
    
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views and dialogs even for messages sent from the enrollment thread.
	 */
	private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	// A screen left while the thread ran is finished, and its windows are gone.
        	if (isFinishing())
        		return;
        	// Runs for every message, so the progress dialog is hidden before another dialog or
        	// screen appears; case 3 shows it again.
        	pdPleaseWait.dismiss();
        	Intent showsettings = null;
            switch (msg.what)
            {
                // Status 1 from performEnrollmentThread, meaning enrollment succeeded.
                case 1:
                    {
                        AppSplashActivity sWrap = AppSplashActivity.sGetInstance();
                        sWrap.initApp();
                        
                        // The preferences file hash is saved only when the stored one does not
                        // match, then the settings screen is opened.
                        if (sWrap.isPrefsFileHashValid() == false)
                            sWrap.savePrefsFileHash();
           
                        bBeingRotated = false;
                        
                        showsettings = new Intent(getApplicationContext(), SettingsActivity.class );
                        
                        showsettings.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(showsettings);         
                    }
                    break;
                    
                // Status -1 means enrollment failed; the stored hash is removed before the failure
                // dialog is shown.
                case -1:
                    {
                        mPrefs = getSharedPreferences(ViewerUtils.GENERAL_PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = mPrefs.edit();               
                        editor.remove(ViewerUtils.PREF_HASH);                
                        editor.commit();
                        
						showDialog(DIALOG_ENROLLMENT_FAILED);												
                    }
                    break;
                case DIALOG_PASSPHRASE:
				    showDialog(DIALOG_PASSPHRASE);
					break;
				case DIALOG_TLS_WARNING:
				    showDialog(DIALOG_TLS_WARNING);
				    break;
				case 3:
				    pdPleaseWait.show();
				    break;
            }      
        }
    };
    
    private void performEnrollmentThread(final String sPgpServer, final String sUsername, final String sPassword)
    {
        Thread t = new Thread() {
            public void run() {
	            // Starts as failure; only a true result from enrollUser turns it into 1, so any
	            // other outcome reaches the handler as -1.
	            int iStatus = -1;
	            AppSplashActivity sWrap = AppSplashActivity.sGetInstance();
	            sWrap.initApp();
	            
	            /* Are we successful in enrollment ? */
	            if(sWrap.enrollUser(sPgpServer, sUsername, sPassword, 0, "", "", "", 0) == true)
	                iStatus = 1;
	            handler.sendEmptyMessage(iStatus);
	            }
              };
        t.start();   
    }
    
}
