/*
 * Shared AsyncTask base whose static readTags decodes an ID3v2 tag. It reads the 10-byte header,
 * buffers the whole tag and skips any extended header. It then walks the frames, sizing each with
 * synchsafe or bigEndian by version and decoding title, artist, album and year with readText.
 * Other frames are stepped over by their size.
 */
package com.mivorio.dev476632.app434497;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Base of the background jobs that fetch what the track info dialog shows: the tags of an asset
 * (AssetInfoLoader) or of a remote file (StreamMetadataTask), and a live stream's listener stats
 * (RemoteTrackInfoTask).
 */
public abstract class TrackInfoTask<Params, Result>
  extends AsyncTask<Params, Void, Result>
{
  /**
   * Reads the ID3v2 tag (versions 2.2 to 2.4) at the start of an audio stream. Returns null when
   * the stream has no such tag; tags the file lacks stay empty.
   */
  static TrackInfo readTags(InputStream stream) throws IOException
  {
    DataInputStream in = new DataInputStream(stream);
    byte[] header = new byte[10];
    // Header bytes: 0-2 "ID3", 3 major version, 5 flags, 6-9 tag size; a stream shorter than 10
    // bytes throws EOFException here.
    in.readFully(header);
    if ((header[0] != 'I') || (header[1] != 'D') || (header[2] != '3')) {
      return null;
    }
    int version = header[3];
    // The size excludes this header and holds 7 bits per byte; the whole tag is read into memory
    // before any frame is parsed.
    byte[] tag = new byte[synchsafe(header, 6)];
    in.readFully(tag);
    int pos = 0;
    // An extended header (flag 0x40) is skipped; its size is synchsafe only in version 2.4.
    if ((version >= 3) && ((header[5] & 0x40) != 0)) {
      // In 2.3 the extended header's size field leaves out its own 4 bytes, hence the added 4.
      pos = version == 4 ? synchsafe(tag, 0) : 4 + bigEndian(tag, 0, 4);
    }
    TrackInfo info = new TrackInfo();
    // Version 2.2 frames have a 3-byte id and a 3-byte size; later versions have a 4-byte id, a
    // 4-byte size and 2 flag bytes.
    int idLength = version == 2 ? 3 : 4;
    int headerLength = version == 2 ? 6 : 10;
    while (pos + headerLength <= tag.length)
    {
      String id = new String(tag, pos, idLength, Charset.forName("ISO-8859-1"));
      // A zero byte where an id should start marks the padding after the last frame.
      if (id.charAt(0) == 0) {
        break;
      }
      int size;
      if (version == 2) {
        size = bigEndian(tag, pos + 3, 3);
      } else if (version == 4) {
        size = synchsafe(tag, pos + 4);
      } else {
        size = bigEndian(tag, pos + 4, 4);
      }
      int start = pos + headerLength;
      // A zero or overrunning size ends the walk and keeps the tags read so far.
      if ((size <= 0) || (start + size > tag.length)) {
        break;
      }
      if (("TIT2".equals(id)) || ("TT2".equals(id))) {
        info.title = readText(tag, start, size);
      } else if (("TPE1".equals(id)) || ("TP1".equals(id))) {
        info.artist = readText(tag, start, size);
      } else if (("TALB".equals(id)) || ("TAL".equals(id))) {
        info.album = readText(tag, start, size);
      } else if (("TYER".equals(id)) || ("TYE".equals(id)) || ("TDRC".equals(id))) {
        // TDRC holds a full timestamp such as 2024-01-05; only the year is kept.
        String year = readText(tag, start, size);
        info.year = year.length() > 4 ? year.substring(0, 4) : year;
      }
      pos = start + size;
    }
    return info;
  }

  private static int synchsafe(byte[] bytes, int offset)
  {
    // Each byte gives its low 7 bits: 00 00 02 01 gives 2 << 7 | 1 = 257.
    return (bytes[offset] & 0x7F) << 21 | (bytes[offset + 1] & 0x7F) << 14 | (bytes[offset + 2] & 0x7F) << 7 | bytes[offset + 3] & 0x7F;
  }

  private static int bigEndian(byte[] bytes, int offset, int length)
  {
    int value = 0;
    for (int i = 0; i < length; i++) {
      // Masking with 0xFF stops sign extension: 00 00 01 81 gives 256 + 129 = 385.
      value = value << 8 | bytes[offset + i] & 0xFF;
    }
    return value;
  }

  /**
   * A text frame starts with its encoding: 0 ISO-8859-1, 1 UTF-16 with byte order mark, 2 UTF-16
   * big endian, 3 UTF-8. Trailing NULs are dropped.
   */
  private static String readText(byte[] bytes, int offset, int length)
  {
    String charset;
    switch (bytes[offset])
    {
    case 1:
      charset = "UTF-16";
      break;
    case 2:
      charset = "UTF-16BE";
      break;
    case 3:
      charset = "UTF-8";
      break;
    default:
      charset = "ISO-8859-1";
      break;
    }
    // The encoding byte itself is skipped, so a frame of size 1 gives an empty string.
    String text = new String(bytes, offset + 1, length - 1, Charset.forName(charset));
    int end = text.indexOf('\0');
    return (end >= 0 ? text.substring(0, end) : text).trim();
  }
}
