/*
 * Launches one screen under Robolectric as the launcher would and prints its visible text. It
 * starts FeedServer, binds AudioService for the screen's bindService calls, builds the activity
 * through setup, delivers every service intent the screen started, and then walks the view tree.
 * Service instances live in a static map, one per class, so repeated starts reach the same
 * instance. An IntentService that stops itself is dropped from the map, so a later intent creates
 * a new one.
 */
package com.galrino.acc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Not a test: starts the screen named by -Dscreen (default Audio461594) through its launcher intent,
 * as the launcher does, and prints what it shows. Run by the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough that every row of the list is laid out and printed
public class LaunchScreen
{
  @Test
  public void launch() throws Exception
  {
    String screen = System.getProperty("screen", "Audio461594");
    // The map is static, so it is cleared in case an earlier run in the same JVM left instances in
    // it.
    running.clear();
    FeedServer server = FeedServer.start();
    try
    {
      // The AudioService binder is registered up front, so the screen's bindService reaches the
      // same instance kept in running.
      shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service(AudioService.class).get().onBind(new Intent()));
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), "com.galrino.acc." + screen));
      // A screen name that is not an Activity fails here with a ClassCastException.
      Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
      // setup runs create, start, postCreate, resume and visible in order.
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launcher).setup();
      Activity activity = controller.get();
      // Runs before printing, so the views reflect whatever the started services did.
      runStartedServices();
      StringBuilder out = new StringBuilder("== " + screen + ": " + activity.getTitle() + "\n");
      print(activity.getWindow().getDecorView(), out);
      System.out.print(out);
      controller.pause().stop().destroy();
    }
    finally
    {
      server.stop();
    }
  }

  private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

  /** The running instance of a service, created on first use, as the system keeps one per service. */
  static ServiceController<? extends Service> service(Class<? extends Service> type)
  {
    return running.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
  }

  /** Hands the intents the screen started (playlist manager, AudioService) to their services, until none is left. */
  static void runStartedServices() throws Exception
  {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    // Loops until the queue is empty, including intents that the services themselves start.
    for (Intent intent; (intent = app.getNextStartedService()) != null; )
    {
      Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      ServiceController<? extends Service> service = service(type).withIntent(intent).startCommand(0, 1);
      // An IntentService works on its own thread, so this waits up to 400 × 25 ms = 10 s for it to
      // stop itself; other services are not waited for.
      for (int i = 0; i < 400 && service.get() instanceof IntentService && !shadowOf(service.get()).isStoppedBySelf(); i++)
      {
        Thread.sleep(25);
      }
      if (shadowOf(service.get()).isStoppedBySelf())
      {
        // Dropped so that the next intent for this class creates a fresh instance.
        running.remove(type);
      }
      // Idling delivers the posted work and broadcasts before the next intent is handled.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static void print(View view, StringBuilder out)
  {
    // An invisible or gone view is skipped together with all of its children.
    if (view.getVisibility() != View.VISIBLE) return;
    // Only TextViews with non-empty text are printed (Button subclasses TextView, so buttons are
    // included), each indented two spaces and led by its simple class name.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
  }
}
