/*
 * Runs a Python core inside a root filesystem through a native loader as a foreground service,
 * restarts it when it exits, and starts the SSH tunnel once the core answers on port 8123.
 * onStartCommand checks the "desired" preference, the stopping flag and MaintenanceService.active,
 * then takes a wake lock and a multicast lock and starts the supervise thread. supervise writes
 * network and DNS snapshots, launches the process with a cleared environment, polls healthy()
 * every 2 s and backs off between restarts. The static volatile fields are shared with other
 * threads and classes; onDestroy clears active, which ends both loops, and kills the process.
 */
package ru.garviria.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.system.Os;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerService extends Service {
    /**
     * Other threads read these as plain strings; once status starts with "error:", onDestroy and
     * the stop thread leave it unchanged.
     */
    static volatile String status = "stopped", tunnelStatus = "disabled";
    /**
     * active is true from a start until onDestroy and gates both the supervise and tunnel loops;
     * stopping stays true until the old process has exited, so a start in that window is refused.
     */
    static volatile boolean active, stopping;
    private Thread worker, tunnelThread;
    private Tunnel tunnel;
    /**
     * Volatile because supervise writes it on the worker thread and onDestroy reads it on the main
     * thread.
     */
    private volatile Process process;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.MulticastLock multicastLock;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("server", getString(R.string.server_channel), NotificationManager.IMPORTANCE_LOW));
        PendingIntent pending = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // startForeground is called in onCreate, before any start command, so it also runs when
        // onStartCommand then stops at once.
        startForeground(1, new Notification.Builder(this, "server").setSmallIcon(android.R.drawable.ic_menu_manage)
                .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.server_starting))
                .setContentIntent(pending).setOngoing(true).build());
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A "stop" action clears the saved wish as well, so a later sticky restart with a null
        // intent stops too.
        if (intent != null && "stop".equals(intent.getAction())) {
            getSharedPreferences("server", MODE_PRIVATE).edit().putBoolean("desired", false).apply();
            stopSelf(); return START_NOT_STICKY;
        }
        // When the system restarts the service with a null intent, it runs only if the preference
        // still says desired.
        if (!getSharedPreferences("server", MODE_PRIVATE).getBoolean("desired", false)) { stopSelf(); return START_NOT_STICKY; }
        if (stopping || MaintenanceService.active) { stopSelf(); return START_NOT_STICKY; }
        // A second start while a worker exists changes nothing.
        if (worker != null) return START_STICKY;
        active = true; status = "starting";
        PowerManager power = getSystemService(PowerManager.class);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "garviria:server"); wakeLock.acquire();
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // With reference counting off, the single release in onDestroy frees the lock however many
        // times it was acquired.
        if (wifi != null) { multicastLock = wifi.createMulticastLock("garviria:discovery"); multicastLock.setReferenceCounted(false); multicastLock.acquire(); }
        worker = new Thread(this::supervise, "garviria-core"); worker.start();
        return START_STICKY;
    }

    /**
     * Builds the loader's arguments: the rootfs after "-r", binds for /dev, /proc, the app tmp as
     * /tmp, the config as /config and the network snapshot, then the Python launcher run from
     * /config.
     */
    private List<String> command(RuntimeStore store) {
        File loader = new File(getApplicationInfo().nativeLibraryDir, "libproot.so");
        File tmp = new File(getFilesDir(), "tmp"); tmp.mkdirs();
        List<String> parts = new ArrayList<>(Arrays.asList(loader.toString(), "--kill-on-exit", "-0", "-r", store.root().toString(),
                "-b", "/dev", "-b", "/proc", "-b", tmp + ":/tmp", "-b", store.config() + ":/config",
                "-b", new File(getFilesDir(), "android-network.json") + ":/run/garviria-network.json"));
        // Host system directories are bound only when they exist on this device.
        for (String path : new String[]{"/sys", "/system", "/vendor", "/apex"}) if (new File(path).exists()) { parts.add("-b"); parts.add(path); }
        parts.addAll(Arrays.asList("-w", "/config", "/usr/local/bin/python3", "-P",
                "/usr/local/share/garviria-android/launch.py", "--config", "/config"));
        return parts;
    }

    /**
     * Writes the interface snapshot the core reads and, when the active network lists DNS servers,
     * a resolv.conf inside the rootfs.
     */
    private void updateDns(RuntimeStore store) throws Exception {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        JSONArray interfaces = new JSONArray(); Set<String> seen = new HashSet<>();
        for (Network network : manager.getAllNetworks()) {
            LinkProperties links = manager.getLinkProperties(network);
            // Networks without link properties or an interface name are skipped, and seen drops a
            // second network with an already listed name.
            if (links == null || links.getInterfaceName() == null || !seen.add(links.getInterfaceName())) continue;
            String name = links.getInterfaceName(); int index = Os.if_nametoindex(name);
            // if_nametoindex gives 0 for a name the kernel does not know, so such interfaces are
            // left out.
            if (index < 1) continue;
            JSONArray addresses = new JSONArray();
            for (LinkAddress link : links.getLinkAddresses()) addresses.put(new JSONObject()
                    .put("address", link.getAddress().getHostAddress().split("%")[0]).put("prefix", link.getPrefixLength()));
            interfaces.put(new JSONObject().put("name", name).put("index", index).put("addresses", addresses));
        }
        int loopbackIndex = Os.if_nametoindex("lo");
        if (loopbackIndex > 0) interfaces.put(new JSONObject().put("name", "lo").put("index", loopbackIndex).put("addresses",
                new JSONArray().put(new JSONObject().put("address", "127.0.0.1").put("prefix", 8))
                        .put(new JSONObject().put("address", "::1").put("prefix", 128))));
        JSONObject snapshot = new JSONObject().put("schema", 1).put("updatedAt", System.currentTimeMillis() / 1000).put("interfaces", interfaces);
        // The snapshot is written to a .next file and then renamed atomically, so readers never
        // see a partly written file.
        Path snapshotPath = new File(getFilesDir(), "android-network.next").toPath();
        Files.write(snapshotPath, snapshot.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(snapshotPath, new File(getFilesDir(), "android-network.json").toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        LinkProperties properties = manager.getLinkProperties(manager.getActiveNetwork());
        // Without DNS servers the existing resolv.conf is left as it is.
        if (properties == null || properties.getDnsServers().isEmpty()) return;
        StringBuilder resolvConf = new StringBuilder();
        for (InetAddress address : properties.getDnsServers())
            resolvConf.append("nameserver ").append(address.getHostAddress().split("%")[0]).append('\n');
        Path resolv = new File(store.root(), "etc/resolv.conf").toPath();
        // A symbolic link is removed first so the write creates a regular file instead of writing
        // through the link.
        if (Files.isSymbolicLink(resolv)) Files.delete(resolv);
        byte[] next = resolvConf.toString().getBytes(StandardCharsets.US_ASCII);
        // The file is rewritten only when its bytes differ, since this runs every 10 seconds.
        if (!Files.exists(resolv) || !Arrays.equals(Files.readAllBytes(resolv), next)) Files.write(resolv, next);
    }

    // The status endpoint needs authentication, so a 401 answer means the core is up.
    static boolean healthy() {
        // Any IOException, including a refused connection or a 1.5 s timeout, counts as not
        // healthy.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://127.0.0.1:8123/api/garviria_home/status").openConnection();
            connection.setConnectTimeout(1500); connection.setReadTimeout(1500);
            return connection.getResponseCode() == 401;
        } catch (IOException ignored) { return false; }
        finally { if (connection != null) connection.disconnect(); }
    }

    private void supervise() {
        RuntimeStore store = new RuntimeStore(this);
        File log = new File(getFilesDir(), "core.log");
        try {
            if (!store.installed()) throw new IOException(getString(R.string.not_installed));
            // Refuse to start when something already listens on the core port.
            try (Socket probe = new Socket()) { probe.connect(new InetSocketAddress("127.0.0.1", 8123), 500); throw new IllegalStateException("Port 8123 is already occupied"); }
            catch (ConnectException | SocketTimeoutException ignored) {}
            // Reaching this line means the probe above could not connect, so the port is free;
            // failures counts exits since the last long healthy run.
            store.seedConfig(); int failures = 0;
            while (active && failures < 5) {
                status = "starting"; updateDns(store);
                // Above 8 MiB the log is moved aside, replacing the one older copy.
                if (log.length() > 8 * 1024 * 1024) Files.move(log.toPath(), new File(getFilesDir(), "core.previous.log").toPath(), StandardCopyOption.REPLACE_EXISTING);
                ProcessBuilder builder = new ProcessBuilder(command(store));
                // The environment is cleared so only the variables set below reach the process.
                Map<String, String> env = builder.environment(); env.clear();
                String lib = getApplicationInfo().nativeLibraryDir;
                env.put("LD_LIBRARY_PATH", lib); env.put("PROOT_LOADER", lib + "/libproot-loader.so");
                env.put("PROOT_TMP_DIR", new File(getFilesDir(), "tmp").toString()); env.put("PROOT_NO_SECCOMP", "1");
                env.put("HOME", "/root"); env.put("TMPDIR", "/tmp"); env.put("PATH", "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin");
                env.put("PYTHONPATH", "/usr/src/homeassistant"); env.put("LANG", "C.UTF-8"); env.put("TZ", "Europe/Moscow");
                env.put("SSL_CERT_FILE", "/etc/ssl/cert.pem");
                env.put("GARVIRIA_OPENCODE_BINARY", "/opt/garviria-opencode/opencode"); env.put("GARVIRIA_RUNTIME_KIND", "android_proot");
                // A missing release file or opencodeSha256 key throws, which ends supervise with
                // an error status and clears desired.
                String platform = new String(Files.readAllBytes(new File(store.root(),
                        "etc/garviria-android-release.json").toPath()), StandardCharsets.UTF_8);
                env.put("GARVIRIA_OPENCODE_SHA256", new JSONObject(platform).getString("opencodeSha256"));
                env.put("PYTHONUNBUFFERED", "1");
                // Standard output and error are both appended to core.log.
                builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log));
                // The process is kept in a volatile field so onDestroy, on another thread, can
                // terminate it; one that onDestroy ran before is terminated here.
                Process current = builder.start(); process = current; if (!active) current.destroy();
                long started = System.currentTimeMillis(), lastNetwork = started; boolean ready = false;
                while (active && current.isAlive()) {
                    // The network snapshot and resolv.conf are refreshed every 10 seconds while
                    // the core runs.
                    if (System.currentTimeMillis() - lastNetwork > 10000) { updateDns(store); lastNetwork = System.currentTimeMillis(); }
                    if (!ready && healthy()) {
                        ready = true; status = "running";
                        // The tunnel thread starts only once per service instance, at the first
                        // healthy answer; later restarts of the core keep it.
                        if (tunnelThread == null) { tunnel = new Tunnel(this); tunnelThread = new Thread(tunnel::run, "garviria-tunnel"); tunnelThread.start(); }
                    }
                    // This only changes status; the process keeps running.
                    if (!ready && System.currentTimeMillis() - started > 5 * 60_000L) status = "startup-taking-longer-than-5-minutes";
                    Thread.sleep(2000);
                }
                if (!active) break;
                // A run that stayed healthy for a while resets the failure count.
                if (System.currentTimeMillis() - started > 5 * 60_000L && ready) failures = 0;
                // The delay doubles per failure: failures 1 waits 5 s, 3 waits 20 s, and 5 gives
                // min(60000, 80000) = 60 s, after which the loop ends.
                failures++; status = "restarting (" + failures + "/5)";
                Thread.sleep(Math.min(60000L, 5000L << (failures - 1)));
            }
            // Reached only while active after five failures in a row.
            if (active) throw new IOException("Core exited repeatedly; inspect diagnostics");
        } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        catch (Exception error) {
            // Any other error is shown in status, appended to the log, and clears desired so a
            // sticky restart does not relaunch the core.
            status = "error: " + error.getMessage();
            try (FileWriter out = new FileWriter(log, true)) {
                out.write("\nGarviria launcher: " + error.getClass().getSimpleName() + ": " + error.getMessage() + "\n");
            } catch (IOException ignored) {}
            getSharedPreferences("server", MODE_PRIVATE).edit().putBoolean("desired", false).apply();
        }
        finally { stopSelf(); }
    }

    @Override public void onDestroy() {
        // Flags are cleared first so both loops end before the threads are interrupted and the
        // process is killed.
        stopping = true; active = false;
        if (tunnel != null) tunnel.close(); tunnelStatus = "disabled";
        if (tunnelThread != null) tunnelThread.interrupt();
        if (worker != null) worker.interrupt();
        Process current = process;
        if (current != null) {
            current.destroy();
            // Waiting happens off the main thread: up to 8 s after destroy, then destroyForcibly
            // and an unbounded wait, and only then is stopping cleared.
            new Thread(() -> {
                try { if (!current.waitFor(8, TimeUnit.SECONDS)) { current.destroyForcibly(); current.waitFor(); } }
                catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                finally { stopping = false; if (!status.startsWith("error:")) status = "stopped"; }
            }, "garviria-stop").start();
        } else stopping = false;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        // Status reads "stopping" while the stop thread still waits for the process.
        if (!status.startsWith("error:")) status = stopping ? "stopping" : "stopped";
        stopForeground(true); super.onDestroy();
    }
}
