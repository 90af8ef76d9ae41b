/*
 * Tests that SetRingtoneService turns an audio file into a system default sound and reports the
 * outcome by local broadcast. Each test calls setSound, which registers a receiver that records
 * broadcast actions into the shared results list and then runs the service. The test then checks
 * the default sound URI held by RingtoneManager and the first action recorded.
 */
package com.mivorio.dev476632.app434497;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
  /**
   * Broadcast actions in arrival order; each test reads only index 0, the first outcome the
   * service reported.
   */
  private final List<String> results = new ArrayList<String>();

  private void setSound(Application context, AudioItem item, int type)
  {
    // The receiver must be registered before the service runs, or the broadcast it sends would be
    // missed.
    IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        results.add(intent.getAction());
      }
    }, filter);
    Intent intent = new Intent(context, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", "");
    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);
    // Calling onHandleIntent directly runs the service's work on the test thread, so it has
    // finished when this line returns.
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    // LocalBroadcastManager delivers on the main looper, so results stays empty until that looper
    // is idled.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void episodeFileBecomesTheRingtone() throws Exception
  {
    Application context = RuntimeEnvironment.getApplication();
    File file = new File(context.getFilesDir(), "ep1.mp3");
    FileOutputStream out = new FileOutputStream(file);
    byte[] audio = { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0 };
    out.write(audio);
    out.close();
    // The media store's first audio entry; its stream is caught here, as the media store's own
    // file stream cannot be closed on this JVM.
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    shadowOf(context.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/audio/media/1"), copy);

    // The file's bytes should reach the registered stream unchanged, and the new entry should
    // become the ringtone.
    setSound(context, new AudioItem(file.getAbsolutePath(), "Ep 1", "", AudioItem.TrackType.AUDIO), RingtoneManager.TYPE_RINGTONE);

    Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
    assertNotNull(ringtone);
    // The ringtone URI should be the media store entry whose stream was registered above, so the
    // bytes in copy are the ones written for it.
    assertEquals(Uri.parse("content://media/external/audio/media/1"), ringtone);
    assertArrayEquals(audio, copy.toByteArray());
    assertEquals("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET", results.get(0));
  }

  @Test
  public void missingFileReportsAnError()
  {
    Application context = RuntimeEnvironment.getApplication();
    // The file is never created, so the service has nothing to copy.
    setSound(context, new AudioItem(new File(context.getFilesDir(), "gone.mp3").getAbsolutePath(), "Gone", "", AudioItem.TrackType.AUDIO), RingtoneManager.TYPE_ALARM);

    // A failed run must leave the alarm default unset, not point it at an empty entry.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    assertEquals("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR", results.get(0));
  }
}
