package ru.garviria.home;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import release.ReleaseServer;

/**
 * The start: launches MainActivity as the launcher does, plays the host's part and prints the home
 * screen. -Dinstall_url=URL (or "stub" for the release server stand-in) and -Dstart_server=true
 * are the app's debug launch extras; given both, the app is launched once with each, in that order.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() throws Exception {
    String url = System.getProperty("install_url");
    try (ReleaseServer release = "stub".equals(url) ? new ReleaseServer() : null) {
      if (url != null) launch("install_url", release != null ? release.manifestUrl : url);
      if (Boolean.getBoolean("start_server")) launch("start_server", true);
      if (url == null && !Boolean.getBoolean("start_server")) launch(null, null);
    }
  }

  private static void launch(String extra, Object value) throws Exception {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    if (value instanceof String) intent.putExtra(extra, (String) value);
    if (value instanceof Boolean) intent.putExtra(extra, (boolean) value);
    Host.app();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    Host.until(() -> !MaintenanceService.active && !ServerService.status.equals("starting"), 120);
    for (String text : Host.texts(activity.getWindow().getDecorView())) System.out.println(text);
    System.out.println();
    if (ServerService.active) {
      Host.click(activity, "Stop");
      Host.until(() -> ServerService.status.equals("stopped"), 30);
    }
  }
}
