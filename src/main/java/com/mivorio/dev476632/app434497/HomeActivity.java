/*
 * Builds the home list from R.array.home_screens: each name is resolved to a class in this
 * package, and names without a class are skipped. The tapped row's position indexes the parallel
 * screens list to start that activity.
 */
package com.mivorio.dev476632.app434497;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the screens named in R.array.home_screens by their titles
 * (R.string.<Screen>_activity_title) and opens the one tapped.
 */
public class HomeActivity extends MivorioActivity
{
  /**
   * Kept parallel to the adapter's titles: an entry is added to both or to neither, so a list
   * position maps to its class.
   */
  private final List<Class<?>> screens = new ArrayList<Class<?>>();

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.home_main);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.app_name);
    List<String> titles = new ArrayList<String>();
    String[] names = getResources().getStringArray(R.array.home_screens);
    for (int i = 0; i < names.length; i++)
    {
      try
      {
        screens.add(Class.forName(HomeActivity.class.getPackage().getName() + "." + names[i]));
      }
      catch (ClassNotFoundException e)
      {
        // A screen that is not in the build is not listed.
        continue;
      }
      // The title is looked up with the array index i, not the list position, so a skipped name
      // does not shift the later titles.
      titles.add(AppUtils.getAppName(this, i));
    }
    ListView list = (ListView)findViewById(R.id.screen_list);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        startActivity(new Intent(HomeActivity.this, screens.get(position)));
      }
    });
  }
}
