/*
 * Collects proxy server settings, checks them, and runs user enrollment on a background thread.
 * The result comes back through a main-thread Handler, which shows a toast and opens the settings
 * screen or shows a failure dialog. The static helpers getTLSInputProxy and getPassphraseEnroll
 * block their calling thread: each posts a message that opens a dialog, waits on the shared
 * monitor m_obj until a dialog button calls notify, then posts code 3 to bring back the
 * please-wait dialog and returns what the button stored in m_booleanTLS or m_strPassword1. Proxy
 * server, port and username are saved to preferences on pause and restored on resume; the proxy
 * password is not.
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
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ProxyServerActivity extends Activity {

	/**
	 * While set, leaving the screen does not finish the activity. A rotation is handled in place,
	 * with no pause or stop, so it leaves the flag clear.
	 */
	private boolean bBeingRotated;
	
	/**
	 * Ids passed to showDialog and built in onCreateDialog. DIALOG_TLS_WARNING (5) is also used as
	 * a handler message code.
	 */
	private static final int DIALOG_INCOMPLETE_MESSAGE = 1;
	private static final int DIALOG_INVALIDPORTNUMBER_MESSAGE = 2;
	private static final int DIALOG_PASSPHRASE = 3;
	private static final int DIALOG_ENROLLMENT_FAILED = 4;
	private static final int DIALOG_TLS_WARNING = 5;
	
	/**
	 * Handler codes sent by the enrollment thread; they stay apart from the literal codes 2 and 3
	 * and from 5.
	 */
	private static final int OPERATION_SUCCESS = 1;
	private static final int OPERATION_FAIL = 11;

    /**
     * Set in onCreate and again before each enrollment; onResume and onPause skip their work while
     * it is null.
     */
    private SharedPreferences mPrefs;

    private EditText mProxyServer;
    private EditText mProxyPortnum;
    private EditText mProxyPassword;
    private EditText mProxyUsername;
    
    public static final int MAX_PORT_NUMBER = 65535;
    
    private ProgressDialog pdPleaseWait;
    
    /**
     * LDAP password from the starting intent; passed to enrollment and handed back to
     * NetSettingsActivity on Previous.
     */
    private String sLDAPPassword;
    /**
     * Set in onCreate so the static helpers reach the most recently created instance's handler,
     * monitor and answers.
     */
    private static ProxyServerActivity m_objPSA;
    // START OBJPSA SHARED DATA
    public Object m_obj = new Object();
    /**
     * Passphrase from the dialog. Cancel leaves it unchanged, so the caller gets the previous
     * value, "" at first.
     */
    private String m_strPassword1 = "";
    /**
     * Answer to the TLS warning; false until Continue is pressed.
     */
    private boolean m_booleanTLS = false;

	
	
    // Message codes: 2 shows the passphrase dialog, 3 re-shows the "please wait" dialog
    private Handler handler = new Handler() {
	// The handler is built in a field initializer on the main thread, so messages from any thread
	// run here. Every code, including 2 and 5, first dismisses the please-wait dialog so it does
	// not cover the question. For example, code 5 hides it and opens the TLS warning; after
	// Continue the waiting thread sends 3, which dismisses again and re-shows it.
	public void handleMessage(Message msg) {
		// A screen left while the thread ran is finished, and its windows are gone.
		if (isFinishing())
			return;
		pdPleaseWait.dismiss();
		switch (msg.what) {
		case OPERATION_SUCCESS:
            Toast.makeText(getApplicationContext(), R.string.SKMPassphraseChanged, Toast.LENGTH_LONG)
            .show();
            
            // Change the boolean isbeingred back to false.
    		bBeingRotated = false;
    		
            // If SettingsActivity is already in the task, CLEAR_TOP closes the activities above
            // it, this one included, and SINGLE_TOP hands it the intent instead of creating a new
            // copy.
            Intent SettingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
			SettingsIntent.addFlags(
			Intent.FLAG_ACTIVITY_CLEAR_TOP |
			Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(SettingsIntent);
            break;
		case OPERATION_FAIL:
            showDialog(DIALOG_ENROLLMENT_FAILED);			
			break;
		case 2:
			showDialog(DIALOG_PASSPHRASE);
			break;
		case 3:
			pdPleaseWait.show();
			break;
		case DIALOG_TLS_WARNING:
			showDialog(DIALOG_TLS_WARNING);
			break;
		default:
			break;
				            
		}
	}
    };
    
    /**
     * showDialog builds each id once here and then reuses it. The TLS and passphrase buttons call
     * removeDialog, so the next showDialog builds a new dialog with the current tlsWarningString
     * and an empty passphrase field. Unknown ids return null.
     */
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch(id) {
    	case DIALOG_INCOMPLETE_MESSAGE:
    		 dialog = new AlertDialog.Builder(ProxyServerActivity.this)
    		.setIcon(R.drawable.alert_dialog_icon)
    		.setTitle(R.string.MissingProxyServerInfo)
    		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {				
    				public void onClick(DialogInterface dialog, int whichButton) { }
    			})
    		.create();
    		break;
    	case DIALOG_INVALIDPORTNUMBER_MESSAGE:
   		 dialog = new AlertDialog.Builder(ProxyServerActivity.this)
		.setIcon(R.drawable.alert_dialog_icon)
		.setTitle(R.string.InvalidPortNumber)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int whichButton) { }
			})
		.create();
		break;
    	case DIALOG_ENROLLMENT_FAILED:
    		 dialog = new AlertDialog.Builder(ProxyServerActivity.this)
		.setIcon(R.drawable.alert_dialog_icon)
		.setTitle(R.string.FailedEnrollment)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int whichButton) { }
			})
		.create();
		break;
    	case DIALOG_TLS_WARNING:
			LayoutInflater factory2 = LayoutInflater.from(this);
			final View tlsview = factory2.inflate(R.layout.tlsdialog, (ViewGroup) findViewById(R.id.root));
      	AlertDialog.Builder builder2 = new AlertDialog.Builder(ProxyServerActivity.this);
      	builder2.setIcon(R.drawable.alert_dialog_icon);
      	builder2.setTitle(R.string.TLSWarningTitle);
   		builder2.setView(tlsview);
   		builder2.setOnCancelListener(ViewerUtils.CANCEL_AS_NEGATIVE_BUTTON);
   		// Text stored by getTLSInputProxy before it posts code 5.
   		builder2.setMessage(tlsWarningString);
          builder2.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
	            	// Refusal: record false, then wake the thread blocked in getTLSInputProxy.
	            	m_booleanTLS = false;
	            	synchronized (m_obj) {
	         			m_obj.notify();
	           		}
       			removeDialog(DIALOG_TLS_WARNING);
              }

          });
          builder2.setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int which) {
		            // Acceptance: the flag is set before notify, so the woken thread reads true.
		            m_booleanTLS = true;
		            synchronized (m_obj) {
         			m_obj.notify();
           		}
      	          removeDialog(DIALOG_TLS_WARNING);
      	            
      		 // Change the boolean isbeingred back to false.
             		bBeingRotated = false;
      	            
              }

          });
          dialog = builder2.create();
          
    		
    		break;
    	case DIALOG_PASSPHRASE:
        	// building passphrase dialog
    		LayoutInflater factory = LayoutInflater.from(this);
    		final View passphraseview = factory.inflate(R.layout.passphrasedialog, (ViewGroup) findViewById(R.id.root)); 
    		final EditText password1 = (EditText) passphraseview.findViewById(R.id.EditText_PassPhrase);
    	
        	AlertDialog.Builder builder = new AlertDialog.Builder(ProxyServerActivity.this);
        	builder.setIcon(R.drawable.alert_dialog_icon);
    		builder.setView(passphraseview);
    		builder.setOnCancelListener(ViewerUtils.CANCEL_AS_NEGATIVE_BUTTON);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
		            // Wakes the waiting thread without touching m_strPassword1.
		            synchronized (m_obj) {
               			m_obj.notify();
              		}
         			removeDialog(DIALOG_PASSPHRASE);
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {


                public void onClick(DialogInterface dialog, int which) {
                		m_strPassword1 = password1.getText().toString();
                		// An empty entry posts code 2 and skips notify, so the caller keeps
                		// waiting. The message is handled only after removeDialog below has run,
                		// so the reopened dialog is built new.
                		if (m_strPassword1.length() ==0) {
                			m_objPSA.handler.sendEmptyMessage(2);
		                	
                		}
                		else {
			                synchronized (m_obj) {
               					m_obj.notify();
              				}
                		}
        	        removeDialog(DIALOG_PASSPHRASE);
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
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.proxyserver);
        // Needed before any static helper runs, since they all go through this reference.
        m_objPSA = this;

		// Get the LDAP Password from the intent
		Intent i = getIntent();
		sLDAPPassword = i.getStringExtra(ViewerUtils.LDAPUSERPASSWORD);
		
        bBeingRotated = false;
        
        mPrefs = getSharedPreferences(ViewerUtils.GENERAL_PREFS_NAME, MODE_PRIVATE);
        
        // Extract out the fields to hold the value for proxy server, port number, proxy username and proxy password
        mProxyServer = (EditText) findViewById(R.id.proxyserver);
        mProxyServer.setSingleLine();
        
        mProxyPortnum = (EditText) findViewById(R.id.portnum);
        // The filter sees each edit, typed or set, and keeps only results that parse to a port.
        mProxyPortnum.setFilters(new InputFilter[] {
                new InputFilter() {
		            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		    	    	try {
		    	    		
							// Checks the text that the edit would leave, e.g. "6553"+"5" gives
							// 65535 and is kept, "6553"+"6" gives 65536 and is refused.
							// Non-digits, empty text and values too large for an int throw and are
							// refused.
							int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
									+ source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
							if (isInRange(0, MAX_PORT_NUMBER, input))
							    return null;
						} catch (NumberFormatException nfe) { 
							
						}
						
						// Returning "" replaces the inserted text with nothing, rejecting the
						// edit; returning null above keeps it as typed.
						return "";
		            }
		            
		    	    private boolean isInRange(int minport, int maxport, int input) {

		    	        return input >= minport && input <= maxport;
		    	    }
                }
        });

        mProxyPassword  = (EditText) findViewById(R.id.proxypassword);
        mProxyUsername = (EditText) findViewById(R.id.proxyusername);
        mProxyUsername.setSingleLine();
        

        //Code to handle the Previous button
        Button prevButton = (Button) findViewById(R.id.button7);
        // Previous returns to the network settings screen.
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	

            	// Change the boolean isbeingred back to false.
        		bBeingRotated = false;
        		
            	//Start the NetSettingsActivity
                Intent netSettingsIntent = new Intent(v.getContext(), NetSettingsActivity.class); 
    			netSettingsIntent.addFlags(
    			Intent.FLAG_ACTIVITY_CLEAR_TOP |
    			Intent.FLAG_ACTIVITY_SINGLE_TOP);  
        		// Without this, NetSettingsActivity would lose the LDAP password it passed here.
        		netSettingsIntent.putExtra(ViewerUtils.LDAPUSERPASSWORD,sLDAPPassword);
    			startActivity(netSettingsIntent);	            	
            	return;
            	
                     }
        });

        //Code to handle the Next button
        Button nextButton = (Button) findViewById(R.id.button8);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            			EditText proxyServer = (EditText)findViewById(R.id.proxyserver);
            			String sProxyServer = proxyServer.getText().toString().trim();
            			EditText portnum = (EditText)findViewById(R.id.portnum);
            			String sPortnum = portnum.getText().toString().trim();
            			EditText password = (EditText)findViewById(R.id.proxypassword);
            			String sPassword = password.getText().toString().trim();
            			
                		// The proxy password is required, but the proxy username may be empty.
                		if (sProxyServer.length() == 0 || sPortnum.length() == 0 || sPassword.length() == 0)
                		{
                			//Please fill up all the values
                			showDialog(DIALOG_INCOMPLETE_MESSAGE);
                		}
                		else
                		{
		            		// The filter accepts 0 while this accepts only 1 to 65535. For
		            		// example, "0" opens the invalid-port dialog and "8080" proceeds.
		            		int nPortnum = Integer.parseInt(sPortnum);
		            		if (nPortnum <=0 || nPortnum > MAX_PORT_NUMBER) {
		            			
		            			showDialog(DIALOG_INVALIDPORTNUMBER_MESSAGE);
		            		}
		            		else {
		   			             //display "please wait" dialog
		            	        // Temporarily diaplys an activity indicator
		            			pdPleaseWait = ProgressDialog.show(
			            	    		  ProxyServerActivity.this,
			            	    		  Html.fromHtml("<small>Please Wait...<small>"),
			            	    		  Html.fromHtml(
				            	        		// TODO: Enter more appropriate strings here  
			            	        	              		ViewerUtils.ENROLLING_WITH_UNIVERSAL_SERVER
			            	        	                  ),
			            	        	                  true,
			            	        	                  true
	                	    		);
			            		
			  	              		
		            		    // run the main enrollment code
		            		      mPrefs = getSharedPreferences(ViewerUtils.GENERAL_PREFS_NAME,MODE_PRIVATE);
			      	              	
			      	              	
		            		    // The please-wait dialog shown above stays up until the handler
		            		    // dismisses it on the result. Server name and LDAP username come
		            		    // from preferences; the proxy fields are re-read and trimmed here.
		            		    performEnrollmentThread(
				            	              mPrefs.getString(ViewerUtils.PGPUNSERVERNAME, ""),
				            	              mPrefs.getString(ViewerUtils.LDAPUSERNAME, ""),
				            	              sLDAPPassword,
				            	              mProxyServer.getText().toString().trim(),
				            	              mProxyUsername.getText().toString().trim(),
				            	              mProxyPassword.getText().toString().trim(),
				            	              Integer.valueOf(mProxyPortnum.getText().toString().trim())
				            	            );
		            		    
		            		}
                		}
                    }
        });
    }
    
    @Override
    protected void onResume(){
        // Restore preferences
    	//TODO Remove NPE
        if (mPrefs != null && mProxyServer != null) {  
	        // A stored port of 0, the default, shows as "0". The proxy password field is not
	        // restored.
	        mProxyServer.setText(mPrefs.getString(ViewerUtils.PGPPROXYSERVERNAME, ""));
	        mProxyPortnum.setText(String.valueOf(mPrefs.getInt(ViewerUtils.PGPPROXYPORTNUMBER, 0)));
	        mProxyUsername.setText(mPrefs.getString(ViewerUtils.PGPPROXYSERVERUSERNAME, ""));
        }
        
	    super.onResume();
    }
    @Override
    protected void onPause(){
               
        if (mPrefs != null) {
        	 SharedPreferences.Editor prefEditor = mPrefs.edit();
	    	 prefEditor.putString(ViewerUtils.PGPPROXYSERVERNAME, mProxyServer.getText().toString().trim());
	    	 try {
	    	 // An empty port is stored as 0, and so is text that fails to parse, such as a value
	    	 // beyond the int range.
	    	 if( !mProxyPortnum.getText().toString().trim().equals("")){
	    		 prefEditor.putInt(ViewerUtils.PGPPROXYPORTNUMBER, Integer.valueOf(mProxyPortnum.getText().toString().trim()));
	    	 }else {
	    		 prefEditor.putInt(ViewerUtils.PGPPROXYPORTNUMBER, 0);
	    	 }
	    	 } catch (NumberFormatException nfe) {
	    		prefEditor.putInt(ViewerUtils.PGPPROXYPORTNUMBER, 0);
	    	 }
	    	 prefEditor.putString(ViewerUtils.PGPPROXYSERVERUSERNAME, mProxyUsername.getText().toString().trim());
	    	 // commit writes synchronously, so the values are stored before super.onPause runs.
	    	 prefEditor.commit();
        }
        super.onPause();
    }

    @Override
    public void onStop()
    {
    	super.onStop();
    	// Leaving the screen ends it, so returning here always recreates it.
    	if (bBeingRotated == false) {
    		finish();
    	}
    }
    
    public void onConfigurationChanged (Configuration newConfig) {
    	super.onConfigurationChanged(newConfig); 
     	bBeingRotated = false; 
    }
    
    /**
     * Static, so the static helper can hand the text to the dialog built later on the main thread.
     */
    private static String tlsWarningString = "";
    /**
     * The runnable is invoked with run(), not started, so the wait happens on the caller's own
     * thread. The caller blocks until Cancel or Continue notifies m_obj, pauses one second, posts
     * code 3 to re-show please-wait, then returns the stored answer. If interrupted, it prints the
     * trace and returns the flag as it stands.
     */
    private static boolean getTLSInputProxy(String tlsWarning) {

    	//TODO synchronize the user input..
    	ProxyServerActivity m_objPSA = ProxyServerActivity.m_objPSA;
    	   tlsWarningString = tlsWarning;
    	
    	Runnable runThread = new Runnable() {
		public void run() {
		    m_objPSA.handler.sendEmptyMessage(DIALOG_TLS_WARNING);
			try {
				synchronized (m_objPSA.m_obj) {
					m_objPSA.m_obj.wait();
				}
				Thread.sleep(1000);
				m_objPSA.handler.sendEmptyMessage(3);
			} catch (InterruptedException iex) {
				iex.printStackTrace();
			}
		}
	};
	runThread.run();
	   	
	  
	return m_objPSA.m_booleanTLS;
    	
    }    

    /**
     * Works like getTLSInputProxy but opens the passphrase dialog (code 2) and returns
     * m_strPassword1. An empty entry re-opens the dialog instead of waking the caller, so an empty
     * string is returned only when Cancel is pressed before any passphrase was stored.
     */
    private static String getPassphraseEnroll() {
    	Runnable runThread = new Runnable() {
	    	public void run() {
    			m_objPSA.handler.sendEmptyMessage(2);
			    try {
					synchronized (m_objPSA.m_obj) {
			    		m_objPSA.m_obj.wait();
			    	}
	    			Thread.sleep(1000);    			    			    	
	    			m_objPSA.handler.sendEmptyMessage(3);
			    } catch (InterruptedException iex) {
			    	iex.printStackTrace();
			    }
	    	}
    	};
    	runThread.run();
    	
    	return m_objPSA.m_strPassword1;
    }

    
// enrolls the user in a background thread and reports the result to the handler
    		private void performEnrollmentThread(
                        final String sPgpServer,
                        final String sUsername,
                        final String sPassword,
                        final String sProxyServer,
                        final String sProxyUsername,
                        final String sProxyPassword,
                        final int iProxyPortnum) {
 // Enrollment runs off the main thread; the result reaches the UI only through handler messages.
 new Thread() {
     public void run() {

         AppSplashActivity sWrap = 
             AppSplashActivity.sGetInstance();
         // initApp runs on the splash instance before enrollUser on each attempt.
         sWrap.initApp();
         
         boolean bSuccess = sWrap.enrollUser(
                                                sPgpServer,
                                                sUsername,
                                                sPassword,
                                                1,
                                                sProxyServer,
                                                sProxyUsername,
                                                sProxyPassword,
                                                iProxyPortnum
                                             );

         // Success leads to the settings screen, and failure to the failed-enrollment dialog, both
         // in handleMessage.
         if (bSuccess) {
             handler.sendEmptyMessage(OPERATION_SUCCESS);
         } else {
        	 handler.sendEmptyMessage(OPERATION_FAIL);
 		}
         
     }
 }.start();
}
    
}
