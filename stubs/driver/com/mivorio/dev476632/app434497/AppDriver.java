// Device stand-in for running the app: under Robolectric it does the phone's part. It starts the
// launcher activity of the manifest, hands the screens the services they bind to and start, follows
// the activities they start, prints the visible texts of each screen and saves a PNG of it, and
// taps the texts given in -Dtaps="text|text|..." in turn (a title, an episode, a button's text or
// content description, a menu item; "long:text" long-presses it) and prints the newest toast. The
// stand-in podcast host runs meanwhile.
// Run: mvn -q -B test -Dtest=AppDriver -Dtaps="HTML pages"
package com.mivorio.dev476632.app434497;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppDriver
{
  private Application app;
  private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
  private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
  private int startId;
  private int shots;
  private int toasts;

  @Test
  public void run() throws Exception
  {
    try
    {
      PodcastHost.start();
    }
    catch (BindException e)
    {
      System.out.println("(port " + PodcastHost.getPort() + " is taken: the podcast host running there serves the feeds)");
    }
    try
    {
      app = RuntimeEnvironment.getApplication();
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // The phone's media player plays any source: a few seconds long, ready at once.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
      bind("com.mivorio.dev476632.app434497.audio.action.START", AudioService.class);
      bind("com.mivorio.dev476632.app434497.AudioCache.action.START", AudioCacheService.class);
      start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), false);
      System.out.println("== launch");
      show();
      for (String text : System.getProperty("taps", "").split("\\|"))
      {
        if (!text.isEmpty())
        {
          System.out.println("== tap \"" + text.trim() + "\"");
          tap(text.trim());
          show();
        }
      }
    }
    finally
    {
      PodcastHost.stop();
    }
  }

  /** The service bound with that action is created once and handed over, as the system does. */
  private void bind(String action, Class<? extends Service> serviceClass)
  {
    Intent intent = new Intent(action, null, app, serviceClass);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
  }

  private Service service(Class<? extends Service> serviceClass)
  {
    if (!services.containsKey(serviceClass)) {
      services.put(serviceClass, Robolectric.buildService(serviceClass).create().get());
    }
    return services.get(serviceClass);
  }

  /** Starts the activity on top of the others; with CLEAR_TOP the one it names and those above it go first. */
  private void start(Intent intent, boolean stopTop) throws Exception
  {
    if (stopTop) {
      top().pause().stop();
    }
    String name = intent.getComponent().getClassName();
    // Only FLAG_ACTIVITY_CLEAR_TOP is read, and the named activity is always destroyed and
    // rebuilt; Android would hand the existing instance the intent through onNewIntent under
    // FLAG_ACTIVITY_SINGLE_TOP or a singleTop launch mode, which are ignored here.
    for (int i = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < activities.size(); i++)
    {
      if (activities.get(i).get().getClass().getName().equals(name))
      {
        while (activities.size() > i) {
          activities.remove(activities.size() - 1).destroy();
        }
      }
    }
    activities.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
  }

  private ActivityController<? extends Activity> top()
  {
    return activities.get(activities.size() - 1);
  }

  /** Runs what the tap set going: main thread, started services, started or finished activities. */
  @SuppressWarnings("unchecked")
  private void settle() throws Exception
  {
    // Each of at most 20 rounds advances the main looper by 100 ms, so a tap gets about two
    // seconds of app time; on a phone the clock keeps running, while here work posted later stays
    // pending.
    for (int round = 0; round < 20; round++)
    {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null)
      {
        if (intent.getComponent() == null) {
          continue;
        }
        Class<? extends Service> serviceClass = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(serviceClass)) {
          // An IntentService handles its intent here on the driver's thread and is destroyed at
          // once, where Android runs onHandleIntent on the service's worker thread.
          Robolectric.buildIntentService((Class<? extends IntentService>)serviceClass, intent).create().handleIntent().destroy();
        } else {
          service(serviceClass).onStartCommand(intent, 0, ++startId);
        }
      }
      Activity activity = top().get();
      Intent next = shadowOf(activity).getNextStartedActivity();
      // Finishing the last activity leaves it on the stack here, where a phone would close it and
      // the app with it.
      boolean finished = activity.isFinishing() && activities.size() > 1;
      if (finished) {
        activities.remove(activities.size() - 1).pause().stop().destroy();
      }
      ComponentName component = next != null ? next.resolveActivity(app.getPackageManager()) : null;
      if (component != null && component.getPackageName().equals(app.getPackageName()))
      {
        start(next.setComponent(component), !finished);
        continue;
      }
      // Intents for other packages or for nothing are only printed, never started, unlike a phone,
      // which would open the other app.
      if (next != null) {
        System.out.println("  (leaves the app: " + next + ")");
      }
      if (finished) {
        top().restart().resume();
      }
      Thread.sleep(20);
    }
  }

  private List<View> roots()
  {
    List<View> roots = new ArrayList<View>();
    // Only the newest dialog is looked at; older dialogs still showing are neither printed nor
    // tapped, though a user would see them.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      roots.add(dialog.getWindow().getDecorView());
    }
    roots.add(top().get().getWindow().getDecorView());
    return roots;
  }

  private void tap(String text) throws Exception
  {
    boolean longPress = text.startsWith("long:");
    text = text.substring(longPress ? 5 : 0);
    for (View root : roots())
    {
      View view = find(root, text);
      if (view != null)
      {
        click(view, longPress);
        return;
      }
    }
    // Not in view: scroll the screen's lists down, as a user would, and look again.
    View screen = top().get().getWindow().getDecorView();
    while (scrollDown(screen))
    {
      shadowOf(Looper.getMainLooper()).idle();
      View view = find(screen, text);
      if (view != null)
      {
        click(view, longPress);
        return;
      }
    }
    // Not on the screen: an item of the options menu (its overflow and submenus).
    for (Toolbar toolbar : toolbars(top().get().getWindow().getDecorView(), new ArrayList<Toolbar>()))
    {
      MenuItem item = findItem(toolbar.getMenu(), text);
      if (item != null)
      {
        toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
        return;
      }
    }
    throw new AssertionError("Nothing to tap on the screen named \"" + text + "\"");
  }

  /** Scrolls the first list that can go further down by half its height. */
  private static boolean scrollDown(View view)
  {
    if (!view.isShown()) {
      return false;
    }
    if (view.canScrollVertically(1))
    {
      if (view instanceof AbsListView) {
        ((AbsListView)view).scrollListBy(view.getHeight() / 2);
      } else {
        view.scrollBy(0, view.getHeight() / 2);
      }
      return true;
    }
    if (view instanceof ViewGroup)
    {
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
      {
        if (scrollDown(((ViewGroup)view).getChildAt(i))) {
          return true;
        }
      }
    }
    return false;
  }

  /** A list row is tapped through its list; anything else through the first clickable view up. A long
   * press goes to the first long-clickable view up (a row with a context menu opens it as a dialog). */
  private static void click(View view, boolean longPress)
  {
    for (View v = view; v != null; v = v.getParent() instanceof View ? (View)v.getParent() : null)
    {
      if (longPress)
      {
        if (v.isLongClickable() && v.performLongClick()) {
          return;
        }
        continue;
      }
      ViewParent parent = v.getParent();
      if (parent instanceof AdapterView)
      {
        AdapterView<?> list = (AdapterView<?>)parent;
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        return;
      }
      if (v.hasOnClickListeners() || v.isClickable())
      {
        v.performClick();
        return;
      }
    }
  }

  private static View find(View view, String text)
  {
    if (!view.isShown()) {
      return null;
    }
    if (text.equals(label(view))) {
      return view;
    }
    if (view instanceof ViewGroup)
    {
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
      {
        View found = find(((ViewGroup)view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static MenuItem findItem(Menu menu, String text)
  {
    for (int i = 0; i < menu.size(); i++)
    {
      MenuItem item = menu.getItem(i);
      if (item.isVisible() && text.equals(String.valueOf(item.getTitle()))) {
        return item;
      }
      MenuItem found = item.hasSubMenu() ? findItem(item.getSubMenu(), text) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static List<Toolbar> toolbars(View view, List<Toolbar> found)
  {
    if (view instanceof Toolbar) {
      found.add((Toolbar)view);
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
        toolbars(((ViewGroup)view).getChildAt(i), found);
      }
    }
    return found;
  }

  /** The text a user sees on a view: its text, else its content description. */
  private static String label(View view)
  {
    if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
      return ((TextView)view).getText().toString().trim();
    }
    return view.getContentDescription() != null ? view.getContentDescription().toString().trim() : null;
  }

  private static void print(View view)
  {
    if (!view.isShown()) {
      return;
    }
    String label = label(view);
    if (label != null && !label.isEmpty()) {
      System.out.println("  " + (view instanceof TextView ? label : "[" + label + "]"));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
        print(((ViewGroup)view).getChildAt(i));
      }
    }
  }

  private void show() throws Exception
  {
    settle();
    Activity activity = top().get();
    File png = new File(screensDir(), String.format("%02d-%s.png", shots++, activity.getClass().getSimpleName()));
    System.out.println("-- " + activity.getClass().getSimpleName() + " (" + png + ")");
    List<View> roots = roots();
    print(roots.get(roots.size() - 1));
    if (roots.size() > 1)
    {
      System.out.println("  -- dialog:");
      print(roots.get(0));
    }
    if (ShadowToast.shownToastCount() > toasts)
    {
      toasts = ShadowToast.shownToastCount();
      System.out.println("  -- toast: " + ShadowToast.getTextOfLatestToast());
    }
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    screen.draw(canvas);
    if (roots.size() > 1)
    {
      View dialog = roots.get(0);
      canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
      dialog.draw(canvas);
    }
    try (OutputStream out = new FileOutputStream(png))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  /** screens/ in the build folder (test-classes/com/android/tools/test_config.properties is in it). */
  private static File screensDir() throws Exception
  {
    File dir = Paths.get(ClassLoader.getSystemResource("com/android/tools/test_config.properties").toURI()).resolve("../../../../../screens").normalize().toFile();
    dir.mkdirs();
    return dir;
  }
}
