/*
 * Holds static checks and conversions for links in the web screens. They sort a Uri as
 * app-internal (by an exact, case-sensitive scheme match) or as on-device, reduce a tel: link to
 * its dialable characters, and turn link text into readable form for messages. No state is kept:
 * each method reads only its argument.
 */
package com.mivorio.dev476632.app434497;

import android.net.Uri;

/**
 * Rules the web screens apply to the links of their pages.
 */
public final class UriUtils
{
  /**
   * The scheme of the app's own links, such as mivorio://Html25411/page2.html.
   */
  static final String INTERNAL_SCHEME = "mivorio";

  private static final String ASSET_PREFIX = "file:///android_asset/";

  private UriUtils()
  {
  }

  /**
   * Returns true for the app's own links, which the app opens itself.
   */
  public static boolean isInternal(Uri uri)
  {
    // The match is case sensitive, so a scheme such as MIVORIO counts only after it has been
    // lower-cased, as UriRewriter.rewrite does. A relative Uri has a null scheme, which gives
    // false.
    return INTERNAL_SCHEME.equals(uri.getScheme());
  }

  /**
   * Returns true for pages on the device (bundled files, blank and data pages), which the WebView
   * loads itself.
   */
  public static boolean isLocal(Uri uri)
  {
    String scheme = uri.getScheme();
    // The constants are compared first, so a relative link with a null scheme gives false instead
    // of throwing.
    return "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme);
  }

  /**
   * Returns a tel: URI with only the number of a tel: link: what follows ';' or '?' is dropped, and
   * of the rest only digits, '+', '*' and '#' are kept. tel:+1-555-0100;ext=2 gives tel:+15550100.
   */
  public static Uri getPhoneNumber(Uri uri)
  {
    String part = uri.getSchemeSpecificPart();
    StringBuilder number = new StringBuilder();
    // The loop stops at the first ';' or '?', so parameters such as ext=2 never add digits. A part
    // with no kept characters gives a tel: Uri with an empty number.
    for (int i = 0; i < part.length(); i++)
    {
      char c = part.charAt(i);
      if (c == ';' || c == '?')
      {
        break;
      }
      if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#')
      {
        number.append(c);
      }
    }
    return Uri.fromParts("tel", number.toString(), null);
  }

  /**
   * Returns the link as text for a message, with escaped characters decoded.
   */
  public static String getDisplayUrl(Uri uri)
  {
    return Uri.decode(uri.toString());
  }

  /**
   * Shortens the text of a bundled page's link to its path in the assets.
   */
  public static String toDisplayString(String url)
  {
    if (url.startsWith(ASSET_PREFIX))
    {
      return url.substring(ASSET_PREFIX.length());
    }
    return url;
  }
}
