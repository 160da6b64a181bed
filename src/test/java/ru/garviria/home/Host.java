package ru.garviria.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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

  /** The texts that a view shows, its children's in order. */
  static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
    return texts;
  }

  /** Presses the home screen's button with this label. */
  static void click(android.app.Activity activity, String label) {
    click(activity.getWindow().getDecorView(), label);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void click(View view, String label) {
    if (view instanceof android.widget.Button && ((TextView) view).getText().toString().equals(label)) view.performClick();
    else if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) click(((ViewGroup) view).getChildAt(i), label);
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
    List<TextView> fields = new ArrayList<>();
    collect(shadowOf(dialog).getView(), fields);
    for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void collect(View view, List<TextView> fields) {
    if (view instanceof android.widget.EditText) fields.add((TextView) view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields);
  }
}
