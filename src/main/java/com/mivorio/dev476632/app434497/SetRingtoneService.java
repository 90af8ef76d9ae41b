package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies an episode's audio file (an asset, a local file or a remote file) to the shared
 * Ringtones, Notifications or Alarms folder, adds it to the media store and makes it the default
 * sound of that type through RingtoneManager. Reports RINGTONE_SET or ERROR (with ERROR_MESSAGE)
 * by local broadcast.
 */
public class SetRingtoneService
  extends IntentService
{
  static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER";
  static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE";
  static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET";
  static final String BROADCAST_ERROR = "com.mivorio.dev476632.app434497.SetRingtoneService.ERROR";

  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    AudioItem localAudioItem = paramIntent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = paramIntent.getStringExtra(EXTRA_AUDIO_FOLDER);
    int type = paramIntent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    Intent localResult;
    try
    {
      if ((localAudioItem == null) || (localAudioItem.isEmpty())) {
        throw new IOException("No audio item");
      }
      Uri localUri = copyToMediaStore(localAudioItem, folder, type);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, localUri);
      localResult = new Intent(BROADCAST_RINGTONE_SET);
      localResult.putExtra(EXTRA_RINGTONE_TYPE, type);
    }
    catch (IOException | RuntimeException localException)
    {
      localResult = new Intent(BROADCAST_ERROR);
      localResult.putExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE", getString(R.string.unable_to_read_file));
    }
    localResult.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(localResult);
  }

  /**
   * Puts the file into the shared folder of its type and into the media store: from API 29
   * through the media store, before by writing it there and adding it. Returns the media store uri.
   */
  private Uri copyToMediaStore(AudioItem paramAudioItem, String paramString, int paramInt) throws IOException
  {
    String directory;
    String flag;
    if (paramInt == RingtoneManager.TYPE_NOTIFICATION)
    {
      directory = Environment.DIRECTORY_NOTIFICATIONS;
      flag = MediaStore.Audio.Media.IS_NOTIFICATION;
    }
    else if (paramInt == RingtoneManager.TYPE_ALARM)
    {
      directory = Environment.DIRECTORY_ALARMS;
      flag = MediaStore.Audio.Media.IS_ALARM;
    }
    else
    {
      directory = Environment.DIRECTORY_RINGTONES;
      flag = MediaStore.Audio.Media.IS_RINGTONE;
    }
    String name = fileName(paramAudioItem);
    ContentValues localValues = new ContentValues();
    localValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    localValues.put(MediaStore.MediaColumns.TITLE, paramAudioItem.title.length() > 0 ? paramAudioItem.title : name);
    String mimeType = URLConnection.guessContentTypeFromName(name);
    localValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
    localValues.put(flag, Boolean.TRUE);
    InputStream localInputStream = openSource(paramAudioItem, paramString);
    try
    {
      if (Build.VERSION.SDK_INT >= 29)
      {
        // From API 29 apps may not name the file path; the media store places the file.
        localValues.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        Uri localUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, localValues);
        if (localUri == null) {
          throw new IOException("The media store refused " + name);
        }
        copy(localInputStream, getContentResolver().openOutputStream(localUri));
        return localUri;
      }
      File localDirectory = Environment.getExternalStoragePublicDirectory(directory);
      localDirectory.mkdirs();
      File localFile = new File(localDirectory, name);
      copy(localInputStream, new FileOutputStream(localFile));
      localValues.put(MediaStore.MediaColumns.DATA, localFile.getAbsolutePath());
      Uri localUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(localFile.getAbsolutePath()), localValues);
      return localUri != null ? localUri : Uri.fromFile(localFile);
    }
    finally
    {
      localInputStream.close();
    }
  }

  /**
   * Assets are named relative to the playlist's folder, as the screens open them.
   */
  private InputStream openSource(AudioItem paramAudioItem, String paramString) throws IOException
  {
    if (paramAudioItem.isAsset()) {
      return getAssets().open(paramAudioItem.getAssetPath(paramString));
    }
    if (paramAudioItem.isLocalFile()) {
      return new FileInputStream(paramAudioItem.getLocalPath());
    }
    return new URL(paramAudioItem.uri).openStream();
  }

  /**
   * The last segment of the uri, e.g. "ep1.mp3" for ".../audio/ep1.mp3?x=1"; ".mp3" is added when
   * it has no extension.
   */
  private static String fileName(AudioItem paramAudioItem)
  {
    String name = Uri.parse(paramAudioItem.uri).getLastPathSegment();
    if (name != null) {
      name = name.substring(name.lastIndexOf('/') + 1);
    }
    if ((name == null) || (name.length() == 0)) {
      name = "episode";
    }
    return name.indexOf('.') > 0 ? name : name + ".mp3";
  }

  private static void copy(InputStream paramInputStream, OutputStream paramOutputStream) throws IOException
  {
    try
    {
      byte[] arrayOfByte = new byte[8192];
      int i;
      while ((i = paramInputStream.read(arrayOfByte)) != -1) {
        paramOutputStream.write(arrayOfByte, 0, i);
      }
    }
    finally
    {
      paramOutputStream.close();
    }
  }
}
