/*
 * Launches the home screen on a simulated Wi-Fi network and checks its title, status and URL lines
 * and its buttons. It then checks that Battery asks the system to exempt this app from battery
 * optimisation.
 */
package ru.garviria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
  @Test
  public void launcherShowsHomeScreenAndBatteryAsksToIgnoreOptimisations() throws Exception {
    ConnectivityManager connectivity = Host.app().getSystemService(ConnectivityManager.class);
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    LinkProperties links = new LinkProperties();
    links.addLinkAddress(new LinkAddress("192.168.1.20/24"));
    shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), links);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // With 0 seconds and a predicate that is already true, until runs exactly one step: it starts
    // pending services and turns the main looper for 2 seconds.
    Host.until(() -> true, 0);
    List<String> texts = Host.texts(activity.getWindow().getDecorView());
    assertEquals("Garviria Home", texts.get(0));
    // The last line is whatever MaintenanceService.status holds, so the test reads it rather than
    // fixing its text.
    assertEquals("Server: Stopped\nHTTPS: disabled\n" + MaintenanceService.status, texts.get(1));
    assertEquals("http://127.0.0.1:8123", texts.get(2));
    assertEquals("On this Wi-Fi: http://192.168.1.20:8123", texts.get(3));
    // containsAll ignores the order of the buttons.
    assertTrue(texts.containsAll(List.of("Setup", "Start", "Open home", "Stop", "Battery", "Tunnel", "Backup", "Restore", "Logs")));

    Host.click(activity, "Battery");
    Intent request = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
    // The package: URI names this app.
    assertEquals("package:ru.garviria.home", request.getDataString());
  }
}
