/*
 * Activity that hosts the preferences fragment under a toolbar and closes itself when the home
 * button is pressed. A static helper reads the default play mode from the default
 * SharedPreferences under the same key that the fragment's list preference edits.
 */
package com.mivorio.dev476632.app434497;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	
	protected Toolbar toolbar; 

	/**
	 * Falls back to STREAM when the key is absent; valueOf throws if the stored string is not a
	 * PlayMode name.
	 */
	static public PlayMode getDefaultPlayMode(Context context) {
		// Read the play mode from preferences
		PlayMode play_mode = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(prefs != null) {
			play_mode = PlayMode.valueOf(prefs.getString(
					"DEFAULT_PLAY_MODE", 
					PlayMode.STREAM.name()));
		}
		return play_mode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		
		// Create the fragment that displays the preferences.
		// R.id.podcast_pref_content is the content view.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		
		// The toolbar becomes the action bar only if the layout contains it.
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}		
		
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.show();
			ab.setDisplayShowCustomEnabled(false);
			ab.invalidateOptionsMenu();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setTitle(R.string.options_menu_preferences);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home finishes the activity instead of navigating up, and the item is still passed to
			// super.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
    	// AdLoader is told on every stop.
    	AdLoader.onActivityStop(this);
    }	
}
