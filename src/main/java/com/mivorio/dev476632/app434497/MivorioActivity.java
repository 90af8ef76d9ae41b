/*
 * Shared screen lifecycle: onCreate calls the subclass's setContentView() first, then finds the
 * toolbar and either installs it as the action bar or hides it. It reports the theme colours when
 * asked and posts onDelayedAdLoad to run after creation. Subclasses override the boolean hooks to
 * shape this. Up in onOptionsItemSelected either finishes or starts the parent class over a
 * cleared stack, and ParentChecker reuses the same parent lookup from outside.
 */
package com.mivorio.dev476632.app434497;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of every screen: an AppCompatActivity with a toolbar (R.id.toolbar in the layout).
 * Subclasses give their layout in setContentView() and answer the hooks below; Up in the toolbar
 * goes to the first existing class named by getParentClassNamesArray() when isParentReachable().
 */
public abstract class MivorioActivity extends AppCompatActivity
{
  private Toolbar toolbar;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Must come before findViewById, since the toolbar lives in the subclass's layout; without a
    // layout the toolbar is null and every toolbar step is skipped.
    setContentView();
    toolbar = (Toolbar)findViewById(R.id.toolbar);
    if (toolbar != null)
    {
      if (isToolbarEnabled())
      {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
          // Up shows only when the subclass says the parent is reachable; onOptionsItemSelected
          // checks the same hook.
          actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
      }
      else
      {
        toolbar.setVisibility(Toolbar.GONE);
      }
    }
    if (getHandleCustomWindowColor()) {
      // The text colour is read from the toolbar's own context, which can carry a different theme
      // than the activity.
      onToolbarSwatchReady(getThemeColor(this, R.attr.colorPrimary), getThemeColor(toolbar != null ? toolbar.getContext() : this, android.R.attr.textColorPrimary));
    }
    // The ad space is filled once the screen is built.
    new Handler().post(new Runnable()
    {
      @Override
      public void run()
      {
        // The Runnable runs from the main looper after onCreate has returned, so a screen already
        // closing by then skips the ad load.
        if (!isFinishing()) {
          onDelayedAdLoad();
        }
      }
    });
  }

  /**
   * Sets the layout of the screen; called by onCreate before the toolbar is looked up.
   */
  protected void setContentView()
  {
  }

  protected void setToolbarTitle(int resId)
  {
    setTitle(resId);
    if (toolbar != null) {
      toolbar.setTitle(resId);
    }
  }

  /**
   * Adds the common part of the options menu. With tintIcons the item icons take the toolbar's
   * text colour, so the black icons stay readable on the toolbar.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
  {
    if (tintIcons)
    {
      int color = getThemeColor(toolbar != null ? toolbar.getContext() : this, android.R.attr.textColorPrimary);
      for (int i = 0; i < menu.size(); i++)
      {
        Drawable icon = menu.getItem(i).getIcon();
        if (icon != null)
        {
          // Icons are mutated before tinting, so a drawable shared with other menus or screens
          // keeps its colour.
          icon = DrawableCompat.wrap(icon.mutate());
          DrawableCompat.setTint(icon, color);
          menu.getItem(i).setIcon(icon);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Home counts as Up only when the parent is reachable; otherwise it falls through to the
    // default handling.
    if (item.getItemId() == android.R.id.home && isParentReachable())
    {
      navigateUp();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * A detail screen returns to the screen that opened it; any other goes to its parent class.
   */
  private void navigateUp()
  {
    Class<?> parent = getParentClass(this);
    // Detail screens simply finish, returning to whatever opened them, and the same happens when
    // no parent class is found.
    if (isDetailActivity() || parent == null)
    {
      finish();
      return;
    }
    Intent intent = new Intent(this, parent);
    // CLEAR_TOP with SINGLE_TOP reuses a parent instance already in the back stack and removes the
    // screens above it, instead of stacking a new copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    finish();
  }

  private static int getThemeColor(Context context, int attr)
  {
    TypedArray values = context.obtainStyledAttributes(new int[] { attr });
    // Falls back to -1, all bits set and so opaque white, when the theme lacks the attribute.
    int color = values.getColor(0, -1);
    values.recycle();
    return color;
  }

  /**
   * The first class of getParentClassNamesArray() that exists, or null.
   */
  private static Class<?> getParentClass(MivorioActivity activity)
  {
    String[] names = activity.getParentClassNamesArray();
    if (names != null)
    {
      for (String name : names)
      {
        try
        {
          // Names must be fully qualified, since Class.forName is given them as they are; the
          // first name that loads wins.
          return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
          // Try the next name.
        }
      }
    }
    return null;
  }

  /**
   * Called once after onCreate, when the screen may fill its ad space.
   */
  public void onDelayedAdLoad()
  {
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  protected boolean isParentReachable()
  {
    return false;
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  public String[] getParentClassNamesArray()
  {
    return null;
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Gives the toolbar colour and its text colour to screens that handle the window colour.
   */
  protected void onToolbarSwatchReady(int color, int textColor)
  {
  }

  protected String getActivityTitleForAnalytics()
  {
    return String.valueOf(getTitle());
  }

  protected String getActivityTypeForAnalytics()
  {
    return getClass().getSimpleName();
  }

  /**
   * Tells a screen whether its parent can be reached with Up: only the "material" design has the
   * toolbar that carries Up, and one of the parent class names must exist.
   */
  public static class ParentChecker
  {
    public boolean isReachable(Activity activity, String design)
    {
      // Uses the same lookup as navigateUp, so a screen counts as reachable only when Up would
      // find a class to start.
      return "material".equals(design) && activity instanceof MivorioActivity
          && getParentClass((MivorioActivity)activity) != null;
    }
  }
}
