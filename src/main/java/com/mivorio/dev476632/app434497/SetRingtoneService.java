/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It checks the
 * item, then copyToMediaStore picks the folder and media store flag from the ringtone type, opens
 * the source through openSource, names the file with fileName and writes it with copy.
 * onHandleIntent then sets the returned uri as the default sound and broadcasts the outcome. Any
 * IOException or RuntimeException along the way becomes the same ERROR broadcast.
 */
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
  protected void onHandleIntent(Intent intent)
  {
    // A null intent carries nothing to do and sends no broadcast.
    if (intent == null) {
      return;
    }
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // A missing type falls back to a ringtone, and the success broadcast echoes the type actually
    // used.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    Intent result;
    try
    {
      // An empty item is raised as an IOException so that it takes the same error path as a failed
      // copy.
      if ((item == null) || (item.isEmpty())) {
        throw new IOException("No audio item");
      }
      Uri uri = copyToMediaStore(item, folder, type);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = new Intent(BROADCAST_RINGTONE_SET);
      result.putExtra(EXTRA_RINGTONE_TYPE, type);
    }
    catch (IOException | RuntimeException e)
    {
      // The message is always the unreadable-file text, whatever the cause, including a
      // RuntimeException thrown by RingtoneManager or the media store.
      result = new Intent(BROADCAST_ERROR);
      result.putExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE", getString(R.string.unable_to_read_file));
    }
    // Every category of an intent must appear in a receiver's filter, so receivers of both
    // broadcasts must list CATEGORY_DEFAULT.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /**
   * Puts the file into the shared folder of its type and into the media store: from API 29
   * through the media store, before by writing it there and adding it. Returns the media store uri.
   */
  private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException
  {
    String directory;
    String flag;
    // Any type other than notification or alarm goes to the Ringtones folder and is flagged as a
    // ringtone.
    if (type == RingtoneManager.TYPE_NOTIFICATION)
    {
      directory = Environment.DIRECTORY_NOTIFICATIONS;
      flag = MediaStore.Audio.Media.IS_NOTIFICATION;
    }
    else if (type == RingtoneManager.TYPE_ALARM)
    {
      directory = Environment.DIRECTORY_ALARMS;
      flag = MediaStore.Audio.Media.IS_ALARM;
    }
    else
    {
      directory = Environment.DIRECTORY_RINGTONES;
      flag = MediaStore.Audio.Media.IS_RINGTONE;
    }
    String name = fileName(item);
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
    // The MIME type is guessed from the file name's extension; when the guess returns null,
    // audio/mpeg is stored.
    String mimeType = URLConnection.guessContentTypeFromName(name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
    values.put(flag, Boolean.TRUE);
    // The source is opened before either branch and closed in the finally below, while copy closes
    // the output side.
    InputStream in = openSource(item, folder);
    try
    {
      if (Build.VERSION.SDK_INT >= 29)
      {
        // From API 29 apps may not name the file path; the media store places the file.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri from insert means there is nowhere to write, so it is raised as an
        // IOException instead.
        if (uri == null) {
          throw new IOException("The media store refused " + name);
        }
        copy(in, getContentResolver().openOutputStream(uri));
        return uri;
      }
      File publicDirectory = Environment.getExternalStoragePublicDirectory(directory);
      // The result of mkdirs is not checked; if the folder still does not exist, FileOutputStream
      // throws FileNotFoundException, an IOException.
      publicDirectory.mkdirs();
      File file = new File(publicDirectory, name);
      copy(in, new FileOutputStream(file));
      // Before API 29 the row points at the written file through DATA, and the content uri is
      // chosen from the file's path.
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      // If the media store adds no row, the file uri is returned and becomes the default sound.
      return uri != null ? uri : Uri.fromFile(file);
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Assets are named relative to the playlist's folder, as the screens open them.
   */
  private InputStream openSource(AudioItem item, String folder) throws IOException
  {
    // Checked in this order, so an item counted as an asset is never opened as a file; anything
    // that is neither is opened through java.net.URL.
    if (item.isAsset()) {
      return getAssets().open(item.getAssetPath(folder));
    }
    if (item.isLocalFile()) {
      return new FileInputStream(item.getLocalPath());
    }
    return new URL(item.uri).openStream();
  }

  /**
   * The last segment of the uri, e.g. "ep1.mp3" for ".../audio/ep1.mp3?x=1"; ".mp3" is added when
   * it has no extension.
   */
  private static String fileName(AudioItem item)
  {
    // getLastPathSegment decodes escapes, so "a%2Fb.mp3" comes back as "a/b.mp3", and the next
    // line keeps "b.mp3".
    String name = Uri.parse(item.uri).getLastPathSegment();
    if (name != null) {
      name = name.substring(name.lastIndexOf('/') + 1);
    }
    if ((name == null) || (name.length() == 0)) {
      name = "episode";
    }
    // A dot at index 0 does not count as an extension: ".mp3" becomes ".mp3.mp3".
    return name.indexOf('.') > 0 ? name : name + ".mp3";
  }

  private static void copy(InputStream in, OutputStream out) throws IOException
  {
    // The output is closed even when a read or write fails; the input stays open for the caller to
    // close.
    try
    {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    }
    finally
    {
      out.close();
    }
  }
}
