/*
 * Runs one long job at a time as a foreground service that holds a partial wake lock. start() sets
 * active and puts the job in a static slot before launching the service. onStartCommand takes the
 * job out under the class lock and runs it on its own thread, updating the status string that the
 * activity's refresh loop reads. When the job ends, the final status is written to
 * maintenance-status.json and the service stops itself; onDestroy releases the wake lock and
 * clears active.
 */
package ru.garviria.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public final class MaintenanceService extends Service {
  /**
   * Hand-off slot between start() and onStartCommand, read and cleared under the class lock.
   */
  private static Work pending;
  private PowerManager.WakeLock wakeLock;
  private Thread worker;

  interface Work {
    void run() throws Exception;
  }

  /**
   * Both fields are read by MainActivity without locking; volatile makes updates written by the
   * worker thread visible there.
   */
  static volatile boolean active;
  static volatile String status = "";

  /**
   * Throws IllegalStateException while the server runs, is shutting down, or another job is
   * active. If the service cannot be started, active and pending are rolled back before the error
   * is rethrown.
   */
  static synchronized void start(Context context, Work work) {
    if (active || ServerService.active || ServerService.stopping)
      throw new IllegalStateException("Server or maintenance is active");
    active = true;
    status = context.getString(R.string.working);
    pending = work;
    try {
      context.startForegroundService(new Intent(context, MaintenanceService.class));
    } catch (RuntimeException error) {
      active = false;
      pending = null;
      throw error;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(
        new NotificationChannel("maintenance", getString(R.string.install_title), NotificationManager.IMPORTANCE_LOW));
    PendingIntent open =
        PendingIntent.getActivity(
            this,
            2,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE);
    startForeground(
        2,
        new Notification.Builder(this, "maintenance")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.working))
            .setContentIntent(open)
            .setOngoing(true)
            .build());
    wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "garviria:maintenance");
    wakeLock.acquire();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A repeated start command while a worker exists is ignored.
    if (worker != null) return START_NOT_STICKY;
    Work work;
    synchronized (MaintenanceService.class) {
      work = pending;
      pending = null;
    }
    // With no job handed over by start(), the service reports an interruption and stops at once.
    if (work == null) {
      status = "Operation interrupted; please retry";
      stopSelf();
      return START_NOT_STICKY;
    }
    worker =
        new Thread(
            () -> {
              try {
                work.run();
                status = getString(R.string.done);
              } catch (Exception error) {
                status = getString(R.string.error, error.getMessage());
              } finally {
                // Records the final status with a millisecond timestamp. A write failure is
                // swallowed, so stopSelf still runs.
                try {
                  JSONObject result =
                      new JSONObject()
                          .put("status", status)
                          .put("recordedAt", System.currentTimeMillis());
                  Files.write(
                      new File(getFilesDir(), "maintenance-status.json").toPath(),
                      result.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
                stopSelf();
              }
            },
            "garviria-maintenance");
    worker.start();
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    if (worker != null) worker.interrupt();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    // active is cleared only here, when the service is torn down, so start() stays blocked until
    // that point.
    active = false;
    stopForeground(true);
    super.onDestroy();
  }
}
