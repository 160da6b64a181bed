/*
 * Drives Backup and Restore through the home screen. Each run presses a button, returns the chosen
 * file as the result of the activity it started, fills in the password dialog and waits until
 * MaintenanceService is no longer active. It then reads that service's status. The first test
 * installs the environment from a local release server and backs up. It shows a wrong password
 * leaves the configuration alone, while the right one restores it and keeps the replaced copy. The
 * second checks the password-length rule and the error when there is no configuration.
 */
package ru.garviria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import release.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
  private final Path config = new File(Host.app().getFilesDir(), "config/configuration.yaml").toPath();

  @Test
  public void backupThenRestoreBringsConfigurationBackAndWrongPasswordChangesNothing() throws Exception {
    try (ReleaseServer release = new ReleaseServer()) {
      // The release server is only needed for installing, so the try closes it before backup
      // starts.
      Host.install(release);
    }
    String original = read(config);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    File backup = File.createTempFile("config", ".habak");
    assertEquals("Done", run(activity, "Backup", backup, "correct horse battery"));
    // The backup file starts with this eight-byte ASCII header.
    assertEquals("HABBAK01", new String(Files.readAllBytes(backup.toPath()), 0, 8, StandardCharsets.US_ASCII));

    Files.write(config, "changed: true\n".getBytes(StandardCharsets.UTF_8));
    // A failed restore must not touch the file, as the next assertion checks.
    assertTrue(run(activity, "Restore", backup, "wrong horse battery").startsWith("Error: "));
    assertEquals("changed: true\n", read(config));
    assertEquals("Done", run(activity, "Restore", backup, "correct horse battery"));
    assertEquals(original, read(config));
    // Restore leaves the configuration it replaced in a folder with this prefix; the check reads
    // the first match.
    File[] kept = Host.app().getFilesDir().listFiles((dir, name) -> name.startsWith("config-before-restore-"));
    assertEquals("changed: true\n", read(new File(kept[0], "configuration.yaml").toPath()));
  }

  @Test
  public void shortPasswordStartsNothingAndNoConfigurationIsAnError() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    File backup = File.createTempFile("config", ".habak");
    pick(activity, "Backup", backup);
    Host.answer("short");
    // "short" has 5 characters, so the dialog refuses it and no maintenance work starts.
    assertEquals("The password needs at least 12 characters", Host.message());
    assertFalse(MaintenanceService.active);
    // The test's app data starts without an installed configuration, so backup reports this error.
    assertEquals("Error: No configuration to back up", run(activity, "Backup", backup, "long enough password"));
  }

  private static void pick(Activity activity, String button, File file) {
    Host.click(activity, button);
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    // A file: URI stands in as the document the user picked.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
  }

  private static String run(Activity activity, String button, File file, String password) throws Exception {
    pick(activity, button, file);
    Host.answer(password);
    // Waits up to 60 seconds; if the service is still active the assertion fails.
    assertTrue(Host.until(() -> !MaintenanceService.active, 60));
    return MaintenanceService.status;
  }

  private static String read(Path path) throws Exception {
    return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
  }
}
