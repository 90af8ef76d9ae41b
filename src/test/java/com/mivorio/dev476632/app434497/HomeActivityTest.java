/*
 * Checks navigation around the home screen. Its list shows each screen by its title string, and a
 * tap starts that screen. The Up item on a screen starts HomeActivity and finishes that screen.
 * Html25411 is the screen used in both tests.
 */
package com.mivorio.dev476632.app434497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
  @Test
  public void listsScreensByTitleAndOpensTheOneTapped()
  {
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    ListView list = (ListView)home.findViewById(R.id.screen_list);
    int position = -1;
    // Scans the whole list for the row equal to the title. position stays -1 when no row matches,
    // which fails the next assert.
    for (int i = 0; i < list.getCount(); i++)
    {
      if (home.getString(R.string.Html25411_activity_title).equals(list.getItemAtPosition(i))) {
        position = i;
      }
    }
    assertTrue(position >= 0);

    list.performItemClick(null, position, position);
    Intent started = shadowOf(home).getNextStartedActivity();
    assertEquals(Html25411.class.getName(), started.getComponent().getClassName());
  }

  @Test
  public void upFromAScreenReturnsHome()
  {
    Html25411 screen = Robolectric.buildActivity(Html25411.class).setup().get();
    // android.R.id.home is the id the action bar's Up button sends.
    assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    Intent started = shadowOf(screen).getNextStartedActivity();
    assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }
}
