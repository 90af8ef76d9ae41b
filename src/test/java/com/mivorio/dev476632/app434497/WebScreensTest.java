/*
 * Drives the app's two kinds of web screens under Robolectric, the bundled-HTML screen Html25411
 * and the website screen, and checks them through the WebView's client. The tests cover which URL
 * is loaded first, how a load error shows a retry dialog, that a dead renderer leaves Back
 * working, and which outside links become intents for other apps or a toast when none can take
 * them. The two helpers fetch the view by its layout id and the client the activity installed on
 * it, so every test calls the same WebViewClient the screen uses.
 */
package com.mivorio.dev476632.app434497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest
{
  private static WebView webView(Activity activity)
  {
    return (WebView)activity.findViewById(R.id.webView1);
  }

  private static WebViewClient client(Activity activity)
  {
    return shadowOf(webView(activity)).getWebViewClient();
  }

  @Test
  public void htmlScreenShowsBundledPageWhoseLinkLoadsInPlace() throws Exception
  {
    Html25411 activity = Robolectric.buildActivity(Html25411.class).setup().get();
    // The screen opens the index page from the asset folder that carries the class's name.
    assertEquals("file:///android_asset/Html25411/index.html", shadowOf(webView(activity)).getLastLoadedUrl());

    InputStream in = activity.getAssets().open("Html25411/index.html");
    // The \A delimiter matches only at the start of input, so next() returns the whole stream as
    // one token.
    String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    in.close();
    assertTrue(page.contains("href=\"page2.html\""));
    // Opening and closing page2.html proves the linked page is bundled, because open throws when
    // the asset is missing.
    activity.getAssets().open("Html25411/page2.html").close();
    // The WebView itself follows a link between bundled pages.
    assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "file:///android_asset/Html25411/page2.html"));
  }

  @Test
  public void webScreenLoadsItsAddressAndOffersRetryOnError()
  {
    Website_1586831953_01c2d89d2a activity = Robolectric.buildActivity(Website_1586831953_01c2d89d2a.class).setup().get();
    WebView view = webView(activity);
    String url = activity.getString(R.string.Website_1586831953_01c2d89d2a_webview_content);
    assertEquals(url, shadowOf(view).getLastLoadedUrl());

    // The error is reported for the page that was just started, as a WebView reports it; the
    // screen answers by loading about:blank and showing an AlertDialog.
    client(activity).onPageStarted(view, url, null);
    client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
    assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The positive button is the retry: once the main looper has run what the click posted, the
    // original URL is loaded again.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(url, shadowOf(view).getLastLoadedUrl());
  }

  @Test
  public void backAfterTheRendererDiedDoesNotCrash()
  {
    Activity[] activities = { Robolectric.buildActivity(Html25411.class).setup().get(), Robolectric.buildActivity(Website_1586831953_01c2d89d2a.class).setup().get() };
    for (Activity activity : activities)
    {
      WebView view = webView(activity);
      // Returning true from onRenderProcessGone tells the WebView the app handled the renderer's
      // death, where false lets the system kill the app; Back pressed afterwards must then not
      // throw on either screen.
      assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, null));
      activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
  }

  @Test
  public void specialLinksStartTheirApps()
  {
    Website_1586831953_01c2d89d2a activity = Robolectric.buildActivity(Website_1586831953_01c2d89d2a.class).setup().get();
    WebView view = webView(activity);
    // Each row holds the link, the expected intent action and the expected scheme with
    // scheme-specific part: tel links go to the dialer with dashes removed, sms links go to
    // SENDTO, and every other scheme goes to VIEW unchanged.
    String[][] cases = {
        { "tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100" },
        { "sms:5550100", Intent.ACTION_SENDTO, "sms:5550100" },
        { "mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com" },
        { "geo:0,0?q=Paris", Intent.ACTION_VIEW, "geo:0,0?q=Paris" },
        { "market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y" },
        { "vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc" },
    };
    for (String[] c : cases)
    {
      // The link is the failure message, so a broken row names itself; true means the WebView did
      // not load the link itself.
      assertTrue(c[0], client(activity).shouldOverrideUrlLoading(view, c[0]));
      // getNextStartedActivity takes each intent off the queue, so a row never sees an earlier
      // row's intent.
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(c[0], c[1], intent.getAction());
      assertEquals(c[0], c[2], intent.getScheme() + ":" + intent.getData().getSchemeSpecificPart());
    }
  }

  @Test
  public void linkWithNoAppToOpenItSaysSo()
  {
    Html25411 activity = Robolectric.buildActivity(Html25411.class).setup().get();
    // With unresolvable starts failing, a tel link is still consumed (true), and the user gets the
    // dialer_not_available toast instead of a crash.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "tel:5550100"));
    assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
  }
}
