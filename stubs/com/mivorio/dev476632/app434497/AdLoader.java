// Stand-in for the ad network: shows no ads. Banners leave their layout empty, and a launch that
// would wait for an interstitial ad runs at once.
package com.mivorio.dev476632.app434497;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader
{
  private AdLoader()
  {
  }

  /**
   * Would fill adLayout with a banner. No ad is shown, so the layout stays as it is.
   */
  public static void loadBanner(Activity activity, LinearLayout adLayout)
  {
  }

  /**
   * Would show an interstitial ad before the launch. No ad is shown, so the launch runs now.
   */
  public static void showInterstitial(Activity activity, Runnable launcher)
  {
    launcher.run();
  }

  /**
   * Would let the ad network count a new session when a screen comes back. Nothing to count.
   */
  public static void onActivityRestart()
  {
  }

  /**
   * Would tell the ad network that a screen stopped. Nothing to tell.
   */
  public static void onActivityStop(Activity activity)
  {
  }
}
