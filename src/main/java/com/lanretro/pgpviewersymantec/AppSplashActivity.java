/*
 * Splash screen that runs on every start, then hands off to another screen. It clears leftover
 * message data, initialises the native layer, and checks enrollment and the stored preference
 * hash, showing a reset warning when they disagree. Otherwise it routes input by intent: a VIEW
 * intent's content or file data is read fully and either imported as keys or written under
 * files/tmp for the message viewer (or loaded as configuration while enrollment is pending). Any
 * other intent falls to PGP text on the clipboard, then to settings. mPrefs and one editor are
 * shared through onStart, and onStop finishes the activity, so each launch repeats this routing.
 */
package com.lanretro.pgpviewersymantec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AppSplashActivity extends Activity {

	/**
	 * Ids passed to showDialog and resolved by onCreateDialog; only the reset warning is shown in
	 * this class.
	 */
	private static final int DIALOG_SUCCESS_KEY_IMPORT = 1;
	private static final int DIALOG_FAIL_KEY_IMPORT = 2;
	private static final int DIALOG_CONNECTION_RESET_WARNING = 3;
	
	private ProgressDialog pdPleaseWait;
	
	private SharedPreferences mPrefs;
	private SharedPreferences mPassphrasePrefs;
	private SharedPreferences mMsgLevelPrefs;
	
	/**
	 * Cleared only by the reset dialog's OK button; onStart shows the reset warning only while
	 * this is true.
	 */
	private boolean validatePrefsHash = true;
	/**
	 * Set in onStart when no enrollment exists but a preference hash is still recorded, which
	 * forces the reset warning.
	 */
	private boolean prefsXMLDestroyed = false;
	
	private static AppSplashActivity m_sJNIWrap = null;						// Holds singleton class instance. 
	
	/** C API prototypes. */
    public native int initApp();
	public native int cleanupApp();
	public native String decodeMessage(String sMessage);
	public native String getAttachment(int nIndex);
	public native String getSDKVersion();
    public native boolean deleteKey(String sKeyId);
    /**
     * Takes the raw buffer plus a byte count; handlePGPKeyImport passes the whole array and its
     * length.
     */
    public native boolean importKeys(byte[] sKey, int abKeySize);
    public native boolean clearPassphraseCache();
    public native boolean isEnrollmentRequired();
    public native boolean enrollUser(String sName, String sEmail, String sPassword, Integer nRetries, String sServer, String sPort, String sProtocol, Integer nTimeout);
    public native boolean loadConfigFromFile(String sFilename);
    public native boolean isPrefsFileHashValid();
    public native boolean isPrefsHashPresentInSharedPrefs();
    public native boolean savePrefsFileHash();
    
    /** Loading the library. */
    static { 
    	// Runs once when the class loads, so the native methods are bound before onStart calls
    	// initApp.
    	System.loadLibrary("pgpiconv"); 
    	System.loadLibrary("pgpWrap"); 
    }
	
	/**
	 * Returns the activity that last ran onStart, or null before any start; onStop does not reset
	 * it.
	 */
	public static AppSplashActivity sGetInstance( )
	{
    	return m_sJNIWrap;
	}
	
	/**
	 * Unknown ids yield null. The two import dialogs only close on OK, while the reset warning's
	 * OK wipes preferences and app data, then opens the EULA.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_SUCCESS_KEY_IMPORT:
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.SuccessImportKeyMessageInfo)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
				break;
			case DIALOG_FAIL_KEY_IMPORT:
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.FailedtoImportKeyMessageInfo)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
				break;
			case DIALOG_CONNECTION_RESET_WARNING:
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.ConnectionResetTitle)
					.setMessage(R.string.ConnectionResetMsg)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							validatePrefsHash = false;
							mPrefs = getSharedPreferences(ViewerUtils.GENERAL_PREFS_NAME, MODE_PRIVATE);
							SharedPreferences.Editor prefEditor = mPrefs.edit();
							// clear() is only staged here; the commit runs after removeAppData has
							// deleted the data directory contents, so the emptied preferences are
							// written afterwards.
							prefEditor.clear();
							removeAppData();
							prefEditor.commit();
							// The device id is stored again after the wipe so later screens still
							// find it.
							String androidId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
							prefEditor.putString(ViewerUtils.ANDROID_UNIQUE_ID, androidId);
							prefEditor.commit();
							launchEULA(false);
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
    }

	/**
	 * Stores the current version name and code; a null preferences object is ignored. onStart
	 * calls this on both branches, so the next start no longer matches the previous-version test.
	 */
	public static void mark_App_version(SharedPreferences mPrefs) {
		if(mPrefs != null)
		{
			SharedPreferences.Editor prefEditor = mPrefs.edit();
			prefEditor.putString(ViewerUtils.LAST_VERSION_RUN_VERSION_NAME, ViewerUtils.PRODUCTVERSION);
			prefEditor.putInt(ViewerUtils.LAST_VERSION_RUN_VERSION_CODE, ViewerUtils.PRODUCTVERSIONCODE);
			prefEditor.commit();
		}	
	}
	
	@Override
	public void onStart() {
		super.onStart();
		m_sJNIWrap = this;
		
		setContentView(R.layout.app_splash);
		mPrefs = getSharedPreferences(ViewerUtils.GENERAL_PREFS_NAME, MODE_PRIVATE);
		// Runs before initApp so files/tmp and the message-level preferences from an earlier
		// message are gone before anything new is written.
		cleanupLastMsgInfo();
		initApp();
		boolean isEnrolled = !isEnrollmentRequired();
		// Check for old install.
		if(isEnrolled && mPrefs!= null && mPrefs.getString(ViewerUtils.LAST_VERSION_RUN_VERSION_NAME, ViewerUtils.PREV_PRODUCTVERSION).contains(ViewerUtils.PREV_PRODUCTVERSION) && mPrefs.getInt(ViewerUtils.LAST_VERSION_RUN_VERSION_CODE, ViewerUtils.PREV_PRODUCTVERSIONCODE) == ViewerUtils.PREV_PRODUCTVERSIONCODE)
		{
			// Upgrade path: enrolled, and the stored name contains the previous version while the
			// stored code equals the previous code. Both defaults are the previous values, so an
			// enrolled install with no stored version also counts as an upgrade. If the new hash
			// cannot be saved, the reset warning replaces the EULA.
			mark_App_version(mPrefs);
			if(savePrefsFileHash() == true)
				launchEULA(true); //Go to EULA
			else
				showDialog(DIALOG_CONNECTION_RESET_WARNING); // Show Connection Reset Warning Dialog instead EULA
		}
		else
		{
			mark_App_version(mPrefs);
			if(isEnrolled == false && isPrefsHashPresentInSharedPrefs() == true)	// not enrolled but a hash is present in shared preferences: the prefs xmls were destroyed
				prefsXMLDestroyed = true;
			// Example: enrolled, hash check still active, and isPrefsFileHashValid false gives the
			// warning; not enrolled with no stored hash skips it.
			if(validatePrefsHash == true && (prefsXMLDestroyed == true || (isEnrolled == true && isPrefsFileHashValid() == false)))
				showDialog(DIALOG_CONNECTION_RESET_WARNING);
			else
			{
				// Relative to the app files directory: the attachment's display name when one is
				// found, otherwise a generated name.
				String tmpFilename = "tmp/";
				String attachmentFilename = getAttachmentFilename();
				if(attachmentFilename != "")
					tmpFilename += attachmentFilename;
				else
					tmpFilename += ViewerUtils.genRandomPGPTempFilename(5);
				// One editor is reused to the end of onStart. Editor.clear() is applied before
				// puts at commit time, so with both flags set, CLEAR_PASSPHRASE=false still
				// survives the reset.
				SharedPreferences.Editor prefEditor = mPrefs.edit();
				if(mPrefs.getBoolean(ViewerUtils.CLEAR_PASSPHRASE, false))
				{
					clearPassphraseCache();
					prefEditor.putBoolean(ViewerUtils.CLEAR_PASSPHRASE, false);
				}
				if(mPrefs.getBoolean(ViewerUtils.RESET_SERVER, false))
				{
					prefEditor.clear();
					removeAppData();
				}
				prefEditor.commit();
				// The device id is written on every start, including after a reset cleared
				// everything.
				String androidId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
				prefEditor.putString(ViewerUtils.ANDROID_UNIQUE_ID, androidId);
				prefEditor.commit();
				// Ensures files/tmp exists before either branch writes a temp file into it.
				createTmpFolder();
				String action = getIntent().getAction();
		        if (Intent.ACTION_VIEW.equals(action)) 
		        {
		        	File fAppFileDirectory = getApplicationContext().getFilesDir();
		        	String sAppFileDirectory = fAppFileDirectory.getAbsolutePath();
		        	// The native config loader gets this absolute path, and tmpFile names the same
		        	// location through File.
		        	String sDecryptionTempFileFullPath = sAppFileDirectory + "/" + tmpFilename;
		    		File tmpFile = new File(getApplicationContext().getFilesDir(), tmpFilename);
		    				
			    	if ((!getIntent().getScheme().equals(ContentResolver.SCHEME_CONTENT)) && (!getIntent().getScheme().equals(ContentResolver.SCHEME_FILE))) {	// only "content" and "file" schemes are accepted
		    			Toast.makeText(getApplicationContext(), R.string.FoundNoPGPContent, Toast.LENGTH_LONG).show();
		    			launchSettings();
		    		}
		    		else
		    			// process the content from permitted Uri
		    			try{
		    				
			    			Uri uri = getIntent().getData();
			    			uri.getEncodedPath();
			    			InputStream is = getContentResolver().openInputStream(uri);
			    			
			    			DataInputStream intentDataBuffer = new DataInputStream(is);							
							// The stream is read to its end: available() may count only what is
							// buffered so far. Each Throwable message here becomes the toast text
							// in the catch below.
							ByteArrayOutputStream intentData = new ByteArrayOutputStream();
							// read on the 8192-byte chunk returns -1 at end of stream, ending the
							// loop; the finally block closes both streams even when a read throws.
							try {
								byte [] bChunk = new byte[8192];
								for (int nRead; (nRead = intentDataBuffer.read(bChunk)) > 0; )
									intentData.write(bChunk, 0, nRead);
							} finally {
								intentDataBuffer.close();
								is.close();
							}
							
							byte [] bBuffer = intentData.toByteArray();
							int nSizeInputData = bBuffer.length;
							
							// An empty stream is reported as empty.
							if(0 >= nSizeInputData) 		
								throw new Throwable("empty buffer");							
							else if (hasPGPKeyMaterial(bBuffer, nSizeInputData)){	
	    	        			handlePGPKeyImport(bBuffer, nSizeInputData);
								
							} else {

							
								// Non-key data goes to the temp file first, because both the
								// config loader and the message viewer read it from disk.
								DataOutputStream out = new DataOutputStream(new FileOutputStream(tmpFile));
								
								out.write(bBuffer, 0, nSizeInputData);
								out.close();
								boolean bEnrollisRequired = isEnrollmentRequired();
								// While enrollment is pending, the received file is loaded as
								// configuration rather than as a message, and the EULA follows.
								if (true == bEnrollisRequired)
				    			{
									loadConfigFromFile(sDecryptionTempFileFullPath);
				    				launchEULA(false);
				    			} else {
				    				// The temp name reaches the viewer only through this
				    				// preference; the viewer intent carries no extras.
				    				prefEditor.putString(ViewerUtils.PGP_TEMP_FILE_VAR_NAME, tmpFilename);
				    				prefEditor.commit();
				    				launchMessageViewer(tmpFilename);	    			
				    			}
				    		}
						}catch(Throwable t) {	
							// Every failure above, including the empty-buffer case, shows the
							// Throwable's message and falls back to settings.
							Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
							launchSettings();						
						}		
		
			    	} 
		    	else
		    	{
					// Without a VIEW action the clipboard is the input, always stored under one
					// fixed file name.
					tmpFilename = ViewerUtils.CLIPBOARD_TMP_FILE;
		    		File tmpFile = new File(getApplicationContext().getFilesDir(), tmpFilename);
		    		boolean bEnrollisRequired = isEnrollmentRequired();
					if (true == bEnrollisRequired)
	    			{
						// The clipboard is not read while enrollment is pending; the EULA comes
						// first.
						launchEULA(false);
	    			} else {
	    				ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE); 
	    				if(clipboard.hasText()){
	    					try{				
	    						// The header search is a quick filter; cleanupClipboardBuffer
	    						// still returns an empty string for text it cannot rebuild.
	    						if(clipboard.getText().toString().indexOf(ViewerUtils.PGP_ENCODED_DATA_HEADER) >= 0)
	    						{
		    						String sCleanupedBuffer = cleanupClipboardBuffer(clipboard.getText().toString()); 
		    						if(sCleanupedBuffer == "")
		    							throw new Throwable("Non PGP Buffer");
	    							FileOutputStream tempFile = new FileOutputStream(tmpFile);
		    						tempFile.write(sCleanupedBuffer.getBytes(), 0, sCleanupedBuffer.length());
		    						tempFile.close();
		    						prefEditor.putString(ViewerUtils.PGP_TEMP_FILE_VAR_NAME, tmpFilename);
		    						prefEditor.commit();
		    						launchMessageViewer(tmpFilename);
	    						}
	    						else
	    							launchSettings();
	    					}catch(Throwable e) {
	    						// Any failure on this path shows the generic no-content message
	    						// and falls back to settings.
	    						Toast.makeText(getApplicationContext(), R.string.FoundNoPGPContent, Toast.LENGTH_SHORT).show();
	    						launchSettings();				
	    					}
	    				}
	    				else
	    					launchSettings();
	    			}
		    		
		    	}
			}
		}
	}
	
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Finishing in onStop keeps the splash out of the back stack, so returning to the app
		// starts a fresh instance.
		System.gc();
		finish();
	};
	
	// Rebuilds a clean PGP message armor (optional Charset header, 64-char lines) from clipboard text
	public static String cleanupClipboardBuffer(String sSource){
		// Needs both the message header and footer, plus a body start found by trying four markers
		// in order. The body runs from that marker up to the footer, with newlines and spaces
		// removed and rewrapped at 64 characters. Example: a 150-character body gives lines of 64,
		// 64 and 22. A charset line found after the header is kept only if more than one printable
		// character remains.
		if(sSource.length() == 0)
			return "";
		else
		{
			if(sSource.indexOf(ViewerUtils.PGP_MESSAGE_HEADER) != -1)
			{
				int nPGPEncodedBufferEnd = sSource.indexOf(ViewerUtils.PGP_MESSAGE_FOOTER);
				if(nPGPEncodedBufferEnd != -1)
				{
					int nPGPEncodedBufferStart = sSource.indexOf(ViewerUtils.PGP_ARMOR_BLOCK_BUFFER_START);
					if(nPGPEncodedBufferStart < 0)
						nPGPEncodedBufferStart = sSource.indexOf(ViewerUtils.GNUPGBUFFER_START);
					if(nPGPEncodedBufferStart < 0)
						nPGPEncodedBufferStart = sSource.indexOf(ViewerUtils.GNUPG_OPAQUE_BUFFER_START);
					if(nPGPEncodedBufferStart < 0)
						nPGPEncodedBufferStart = sSource.indexOf(ViewerUtils.GNUPG_BLACKBERRY_BUFFER_START);
					if(nPGPEncodedBufferStart < 0)
						return "";
					int nHeaderEnd = sSource.indexOf(ViewerUtils.PGP_MESSAGE_HEADER) + ViewerUtils.PGP_MESSAGE_HEADER.length();
					int nCharsetStart = sSource.indexOf(ViewerUtils.PGP_CHARSET, nHeaderEnd);
					String sCharset = "";
					if(nCharsetStart > 0)
					{
						sCharset = ViewerUtils.stripNonprintableASCIIChars(sSource.substring(nCharsetStart+ViewerUtils.PGP_CHARSET.length(), nPGPEncodedBufferStart));
						if(sCharset.length() <= 1 )
							return "";
					}
					String sArmorBlock = sSource.substring(nPGPEncodedBufferStart, nPGPEncodedBufferEnd).replace("\n","").replace(" ","");
					String sArmorBlock_w_crlf = "";
					for(int i = 0; i < sArmorBlock.length() ; i += 64)
					{
						if(i+64 > sArmorBlock.length())
							sArmorBlock_w_crlf+=(sArmorBlock.substring(i, sArmorBlock.length())+"\n");
						else
							sArmorBlock_w_crlf+=(sArmorBlock.substring(i, i+64)+"\n");
					}
					return (nCharsetStart > 0) ? (ViewerUtils.PGP_MESSAGE_HEADER + "\n"+ ViewerUtils.PGP_CHARSET + sCharset + "\n\n" + sArmorBlock_w_crlf + ViewerUtils.PGP_MESSAGE_FOOTER) : (ViewerUtils.PGP_MESSAGE_HEADER + "\n\n" + sArmorBlock_w_crlf + ViewerUtils.PGP_MESSAGE_FOOTER);
				}
				else
					return "";
			}
			else
				return "";
		}
	}
	
	/**
	 * Deletes files/tmp and empties the message-level preferences; onStart calls it before
	 * initApp.
	 */
	public void cleanupLastMsgInfo(){
		removeTmpData();								// remove all stuff from tmp folders
		mMsgLevelPrefs = getSharedPreferences(ViewerUtils.MSG_LEVEL_PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor msgLevelPrefEditor = mMsgLevelPrefs.edit();
		msgLevelPrefEditor.clear();
		msgLevelPrefEditor.commit();
	}
	
	/**
	 * Decodes at most HEADER_SIZE_TO_READ bytes with the platform charset; a shorter buffer is
	 * decoded whole. Returns true if the public or private key header appears in that portion.
	 */
	public boolean hasPGPKeyMaterial(byte[] bBuffer, int nSizeInputData){
		String sBufferFirstPortion = new String ( bBuffer , 0 , ( nSizeInputData > ViewerUtils.HEADER_SIZE_TO_READ ? ViewerUtils.HEADER_SIZE_TO_READ : nSizeInputData ) );
		return ( ( sBufferFirstPortion.indexOf(ViewerUtils.PGP_PUBLIC_KEY_DATA_HEADER) >= 0 ) || ( sBufferFirstPortion.indexOf(ViewerUtils.PGP_PRIVATE_KEY_DATA_HEADER) >= 0 ) );
	}
	
	/**
	 * Shows the import result as a toast, then opens the key view whether or not the import
	 * succeeded.
	 */
	public void handlePGPKeyImport(byte[] bBuffer, int nSizeInputData){
		boolean retCode = importKeys(bBuffer, nSizeInputData);			
    	if (!retCode)
           	Toast.makeText(getApplicationContext(), R.string.FailedtoImportKeyMessageInfo, Toast.LENGTH_SHORT).show();
	    else
	       	Toast.makeText(getApplicationContext(), R.string.SuccessImportKeyMessageInfo, Toast.LENGTH_SHORT).show();				
		// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target screen and drops the
		// activities above it.
		Intent keyViewIntent = new Intent(this, KeyViewActivity.class);
		keyViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(keyViewIntent);
	}
	
	public void launchMessageViewer(String tmpFilename){
		Intent messageViewerIntent = new Intent(this, MessageViewerActivity.class);
		messageViewerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(messageViewerIntent);
	}
	
	/**
	 * isUpgrade is true only on the upgrade path, where the new preference hash was saved.
	 */
	public void launchEULA(boolean isUpgrade){
		Intent initalEULAIntent = new Intent(this, InitialEULAActivity.class);
		initalEULAIntent.putExtra(ViewerUtils.IS_UPGRADE,isUpgrade);
		initalEULAIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(initalEULAIntent);
	}
	
	public void launchSettings(){
		Intent settingsIntent = new Intent(this, SettingsActivity.class);
		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(settingsIntent);
	}
	
	/**
	 * The data directory is taken as the parent of the cache directory. A new files/tmp is made
	 * readable and executable for all users. The result is false only when mkdirs fails; an
	 * existing folder returns true.
	 */
	public boolean createTmpFolder(){
		File cacheDir = getCacheDir();
		File dataDir = new File(cacheDir.getParent());

		boolean ret = true;
		File file = new File(dataDir.getAbsolutePath(), "files/tmp");
		if (!file.exists())
		{
			if(!file.mkdirs())
				ret = false;
			else
			{
				file.setExecutable(true, false);
				file.setReadable(true, false);
			}
		}
		return ret;
	 }
		
	/**
	 * Same files/tmp path as createTmpFolder; an absent folder is left alone.
	 */
	public void removeTmpData(){
		File cacheDir = getCacheDir();
		File dataDir = new File(cacheDir.getParent());

		File file = new File(dataDir.getAbsolutePath(), "files/tmp");
		if(file.exists())
			deleteWholeDirectory(file);
	 }
	
	/**
	 * Deletes every entry of the data directory except "libs", which includes the stored
	 * preferences and files.
	 */
	public void removeAppData()
	{
		File cacheDir = getCacheDir();
		File dataDir = new File(cacheDir.getParent());
		
		if(dataDir.exists()) 
		{
			String[] subDir = dataDir.list();
			for(String fileOrDir : subDir)
			{
				if(!fileOrDir.equals("libs"))
					deleteWholeDirectory(new File(dataDir, fileOrDir));
			}
		}
	}
	
	// it deletes the passed directory and all the files within the directory
	public boolean deleteWholeDirectory(File aDirectory) {
	  // Depth-first: children are deleted before their directory. Deletion stops at the first
	  // child that cannot be deleted, returning false and leaving the remaining entries. A plain
	  // file is simply deleted.
	  if (aDirectory != null && aDirectory.isDirectory()) {
	    for (File fileOrDir : aDirectory.listFiles()) {
	      if (!deleteWholeDirectory(fileOrDir)) {
	        return false;
	      }
	    }
	  }
	  return aDirectory.delete();
	}
	
	/**
	 * Returns "" when the intent has no data, the query returns no cursor, or no display-name
	 * column is present. A null display name passes through attachmentBaseName unchanged as null.
	 */
	public String getAttachmentFilename()
	{
		Intent currentIntent = getIntent();
		String attachmentFilename = "";
		if(currentIntent != null && currentIntent.getData() != null) {
		    Cursor cursor = getContentResolver().query(currentIntent.getData(), new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
		    if (cursor != null) {
		        cursor.moveToFirst();
		        int attachmentNameColumnID = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
		        if (attachmentNameColumnID >= 0) {
		            attachmentFilename = attachmentBaseName(cursor.getString(attachmentNameColumnID));
		        }
		        cursor.close();
		    }
		}
		return attachmentFilename;
	}
	
	// keeps only the last path segment of a display name
	private static String attachmentBaseName(String sName)
	{
		// Example: "docs/a.pgp" becomes "a.pgp". Empty, "." and ".." become "", which makes
		// onStart use a generated name, so the temp path never names the tmp folder or its parent.
		if(sName == null)
			return sName;
		String sBaseName = new File(sName).getName();
		if(sBaseName.length() == 0 || sBaseName.equals(".") || sBaseName.equals(".."))
			return "";
		return sBaseName;
	}
	
}
