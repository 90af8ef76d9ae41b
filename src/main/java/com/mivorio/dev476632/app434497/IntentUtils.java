/*
 * Turns link uris into intents. buildIntent makes an SMS compose intent from an sms: or smsto:
 * uri, openUri starts one of this app's own activities by class name with an optional page extra,
 * and openUrl hands any other url to ACTION_VIEW.
 */
package com.mivorio.dev476632.app434497;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents for the links of the web screens.
 */
public final class IntentUtils
{
  /**
   * The extra that tells a web screen which bundled page to show, as a path below its asset
   * folder.
   */
  static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev476632.app434497.NAVIGATION_PAGE";

  private IntentUtils()
  {
  }

  /**
   * Builds the intent that writes a message for an sms: or smsto: link of that scheme:
   * sms:5550100?body=Hi%21 gives ACTION_SENDTO to sms:5550100 with the extra sms_body "Hi!".
   */
  public static Intent buildIntent(Uri uri, String scheme)
  {
    // The encoded part is decoded once, piece by piece: a body may hold an escaped '&' or '%'.
    String part = uri.getEncodedSchemeSpecificPart();
    // The number is the part before '?'. Only body= parameters are read, and when there are
    // several the last one wins, since each putExtra replaces the one before.
    int query = part.indexOf('?');
    String number = Uri.decode(query < 0 ? part : part.substring(0, query));
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, number, null));
    if (query >= 0)
    {
      for (String param : part.substring(query + 1).split("&"))
      {
        if (param.startsWith("body="))
        {
          intent.putExtra("sms_body", Uri.decode(param.substring("body=".length())));
        }
      }
    }
    return intent;
  }

  /**
   * Opens an app link mivorio://Screen/path: starts the screen of that class name of this app,
   * with the path (if any) as the page to show. Returns false when there is no such screen.
   */
  public static boolean openUri(Context context, Uri uri)
  {
    String screen = uri.getHost();
    // A uri with no host, such as mivorio:/x, has nothing to open.
    if (screen == null)
    {
      return false;
    }
    Intent intent = new Intent();
    intent.setClassName(context, IntentUtils.class.getPackage().getName() + "." + screen);
    String page = uri.getPath();
    if (page != null && page.length() > 0)
    {
      intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
    }
    try
    {
      context.startActivity(intent);
      return true;
    }
    catch (ActivityNotFoundException e)
    {
      // An unknown class name surfaces as ActivityNotFoundException from startActivity, which
      // becomes false here.
      return false;
    }
  }

  /**
   * Opens url in the app that views it. Throws ActivityNotFoundException when there is none.
   */
  public static void openUrl(Context context, String url)
  {
    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }
}
