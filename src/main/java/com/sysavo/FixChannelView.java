/*
 * Lets the user pick one of five list entries and returns its position to the caller. A tap
 * returns RESULT_OK with EXTRA_CHANNEL holding the position as a string: "0" for the first entry
 * and "1" to "4" for the four channel entries. The cancel button finishes with the RESULT_CANCELED
 * set in onCreate.
 */
package com.sysavo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

public class FixChannelView extends Activity {
	
	/**
	 * Key of the string extra in the returned intent.
	 */
	public static String EXTRA_CHANNEL="channel_number";
		
	private ArrayAdapter<String> mChannels;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);		
		
		setContentView(R.layout.channel_fix);
		//This is returned, if no channel is selected
		setResult(Activity.RESULT_CANCELED);
		
		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		
		// The list order fixes the returned value, so inserting an entry shifts every position
		// sent back.
		mChannels=new ArrayAdapter<String>(this, R.layout.channel_name);
		
		mChannels.add("Mittelwertbildung");
		mChannels.add("1. Kanal");
		mChannels.add("2. Kanal");
		mChannels.add("3. Kanal");
		mChannels.add("4. Kanal");
		
		//Find and set up the ListView for channels
		ListView channels=(ListView) findViewById(R.id.channels);
		channels.setAdapter(mChannels);
		channels.setOnItemClickListener(mChannelClickListener);	
		
	}
	
    //The OnItemClickListener for the ListViews
    private AdapterView.OnItemClickListener mChannelClickListener = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			//Preparing intent
			Intent intent=new Intent();
			
			//Set result and finish this activity
			intent.putExtra(EXTRA_CHANNEL, String.valueOf(position));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
    	
    };

}
