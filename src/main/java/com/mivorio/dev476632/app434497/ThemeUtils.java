/*
 * Three independent helpers over Context themes: resolving an attribute to a resource id, wrapping
 * a context in an extra theme, and reading the primary text colour.
 */
package com.mivorio.dev476632.app434497;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from themes, such as the text colour of the toolbar theme that the episode
 * screens use for their controls.
 */
public final class ThemeUtils
{
  private ThemeUtils()
  {
  }

  /**
   * Returns the resource id that the theme attribute attr points at, or 0 when the theme does not
   * set it.
   */
  public static int resolveThemeAttr(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    // resolveRefs is true, so chains of attribute references are followed to the final value.
    if (!context.getTheme().resolveAttribute(attr, value, true))
    {
      return 0;
    }
    return value.resourceId;
  }

  /**
   * Returns a context that uses the theme themeResId on top of the theme of context.
   */
  public static Context createThemedContext(Context context, int themeResId)
  {
    return new ContextThemeWrapper(context, themeResId);
  }

  /**
   * Returns the primary text colour of the theme of context.
   */
  public static int getTextColor(Context context)
  {
    TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
    // A colour state list yields its default colour, and an unset attribute yields 0, which is
    // fully transparent; recycle returns the array to the shared pool.
    int color = array.getColor(0, 0);
    array.recycle();
    return color;
  }
}
