/*
 * Checks the link helpers outside any web page: how phone, web and SMS links are rewritten before
 * another app gets them, how a link in the app's own scheme becomes an intent for the named screen
 * carrying the page path, and how a screen's class name maps to its position in the home list and
 * to its title.
 */
package com.mivorio.dev476632.app434497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebRulesTest
{
  @Test
  public void linksAreCleanedBeforeTheyLeaveTheApp()
  {
    // The decoded number "+1 (555) 0100;ext=2" must come back as "+15550100", so spaces, brackets
    // and the ;ext parameter are all dropped.
    assertEquals("+15550100", UriUtils.getPhoneNumber(Uri.parse("tel:+1%20(555)%200100;ext=2")).getSchemeSpecificPart());
    // Only the scheme is lowercased; the host and path keep their case.
    assertEquals("http://Example.com/A", UriRewriter.rewrite(Uri.parse("HTTP://Example.com/A"), 5418).toString());

    // The body query is percent-decoded into the sms_body extra ("Hi%21" gives "Hi!") and removed
    // from the data URI.
    Intent sms = IntentUtils.buildIntent(Uri.parse("smsto:5550100?body=Hi%21"), "smsto");
    assertEquals(Uri.parse("smsto:5550100"), sms.getData());
    assertEquals("Hi!", sms.getStringExtra("sms_body"));
  }

  @Test
  public void appLinkOpensTheNamedScreenAtItsPage()
  {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    assertTrue(UriUtils.isInternal(Uri.parse("mivorio://Html25411/page2.html")));
    assertTrue(IntentUtils.openUri(activity, Uri.parse("mivorio://Html25411/page2.html")));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Html25411.class.getName(), intent.getComponent().getClassName());
    // The path after the screen name, here /page2.html, travels in EXTRA_NAVIGATION_PAGE.
    assertEquals("/page2.html", intent.getStringExtra(IntentUtils.EXTRA_NAVIGATION_PAGE));

    // From here Robolectric throws for a start that no activity resolves, so a scheme link naming
    // no screen must give false without the exception escaping.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertFalse(IntentUtils.openUri(activity, Uri.parse("mivorio://NoSuchScreen")));
  }

  @Test
  public void screensAreFoundInTheHomeListWithTheirTitles()
  {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    int index = AppUtils.getActivityIndex(activity, Html25411.class.getName());
    assertEquals(activity.getString(R.string.Html25411_activity_title), AppUtils.getAppName(activity, index));
    // An unknown class gives -1, and index -1 falls back to the app name.
    assertEquals(-1, AppUtils.getActivityIndex(activity, "com.mivorio.dev476632.app434497.NoSuchScreen"));
    assertEquals(activity.getString(R.string.app_name), AppUtils.getAppName(activity, -1));
  }
}
