/*
 * Tests the SSH reverse tunnel against an in-process SSH server on loopback that authenticates
 * with the key the app writes to identity/tunnel-rsa.pub. @Before starts that server with a
 * generated RSA host key, keeps the host key's public text as pin, and installs the environment.
 * @After stops the app's server and then the SSH server. One test checks port validation and
 * saving in the Tunnel dialog, then that the forwarded port reaches the core once an owner exists.
 * The other waits for the owner and then fails on a pin that does not match the host key.
 */
package ru.garviria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import release.ReleaseServer;

/** The SSH server is Apache MINA SSHD on loopback; it takes the app's key and allows remote forwarding. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
  /**
   * Initialized per test instance, so every test sees its own app files directory.
   */
  private final File files = Host.app().getFilesDir();
  private SshServer ssh;
  private String pin;

  @Before
  public void startSshServer() throws Exception {
    ssh = SshServer.setUpDefaultServer();
    ssh.setHost("127.0.0.1");
    // The temp file exists but is empty, so overwriting must be allowed for the provider to write
    // its generated RSA key there.
    SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(File.createTempFile("host", ".key").toPath());
    keys.setAlgorithm("RSA");
    keys.setOverwriteAllowed(true);
    ssh.setKeyPairProvider(keys);
    ssh.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(new File(files, "identity/tunnel-rsa.pub").toPath()));
    // Accepts every forwarding request, including the remote forward the tunnel asks for.
    ssh.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
    // No port was set, so the server binds a free one, which getPort reads back later.
    ssh.start();
    // The host's public key in OpenSSH text form, used as the pin the app must match.
    pin = PublicKeyEntry.toString(keys.loadKeys(null).iterator().next().getPublic());
    try (ReleaseServer release = new ReleaseServer()) {
      Host.install(release);
    }
  }

  @After
  public void stopServers() throws Exception {
    Host.stopServer();
    ssh.stop(true);
  }

  @Test
  public void settingsAreCheckedAndSavedAndTheForwardReachesTheCore() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    SharedPreferences prefs = Host.app().getSharedPreferences("server", 0);
    String port = String.valueOf(ssh.getPort());
    // Fields fill in order: host, SSH port, user, forward port, pin, public URL; a forward port of
    // 80 is refused.
    answer(activity, "127.0.0.1", port, "garviria", "80", pin, "https://home.example.org");
    assertEquals("Error: Invalid port", Host.message());
    // A refused form saves nothing.
    assertFalse(prefs.contains("ssh_host"));

    // Same form with forward port 18123, which is accepted.
    answer(activity, "127.0.0.1", port, "garviria", "18123", pin, "https://home.example.org");
    assertEquals("Tunnel settings saved", Host.message());
    assertEquals(ssh.getPort(), prefs.getInt("ssh_port", 0));
    assertTrue(Host.texts(activity.getWindow().getDecorView()).contains("https://home.example.org"));

    // The owner must exist before Start, or the tunnel only waits, as the second test shows.
    owner();
    Host.click(activity, "Start");
    assertTrue(Host.until(() -> ServerService.tunnelStatus.equals("connected"), 90));
    assertTrue(Host.texts(activity.getWindow().getDecorView()).get(1).contains("HTTPS: connected"));
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18123/api/").openConnection();
    // A 401 from /api/ on the forwarded port shows the request crossed the tunnel and was
    // answered.
    assertEquals(401, connection.getResponseCode());
  }

  @Test
  public void tunnelWaitsForOwnerAndWrongPinIsRefused() throws Exception {
    // The regex drops the last space-separated field, so "a b c" becomes "a b".
    String appKey = new Tunnel(Host.app()).publicKey().replaceAll(" [^ ]*$", "");
    // Writes the settings directly, pinning the app's own key, which the SSH server's host key can
    // never match.
    Host.app().getSharedPreferences("server", 0).edit().putBoolean("tunnel_enabled", true).putString("ssh_host", "127.0.0.1")
        .putInt("ssh_port", ssh.getPort()).putString("ssh_user", "garviria").putString("ssh_pin", appKey).commit();
    Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("start_server", true)).setup();
    // Without the onboarding file the tunnel does not connect and reports that it is waiting.
    assertTrue(Host.until(() -> ServerService.tunnelStatus.equals("waiting-for-owner"), 60));
    owner();
    // The result is ignored; the next assertion checks the exact status.
    Host.until(() -> ServerService.tunnelStatus.startsWith("disconnected"), 30);
    assertEquals("disconnected: JSchChangedHostKeyException", ServerService.tunnelStatus);
  }

  /** Opens the Tunnel dialog from the home screen, ticks its box and saves the given fields. */
  private static void answer(MainActivity activity, String... values) throws Exception {
    Host.click(activity, "Tunnel");
    // work() posts the settings dialog and then its "Done" message; clicks wait for both.
    Host.until(() -> settings() != null && Host.message().equals("Done"), 60);
    AlertDialog dialog = settings();
    // Ticks the dialog's first check box before the text fields are filled.
    Host.views(dialog.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
    Host.answer(dialog, values);
  }

  private static AlertDialog settings() {
    for (Dialog dialog : ShadowDialog.getShownDialogs())
      if (dialog.isShowing() && !Host.views(dialog.getWindow().getDecorView(), CheckBox.class).isEmpty()) return (AlertDialog) dialog;
    return null;
  }

  /** The core writes this once the owner account exists. */
  private void owner() throws Exception {
    // The onboarding file lists "user" as done, which counts as the owner existing.
    File onboarding = new File(files, "config/.storage/onboarding");
    onboarding.getParentFile().mkdirs();
    Files.write(onboarding.toPath(), "{\"data\":{\"done\":[\"user\"]}}".getBytes(StandardCharsets.UTF_8));
  }
}
