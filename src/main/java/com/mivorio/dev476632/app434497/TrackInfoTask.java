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
  static TrackInfo readTags(InputStream paramInputStream) throws IOException
  {
    DataInputStream localInputStream = new DataInputStream(paramInputStream);
    byte[] localHeader = new byte[10];
    localInputStream.readFully(localHeader);
    if ((localHeader[0] != 'I') || (localHeader[1] != 'D') || (localHeader[2] != '3')) {
      return null;
    }
    int version = localHeader[3];
    byte[] localTag = new byte[synchsafe(localHeader, 6)];
    localInputStream.readFully(localTag);
    int pos = 0;
    // An extended header (flag 0x40) is skipped; its size is synchsafe only in version 2.4.
    if ((version >= 3) && ((localHeader[5] & 0x40) != 0)) {
      pos = version == 4 ? synchsafe(localTag, 0) : 4 + bigEndian(localTag, 0, 4);
    }
    TrackInfo localTrackInfo = new TrackInfo();
    int idLength = version == 2 ? 3 : 4;
    int headerLength = version == 2 ? 6 : 10;
    while (pos + headerLength <= localTag.length)
    {
      String id = new String(localTag, pos, idLength, Charset.forName("ISO-8859-1"));
      if (id.charAt(0) == 0) {
        break;
      }
      int size;
      if (version == 2) {
        size = bigEndian(localTag, pos + 3, 3);
      } else if (version == 4) {
        size = synchsafe(localTag, pos + 4);
      } else {
        size = bigEndian(localTag, pos + 4, 4);
      }
      int start = pos + headerLength;
      if ((size <= 0) || (start + size > localTag.length)) {
        break;
      }
      if (("TIT2".equals(id)) || ("TT2".equals(id))) {
        localTrackInfo.title = readText(localTag, start, size);
      } else if (("TPE1".equals(id)) || ("TP1".equals(id))) {
        localTrackInfo.artist = readText(localTag, start, size);
      } else if (("TALB".equals(id)) || ("TAL".equals(id))) {
        localTrackInfo.album = readText(localTag, start, size);
      } else if (("TYER".equals(id)) || ("TYE".equals(id)) || ("TDRC".equals(id))) {
        // TDRC holds a full timestamp such as 2024-01-05; only the year is kept.
        String year = readText(localTag, start, size);
        localTrackInfo.year = year.length() > 4 ? year.substring(0, 4) : year;
      }
      pos = start + size;
    }
    return localTrackInfo;
  }

  private static int synchsafe(byte[] paramArrayOfByte, int paramInt)
  {
    return (paramArrayOfByte[paramInt] & 0x7F) << 21 | (paramArrayOfByte[paramInt + 1] & 0x7F) << 14 | (paramArrayOfByte[paramInt + 2] & 0x7F) << 7 | paramArrayOfByte[paramInt + 3] & 0x7F;
  }

  private static int bigEndian(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    int value = 0;
    for (int i = 0; i < paramInt2; i++) {
      value = value << 8 | paramArrayOfByte[paramInt1 + i] & 0xFF;
    }
    return value;
  }

  /**
   * A text frame starts with its encoding: 0 ISO-8859-1, 1 UTF-16 with byte order mark, 2 UTF-16
   * big endian, 3 UTF-8. Trailing NULs are dropped.
   */
  private static String readText(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    String charset;
    switch (paramArrayOfByte[paramInt1])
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
    String text = new String(paramArrayOfByte, paramInt1 + 1, paramInt2 - 1, Charset.forName(charset));
    int end = text.indexOf('\0');
    return (end >= 0 ? text.substring(0, end) : text).trim();
  }
}
