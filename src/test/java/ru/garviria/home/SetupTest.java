/*
 * Tests installation against a local HTTPS release server. One enters the manifest URL in the
 * Setup dialog and checks the unpacked runtime, the seeded configuration files, the native check
 * result and the saved URL. The other alters the manifest after it was signed and expects the
 * signature error with no runtime folder left.
 */
package ru.garviria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import release.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
  @Test
  public void setupDialogInstallsSignedEnvironment() throws Exception {
    File files = Host.app().getFilesDir();
    try (ReleaseServer release = new ReleaseServer()) {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      Host.click(activity, "Setup");
      Host.answer(release.manifestUrl);
      assertTrue(Host.until(() -> !MaintenanceService.active, 60));
      assertEquals("Done", MaintenanceService.status);
      assertTrue(new File(files, "runtime/usr/local/share/garviria-android/launch.py").isFile());
      assertTrue(new File(files, "config/configuration.yaml").isFile());
      // Installing seeds scenes.yaml with an empty YAML list.
      assertEquals("[]\n", new String(Files.readAllBytes(new File(files, "config/scenes.yaml").toPath()), StandardCharsets.UTF_8));
      assertTrue(new String(Files.readAllBytes(new File(files, "native-check.json").toPath())).contains("PASS"));
      // The manifest URL is kept in the "server" preferences for later use.
      assertEquals(release.manifestUrl, activity.getSharedPreferences("server", 0).getString("manifest_url", ""));
    }
  }

  @Test
  public void tamperedManifestIsRefused() throws Exception {
    try (ReleaseServer release = new ReleaseServer()) {
      byte[] manifest = release.files.get("/release.json");
      // Doubling the space keeps the JSON's meaning but changes its bytes, so the signature over
      // the raw bytes no longer matches.
      release.files.put("/release.json", new String(manifest, StandardCharsets.UTF_8).replace("\"schema\": 1", "\"schema\":  1").getBytes(StandardCharsets.UTF_8));
      // The install_url extra starts installation without the Setup dialog.
      Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("install_url", release.manifestUrl)).setup();
      assertTrue(Host.until(() -> !MaintenanceService.active, 60));
      assertEquals("Error: Release signature is not valid", MaintenanceService.status);
      // Nothing is unpacked when verification fails.
      assertFalse(new File(Host.app().getFilesDir(), "runtime").exists());
    }
  }
}
