package com.lanretro.pgpviewersymantec;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * SetupActivity
 * 
 * Shows setup information for the app, and lets the user launch the
 * enrollment activity.
 */
public class SetupActivity extends Activity {
	private boolean bBeingRotated;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setupui);
		// Starts false, and a rotation leaves it false, so leaving this screen finishes it.
		bBeingRotated = false;

		// Load the setup instructions into the text view
		TextView tv = (TextView) findViewById(R.id.textView2);
		
		AssetManager assets = getAssets();

		try {
			InputStream inputStream = assets
					.open(ViewerUtils.SETUPINSTRUCTIONS);
			// The buffer is sized from available() and filled by a single read(). new
			// String(byte[]) decodes with the platform default charset. On IOException the view
			// keeps its layout text.
			int size = inputStream.available();
			byte[] bSetupInstructionSourceData = new byte[size];
			inputStream.read(bSetupInstructionSourceData);
			inputStream.close();
			String text = new String(bSetupInstructionSourceData);
			tv.setText(text);
		} catch (IOException e) {
			e.getMessage();
		}

		Button nextButton = (Button) findViewById(R.id.button2);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears the flag so that the onStop after moving to enrollment finishes this
				// screen.
				bBeingRotated = false;
				Intent enrollmentActivityIntent = new Intent(v.getContext(),
						EnrollActivity.class);
				enrollmentActivityIntent
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(enrollmentActivityIntent);
			}
		});
	}

	/**
	 * onStop()
	 * 
	 * @see android.app.Activity#onStop()
	 * 
	 * This overrides the default activity implementation of onStop to call
	 * finish(), or ignores the event if the activity is being rotated.
	 */
	public void onStop() {
		super.onStop();
		// Ends the activity whenever it is hidden.
		if (!bBeingRotated) {
			finish();
		}
	}

	/**
	 * onConfigurationChanged(Configuration)
	 * 
	 * @param newConfig
	 *            The new configuration
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration);
	 * 
	 * This method overrides the default implementation of
	 * onConfigurationChanged to clear the bBeingRotated flag: the rotation is
	 * handled in place, so leaving afterwards still finishes this screen
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		bBeingRotated = false;
	}
}
