/*
 * Defers opening a screen: the activity and intent are stored when the object is built, and
 * startActivity is called on that activity only when run executes.
 */
package com.mivorio.dev476632.app434497;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen when run: AdLoader.showInterstitial runs it once any ad before the screen is
 * done.
 */
public class ActivityLauncher implements Runnable
{
  private final Activity activity;
  private final Intent intent;

  public ActivityLauncher(Activity activity, Intent intent)
  {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public void run()
  {
    activity.startActivity(intent);
  }
}
