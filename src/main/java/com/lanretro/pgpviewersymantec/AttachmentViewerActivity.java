package com.lanretro.pgpviewersymantec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Lists the attachments recorded in the "SharedMsgInfoPrefs" preferences and opens the chosen one
 * with an ACTION_VIEW intent. bBeingRotated decides whether stopping finishes the activity, and
 * navigationStatusWithInApp decides whether pausing deletes the decrypted data.
 */
public class AttachmentViewerActivity extends ListActivity 
{	
	private SharedPreferences  mPrefs; 
	private String mstrAttPath;
	private final static int DIALOG_FAILED_VIEW_ATTACHMENT = 1;
	private boolean bBeingRotated = false;
	private boolean navigationStatusWithInApp = false;
	
	public AttachmentViewerActivity()
	{
		super();
		mstrAttPath = "";
	}
	
	private String getFileExtension(File attachment)
	{
		// Returns the text after the last dot, lower-cased, so "Report.PDF" gives "pdf". With no
		// dot, lastIndexOf returns -1 and the whole name is returned, so "README" gives "readme".
		String extension = attachment.getName().substring(attachment.getName().lastIndexOf(".") + 1, attachment.getName().length()).toLowerCase();
		return extension;
		
	}
	
	protected Dialog onCreateDialog(int id) 
	{
    	Dialog dialog;
    	{
	        switch(id) 
	        {
	        	case DIALOG_FAILED_VIEW_ATTACHMENT:
	                dialog = new AlertDialog.Builder(AttachmentViewerActivity.this)
	                    .setIcon(R.drawable.alert_dialog_icon)
	                    .setTitle(R.string.FailedtoLaunchAttachmetnErrorMessageInfo)
	                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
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
    	setContentView(R.layout.attachmentviewer);
    	bBeingRotated = false;
	}
	
	@Override
	protected void onResume()  {
		super.onResume();
		// Both flags are cleared on every resume, so the next pause counts as leaving the app
		// unless a click handler sets them again first.
		navigationStatusWithInApp = false;
		bBeingRotated = false;
	}
	
	@Override
    public void onStart() 
    {
		mPrefs = getSharedPreferences(ViewerUtils.MSG_PREFS_NAME, MODE_PRIVATE);
    	// Names are stored under "Att1" to "AttN", with N under "AttCount". A missing count gives
    	// an empty list, and a missing name shows as an empty row.
    	int iAttCount = mPrefs.getInt(ViewerUtils.ATT_COUNT  ,0);
    	String[] sAttachmentNames = new String[iAttCount];
    	String strAttNameTag;
    	
    	for(int iCount =0; iCount < iAttCount; iCount++)
    	{
    		strAttNameTag = ViewerUtils.ATT_NAME_PREFIX + String.valueOf(iCount + 1);
    		sAttachmentNames[iCount] = mPrefs.getString(strAttNameTag ,""); 
    		// Row i shows "Att(i+1)" and uses getAttachment(i), so list position and attachment
    		// index must stay in step. mstrAttPath keeps only the last path here, and the click
    		// handler looks the path up again for the tapped row.
    		mstrAttPath = AppSplashActivity.sGetInstance().getAttachment(iCount);
    	}
    	    	
    	setListAdapter(new ArrayAdapter<String>(this, R.layout.attachmentlist, sAttachmentNames));
    	ListView listView = getListView();
    	listView.setTextFilterEnabled(true);
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    		{
    			// This is to instruct that the pgpviewer is not navigating outside the app.
    			navigationStatusWithInApp = true;
    			
        		// Show the attachment
    	    	Toast.makeText(getApplicationContext(), ((TextView) view).getText(), Toast.LENGTH_SHORT).show();
    	    	
    			// A text filter may hide rows, so position counts only the rows shown. Rows of one
    			// name are shown or hidden together, so the tapped row is the same occurrence of
    			// its name in the full list, whose order is the attachment order.
    			String sAttName = (String) parent.getItemAtPosition(position);
    			int iOccurrence = 0;
    			for (int iRow = 0; iRow <= position; iRow++)
    				if (sAttName.equals(parent.getItemAtPosition(iRow)))
    					iOccurrence++;
    			int iAttIndex = -1;
    			while (iOccurrence > 0)
    				if (sAttName.equals(sAttachmentNames[++iAttIndex]))
    					iOccurrence--;
    			mstrAttPath = AppSplashActivity.sGetInstance().getAttachment(iAttIndex);
    			
    	    	File fAttachment = new File(mstrAttPath);
    	    	Intent myIntent = new Intent(Intent.ACTION_VIEW);
    	    	
    	    	try
    	    	{
    	    		// Set before startActivity so that the onStop caused by the external viewer
    	    		// covering this screen does not finish the activity.
    	    		bBeingRotated = true; // assume all attachment launches will result in state being saved
					// Get the type of attachment in the context of Android Intent 
					// so that the file is opened in the correct file viewer
					String extension = getFileExtension(fAttachment);
					String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					
					// When Android's extension table has no type, only "log" and "dat" are mapped,
					// and every other extension gets the type "".
					if (mimetype == null)
						mimetype = determineCommonFileTypes(extension);		            	
						
					
					myIntent.setDataAndType(Uri.fromFile(fAttachment), mimetype);
					
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
    	    		startActivity(myIntent);
    	    	} 
    	    	catch (Exception e)
    	    	{
    	    		 // Any exception here, including no installed app accepting the type, shows
    	    		 // the failure dialog instead of crashing. Nothing left this screen, so the
    	    		 // flags are cleared for the next pause to delete the decrypted data.
    	    		 navigationStatusWithInApp = false;
    	    		 bBeingRotated = false;
    	    		 showDialog(DIALOG_FAILED_VIEW_ATTACHMENT);   	    		 
    	    	}
    	    }
		});
    	
    	// Change the attachment button to ATTACHMENT* if there is atleast one attachment
    	if(iAttCount > 0)
    	{
    		Button  butAtt = (Button) findViewById(R.id.buttonAttachment1);
    		butAtt.setText("Attachment*");
    	} 
    	
    	// Message button 
    	Button  butMessage = (Button) findViewById(R.id.buttonMessage);
    	Intent intent = getIntent();
    	// The "IsEmptyDecryptedMessageBody" extra defaults to false, so the Message button is
    	// enabled when the caller omits it. A trailing "*" on a button label marks a section with
    	// content.
    	boolean bIsMessageBodyEmpty = intent.getBooleanExtra(ViewerUtils.ISEMPTYDECRYPTEDMESSAGEBODY, false);
    	if (bIsMessageBodyEmpty == true)  
    	{
    		butMessage.setEnabled(false);
    	} 
    	else 
    	{
    		butMessage.setEnabled(true);
    		butMessage.setText("Message*");
            butMessage.setOnClickListener(new View.OnClickListener() 
            {
				public void onClick(View v) 
				{
					// Clearing bBeingRotated lets onStop finish this screen once the message view
					// covers it. navigationStatusWithInApp keeps onPause from deleting the data
					// that view shows.
					bBeingRotated = false;
					navigationStatusWithInApp = true;
					Intent messageViewerIntent = 
						new Intent(v.getContext(), MessageViewerActivity.class);
					messageViewerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(messageViewerIntent);
					
				}
            }); 
    	}
    	
    	// Signature button
        Button butSignature = (Button)findViewById(R.id.buttonSignature);
    	SharedPreferences settingsPrefs = 
			getSharedPreferences(ViewerUtils.GENERAL_PREFS_NAME, MODE_PRIVATE);
        // The Signature button is active only when "SignatureVerification" in "SharedGeneralPrefs"
        // is true, and it defaults to false.
        Boolean bSignatureVerification = settingsPrefs.getBoolean(ViewerUtils.SIGNATURE_VERIFICATION, false);
        
        if (bSignatureVerification == false)  
    	{
    		butSignature.setEnabled(false);
    		butSignature.setText("Signature");
    	} 
    	else
    	{
    		butSignature.setEnabled(true);
    		butSignature.setText("Signature*");
    		butSignature.setOnClickListener(new View.OnClickListener() 
    		{
                public void onClick(View v) 
    			{
                	navigationStatusWithInApp = true;
                	bBeingRotated = false;
    				Intent viewSignatureIntent = 
    					new Intent(v.getContext(), SignatureInfoActivity.class);
    				viewSignatureIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    				startActivity(viewSignatureIntent);
                }
    		});
    	}
		super.onStart();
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
    	
    	// Finishes whenever stopped, unless an attachment launch set bBeingRotated, so this screen
    	// is not left in the back stack.
    	if (bBeingRotated == false)
    		finish();
    }
    
    @Override
	public void onConfigurationChanged (Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	
    	// Android calls this only for changes the manifest declares as handled, and then no pause
    	// or stop belongs to the change: leaving afterwards must still delete and finish.
    	bBeingRotated = false;
    	
    	return;
    }

    /**
     * Options Menu methods
     * 
     */
    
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
    
    /*
     * Trying to determine the file type by extension only in the cases listed below:
     * 1. Get the extension of the file
     * 2. If the extension of the file is log or dat, then use the mime type text/plain 
     */
    protected String determineCommonFileTypes(String extension)  
    {
    	// contentEquals is case-sensitive, which works here because getFileExtension already
    	// lower-cases the extension.
    	if (extension.contentEquals("log") || extension.contentEquals("dat")) 
            return "text/plain";
		else 
			return "";
    }  
    
    /*
     * Overriding the system back button to  
     * make sure all sensitive data is deleted first.
     */
    @Override
    public void onBackPressed() 
    {
    	// Cleanup runs before super.onBackPressed, so the decrypted files are deleted before the
    	// activity closes.
    	ViewerUtils.cleanupDecryptedAttachmentsAndMessages(this);
    	super.onBackPressed();  	
    	finish();
    }
    
    @Override
	protected void onPause()
	{
		super.onPause();
		// Decrypted attachments and messages are deleted only when leaving the app. In-app
		// navigation or a pending attachment launch keeps them.
		if (navigationStatusWithInApp == false && bBeingRotated == false) {
			ViewerUtils.cleanupDecryptedAttachmentsAndMessages(this);
		}
	}   
}
