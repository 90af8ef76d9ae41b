/*
 * Checks the play mode preference. With nothing stored, the screen shows the stream summary and
 * getDefaultPlayMode gives STREAM. Setting the ListPreference to DOWNLOAD_AND_PLAY by its enum
 * name changes both the stored mode and the summary.
 */
package com.mivorio.dev476632.app434497;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
  @Test
  public void playModeIsShownAndAChoiceIsStored()
  {
    PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    // The preferences fragment is looked up in the container the activity places it in.
    PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)activity.getSupportFragmentManager()
        .findFragmentById(R.id.podcast_pref_content);
    ListPreference playMode = (ListPreference)fragment.findPreference("DEFAULT_PLAY_MODE");
    assertEquals(activity.getString(R.string.play_mode_stream), playMode.getSummary().toString());
    assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

    // The stored value is the enum constant's name, the form that getDefaultPlayMode reads back.
    playMode.setValue(PlayMode.DOWNLOAD_AND_PLAY.name());
    assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));
    assertEquals(activity.getString(R.string.play_mode_download_and_play), playMode.getSummary().toString());
  }
}
