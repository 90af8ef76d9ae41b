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

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
  @Test
  public void listsScreensByTitleAndOpensTheOneTapped()
  {
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    ListView list = (ListView)home.findViewById(R.id.screen_list);
    assertTrue(list.getCount() > 0);
    int last = list.getCount() - 1;
    String title = (String)list.getItemAtPosition(last);
    assertTrue(title, !title.contains("_"));

    list.performItemClick(null, last, last);
    Intent started = shadowOf(home).getNextStartedActivity();
    String name = started.getComponent().getClassName();
    int titleId = home.getResources().getIdentifier(name.substring(name.lastIndexOf('.') + 1) + "_activity_title", "string", home.getPackageName());
    assertEquals(title, home.getString(titleId));
  }
}
