/*
 * Maps screen classes to positions in the home_screens string array and back to titles, finding
 * each title by building a string resource name and looking it up at runtime.
 */
package com.mivorio.dev476632.app434497;

import android.content.Context;

/**
 * Finds the app's screens in the home list (R.array.home_screens, class simple names) and their
 * titles (the strings <Screen>_activity_title).
 */
public final class AppUtils
{
  private AppUtils()
  {
  }

  /**
   * Returns the index of the screen className in the home list, or -1 when it is not listed.
   */
  public static int getActivityIndex(Context context, String className)
  {
    // Only the part after the last dot is compared, so "com.x.MainActivity" and "MainActivity"
    // both give "MainActivity"; with no dot, lastIndexOf gives -1 and the whole name is kept.
    String name = className.substring(className.lastIndexOf('.') + 1);
    String[] screens = context.getResources().getStringArray(R.array.home_screens);
    for (int i = 0; i < screens.length; i++)
    {
      if (screens[i].equals(name))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the title of the screen at index in the home list, or the app's name for an index
   * out of the list.
   */
  public static String getAppName(Context context, int index)
  {
    String[] screens = context.getResources().getStringArray(R.array.home_screens);
    if (index < 0 || index >= screens.length)
    {
      return context.getString(R.string.app_name);
    }
    // getIdentifier returns 0 when no such string exists, so every listed screen needs a matching
    // title string.
    int titleId = context.getResources().getIdentifier(screens[index] + "_activity_title", "string",
        context.getPackageName());
    return context.getString(titleId);
  }
}
