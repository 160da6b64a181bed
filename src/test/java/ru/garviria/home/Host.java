package ru.garviria.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that a phone plays: it gives the app its native library folder, runs the
 * services that the app starts and ends them when they stop, and turns the main looper.
 */
final class Host {
  private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

  private Host() {}

  static Application app() {
    Application app = RuntimeEnvironment.getApplication();
    app.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
    return app;
  }

  /** Installs the release server stand-in's environment through the install_url launch extra. */
  static void install(release.ReleaseServer release) throws Exception {
    Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("install_url", release.manifestUrl)).setup();
    if (!until(() -> !MaintenanceService.active, 60) || !MaintenanceService.status.equals("Done"))
      throw new AssertionError(MaintenanceService.status);
  }

  /** Sends ServerService the "stop" intent and plays the host until the server has stopped. */
  static boolean stopServer() throws Exception {
    app().startService(new Intent(app(), ServerService.class).setAction("stop"));
    return until(() -> ServerService.status.equals("stopped"), 30);
  }

  /** Plays the host until done answers true; false after the given seconds. */
  static boolean until(BooleanSupplier done, int seconds) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (true) {
      step();
      if (done.getAsBoolean()) return true;
      if (System.currentTimeMillis() > end) return false;
      Thread.sleep(100);
    }
  }

  @SuppressWarnings("unchecked")
  private static void step() throws Exception {
    ShadowApplication shadow = shadowOf(app());
    for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
      ServiceController<? extends Service> service = find(intent.getComponent().getClassName());
      if (service == null) {
        service = Robolectric.buildService(
            (Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
        services.add(service);
      }
      service.withIntent(intent).startCommand(0, 1);
    }
    for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
      ServiceController<? extends Service> service = find(intent.getComponent().getClassName());
      if (service != null) services.remove(service.destroy());
    }
    for (ServiceController<? extends Service> service : new ArrayList<>(services))
      if (shadowOf(service.get()).isStoppedBySelf()) services.remove(service.destroy());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  private static ServiceController<? extends Service> find(String name) {
    for (ServiceController<? extends Service> service : services)
      if (service.get().getClass().getName().equals(name)) return service;
    return null;
  }

  /** The views of this type in a tree, in order. */
  static <T extends View> List<T> views(View view, Class<T> type) {
    List<T> views = new ArrayList<>();
    if (type.isInstance(view)) views.add(type.cast(view));
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(views(((ViewGroup) view).getChildAt(i), type));
    return views;
  }

  /** The texts that a view shows, its children's in order. */
  static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    for (TextView text : views(view, TextView.class)) texts.add(text.getText().toString());
    return texts;
  }

  /** Presses the home screen's button with this label. */
  static void click(android.app.Activity activity, String label) {
    for (Button button : views(activity.getWindow().getDecorView(), Button.class))
      if (button.getText().toString().equals(label)) button.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static AlertDialog dialog() {
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  static String message() {
    return shadowOf(dialog()).getMessage().toString();
  }

  /** Fills the dialog's text fields in order and presses its positive button. */
  static void answer(String... values) {
    answer(dialog(), values);
  }

  static void answer(AlertDialog dialog, String... values) {
    List<EditText> fields = views(shadowOf(dialog).getView(), EditText.class);
    for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
