/*
 * Preference screen built from two XML resources that keeps each list preference's summary showing
 * its selected entry. It does this by listening to the default SharedPreferences only between
 * onResume and onPause.
 */
package com.mivorio.dev476632.app434497;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;
	
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    	// Add preferences
        addPreferencesFromResource(R.xml.podcast_prefs);
        // The second resource's preferences are appended to the same screen after the first.
        addPreferencesFromResource(R.xml.one_signal_preferences);
        
        // Get shortcuts to preferences
        playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here, paired with registering in onResume, limits updates to while the
		// screen is visible.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(prefs != null)
			prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
        // Set on resume because the listener fires only on later changes; this expects
        // DEFAULT_PLAY_MODE to hold a value matching one of its entries, since getEntry() is
        // otherwise null.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(prefs != null)
			prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        // Keys not on this screen give null, which fails the instanceof test and is ignored.
        final Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
                final ListPreference listPref = (ListPreference) pref;
                pref.setSummary(listPref.getEntry());
        }
	}
}
