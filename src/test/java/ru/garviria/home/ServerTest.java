/*
 * Tests the server's life cycle. Start from the home screen is refused before install and runs
 * after it. Starting writes network files from the active link's properties, a second Start is
 * ignored, Open home loads the local URL in a WebView and sends external links out, Logs shows the
 * core's output, and Stop frees port 8123. A second test starts the server through the
 * start_server launch extra and stops it with the stop intent. @After sends stop every time, so a
 * running server does not outlive its test.
 */
package ru.garviria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;
import android.net.InetAddresses;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import release.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
  @After
  public void stopServer() throws Exception {
    Host.stopServer();
  }

  @Test
  public void startOpenHomeLogsAndStopFromHomeScreen() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Host.click(activity, "Start");
    // Without an installed environment Start only shows this message.
    assertEquals("Server environment is not installed; run Setup first", Host.message());

    try (ReleaseServer release = new ReleaseServer()) {
      Host.install(release);
    }
    ConnectivityManager connectivity = Host.app().getSystemService(ConnectivityManager.class);
    LinkProperties links = new LinkProperties();
    // A loopback interface and one DNS server on the active network; starting copies the DNS
    // server into resolv.conf exactly as checked below.
    links.setInterfaceName("lo");
    links.addDnsServer(InetAddresses.parseNumericAddress("10.0.0.53"));
    shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), links);
    Host.click(activity, "Start");
    assertTrue(Host.until(() -> ServerService.status.equals("running"), 60));
    assertTrue(Host.texts(activity.getWindow().getDecorView()).get(1).startsWith("Server: Running"));
    File files = Host.app().getFilesDir();
    assertTrue(new String(Files.readAllBytes(new File(files, "android-network.json").toPath())).startsWith("{\"schema\":1,"));
    assertEquals("nameserver 10.0.0.53\n", new String(Files.readAllBytes(new File(files, "runtime/etc/resolv.conf").toPath())));
    // Pressing Start while running: until with a false predicate just turns the host for 3
    // seconds, after which the status must still be running.
    Host.click(activity, "Start");
    Host.until(() -> false, 3);
    assertEquals("running", ServerService.status);

    Host.click(activity, "Open home");
    WebView browser = Host.views(activity.getWindow().getDecorView(), WebView.class).get(0);
    assertEquals("http://127.0.0.1:8123", shadowOf(browser).getLastLoadedUrl());
    // True means the WebView does not load the outside URL; the next line checks it went to an
    // ACTION_VIEW activity instead.
    assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, request("https://example.org/help")));
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    // Back leaves the WebView and the home screen's buttons return.
    activity.onBackPressed();
    assertTrue(Host.texts(activity.getWindow().getDecorView()).contains("Logs"));

    Host.click(activity, "Logs");
    assertTrue(Host.texts(shadowOf(Host.dialog()).getView()).get(0).contains("core: serving "));

    Host.click(activity, "Stop");
    assertTrue(Host.until(() -> ServerService.status.equals("stopped"), 30));
    // After stop a connect must fail with ConnectException; a successful connect reaches the
    // AssertionError, which the catch does not swallow.
    try (Socket socket = new Socket("127.0.0.1", 8123)) {
      throw new AssertionError("port 8123 still open");
    } catch (ConnectException expected) {
    }
  }

  @Test
  public void startServerExtraStartsAndStopIntentStops() throws Exception {
    try (ReleaseServer release = new ReleaseServer()) {
      Host.install(release);
    }
    // The extra starts the server without any button press.
    Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("start_server", true)).setup();
    assertTrue(Host.until(() -> ServerService.status.equals("running"), 60));
    assertTrue(Host.stopServer());
  }

  /**
   * A fixed main-frame GET with a gesture and no headers; only the URL varies.
   */
  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
