/*
 * Builds a control panel in code and drives a local server and its maintenance jobs from it.
 * home() rebuilds the scrollable panel of labels and buttons, and openHome() swaps it for a
 * WebView on the loopback address; the back button and onBackPressed both return to home(). State
 * is shared through static fields on ServerService and MaintenanceService and through the private
 * "server" preferences, which hold the desired run flag, the manifest URL and the tunnel settings.
 * Install, backup and restore run in MaintenanceService. Loading the tunnel key runs through
 * work() on the executor, and results come back to the main thread through handler. A
 * self-reposting runnable refreshes the status text every two seconds.
 */
package ru.garviria.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
  /**
   * A single worker thread, so jobs submitted through work() run one at a time in submission
   * order; it is shut down in onDestroy.
   */
  private final ExecutorService operations = Executors.newSingleThreadExecutor();
  /**
   * Bound to the main looper, so background code posts view updates here; it also drives the
   * refresh loop.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private RuntimeStore store;
  /**
   * Status label on the panel; openHome() sets it to null so refresh stops writing to a view that
   * is no longer shown.
   */
  private TextView state;
  /**
   * Set only while the browser screen is up; home() and onBackPressed use it to decide whether a
   * WebView must be torn down.
   */
  private WebView browser;
  /**
   * Container that text() and button() append to; replaced each time home() runs, so views added
   * earlier are dropped.
   */
  private LinearLayout content;
  /**
   * True while a work() job is in flight; it blocks new jobs, server start and opening the
   * browser, and keeps refresh from overwriting the working text.
   */
  private boolean busy;
  /**
   * Repaints the server phase, tunnel state and maintenance status. It reschedules itself even
   * when it skips painting, so the loop keeps running until onDestroy removes it.
   */
  private final Runnable refresh =
      new Runnable() {
        @Override
        public void run() {
          if (state != null && !busy)
            state.setText(
                getString(R.string.status, phaseText())
                    + "\nHTTPS: "
                    + tunnelText()
                    + "\n"
                    + MaintenanceService.status);
          handler.postDelayed(this, 2000);
        }
      };

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    store = new RuntimeStore(this);
    home();
    handler.post(refresh);
    // Debug-only shortcuts driven by intent extras; when both are present, install_url wins and
    // start_server is ignored.
    if (BuildConfig.DEBUG && getIntent().hasExtra("install_url"))
      install(getIntent().getStringExtra("install_url"));
    else if (BuildConfig.DEBUG && getIntent().getBooleanExtra("start_server", false)) startServer();
  }

  /**
   * Returns the label so callers can restyle or keep it, as home() does with the title and the
   * status line.
   */
  private TextView text(String value) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(16);
    view.setPadding(0, 8, 0, 8);
    view.setTextIsSelectable(true);
    content.addView(view);
    return view;
  }

  /**
   * label is a string resource id; the action runs on the main thread when the button is clicked.
   */
  private void button(int label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setOnClickListener(view -> action.run());
    content.addView(button);
  }

  /**
   * Rebuilds the panel from scratch, first destroying any WebView. work() and the tunnel form also
   * call it, so the LAN and public URLs shown reflect the latest preferences.
   */
  private void home() {
    if (browser != null) {
      browser.destroy();
      browser = null;
    }
    ScrollView scroll = new ScrollView(this);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(24, 24, 24, 24);
    scroll.addView(content);
    setContentView(scroll);
    text(getString(R.string.app_name)).setTextSize(28);
    state = text(getString(R.string.status, phaseText()));
    text(getString(R.string.local_url));
    String lan = lanAddresses();
    // The LAN line is omitted when no private Wi-Fi IPv4 address is found.
    if (!lan.isEmpty()) text(getString(R.string.lan_url, lan));
    String external = getSharedPreferences("server", MODE_PRIVATE).getString("public_url", "");
    if (!external.isEmpty()) text(external);
    button(R.string.setup, this::installDialog);
    button(R.string.start, this::startServer);
    button(R.string.open_home, this::openHome);
    button(
        R.string.stop,
        () -> {
          // In the shown code only startServer() sets desired back to true.
          getSharedPreferences("server", MODE_PRIVATE).edit().putBoolean("desired", false).apply();
          stopService(new Intent(this, ServerService.class));
        });
    button(
        R.string.battery,
        () ->
            startActivity(
                new Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()))));
    button(R.string.tunnel, this::tunnelDialog);
    button(
        R.string.backup,
        () -> {
          // Backup and restore both need the server and maintenance to be idle; stopped() shows a
          // message and returns false otherwise.
          if (!stopped()) return;
          Intent intent =
              new Intent(Intent.ACTION_CREATE_DOCUMENT)
                  .addCategory(Intent.CATEGORY_OPENABLE)
                  .setType("application/octet-stream")
                  .putExtra(Intent.EXTRA_TITLE, "garviria-home-" + System.currentTimeMillis() + ".habak");
          // Request code 10 marks backup and 11 marks restore; onActivityResult branches on these
          // values.
          startActivityForResult(intent, 10);
        });
    button(
        R.string.restore,
        () -> {
          if (!stopped()) return;
          startActivityForResult(
              new Intent(Intent.ACTION_OPEN_DOCUMENT)
                  .addCategory(Intent.CATEGORY_OPENABLE)
                  .setType("*/*"),
              11);
        });
    button(R.string.logs, this::showLogs);
    text(getString(R.string.preview));
  }

  /**
   * Returns true only when no job, server run, server shutdown or maintenance task is in progress;
   * otherwise it tells the user to stop first and returns false.
   */
  private boolean stopped() {
    if (busy || ServerService.active || ServerService.stopping || MaintenanceService.active)
      message(getString(R.string.stop_first));
    else return true;
    return false;
  }

  /**
   * Drops the request silently while a job, maintenance or shutdown runs, and refuses with a
   * message until the runtime is installed. The desired flag is saved before the foreground
   * service is started.
   */
  private void startServer() {
    if (busy || MaintenanceService.active || ServerService.stopping) return;
    if (!store.installed()) {
      message(getString(R.string.not_installed));
      return;
    }
    getSharedPreferences("server", MODE_PRIVATE).edit().putBoolean("desired", true).apply();
    startForegroundService(new Intent(this, ServerService.class));
  }

  /**
   * Prefills the last manifest URL that installed without error. When none is saved, it falls back
   * to the bundled release/default-url.txt, read with an 8192-byte limit; a missing or unreadable
   * asset leaves the field empty.
   */
  private void installDialog() {
    if (!stopped()) return;
    EditText address = new EditText(this);
    address.setHint(R.string.manifest_url);
    address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    String defaultUrl = getSharedPreferences("server", MODE_PRIVATE).getString("manifest_url", "");
    if (defaultUrl.isEmpty()) {
      try (InputStream input = getAssets().open("release/default-url.txt")) {
        defaultUrl = new String(RuntimeStore.readLimited(input, 8192), StandardCharsets.UTF_8).trim();
      } catch (IOException ignored) {
      }
    }
    address.setText(defaultUrl);
    new AlertDialog.Builder(this)
        .setTitle(R.string.install_title)
        .setView(address)
        .setPositiveButton(
            R.string.setup, (dialog, which) -> install(address.getText().toString().trim()))
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  /**
   * Lets background tasks throw checked exceptions, which work() turns into an error dialog.
   */
  private interface Work {
    void run() throws Exception;
  }

  /**
   * A call made while busy is dropped. Otherwise the operation runs on the executor, the main
   * thread is sent either the done message or the exception message, and finally busy is cleared
   * and the panel rebuilt, in that order.
   */
  private void work(Work operation) {
    if (busy) return;
    busy = true;
    if (state != null) state.setText(R.string.working);
    operations.execute(
        () -> {
          try {
            operation.run();
            handler.post(() -> message(getString(R.string.done)));
          } catch (Exception error) {
            handler.post(() -> message(getString(R.string.error, error.getMessage())));
          } finally {
            handler.post(
                () -> {
                  busy = false;
                  home();
                });
          }
        });
  }

  /**
   * The store reports progress by writing MaintenanceService.status, which the refresh loop shows.
   * The manifest URL is saved only if store.install returns without throwing.
   */
  private void install(String address) {
    if (!stopped()) return;
    MaintenanceService.start(
        this,
        () -> {
          store.install(address, value -> MaintenanceService.status = value);
          getSharedPreferences("server", MODE_PRIVATE).edit().putString("manifest_url", address).apply();
        });
  }

  /**
   * Ignored while a job runs. state is nulled because the status label leaves the screen along
   * with the panel.
   */
  private void openHome() {
    if (busy) return;
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    Button back = new Button(this);
    back.setText(R.string.back);
    back.setOnClickListener(view -> home());
    layout.addView(back);
    browser = new WebView(this);
    browser.getSettings().setJavaScriptEnabled(true);
    browser.getSettings().setDomStorageEnabled(true);
    browser.getSettings().setAllowFileAccess(false);
    browser.getSettings().setAllowContentAccess(false);
    browser.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    browser.setWebViewClient(
        new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && "127.0.0.1".equals(uri.getHost())) return false;
            try {
              startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignored) {
              message(getString(R.string.no_link_handler));
            }
            return true;
          }
        });
    // -1 is MATCH_PARENT; a height of 0 with weight 1 gives the WebView all the space below the
    // back button.
    layout.addView(browser, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(layout);
    state = null;
    browser.loadUrl("http://127.0.0.1:8123");
  }

  /**
   * A missing log file gives an empty dialog, and a read error shows the exception message in its
   * place.
   */
  private void showLogs() {
    File file = new File(getFilesDir(), "core.log");
    String data = "";
    if (file.isFile())
      try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
        // Keeps only the last 64000 bytes: a 100000-byte log seeks to 36000 and reads 64000 bytes,
        // while a 500-byte log seeks to 0 and reads it all. A cut that lands inside a multi-byte
        // UTF-8 character decodes as a replacement character.
        input.seek(Math.max(0, input.length() - 64000));
        byte[] buffer = new byte[(int) (input.length() - input.getFilePointer())];
        input.readFully(buffer);
        data = new String(buffer, StandardCharsets.UTF_8);
      } catch (IOException error) {
        data = error.getMessage();
      }
    TextView view = new TextView(this);
    view.setText(data);
    view.setTextIsSelectable(true);
    view.setTextSize(12);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(view);
    new AlertDialog.Builder(this)
        .setTitle(R.string.logs)
        .setView(scroll)
        .setPositiveButton(android.R.string.ok, null)
        .show();
  }

  /**
   * The public key is fetched through work(), so busy is set meanwhile. The form is posted before
   * work() posts its done message and home(), so the panel is rebuilt behind the open form.
   */
  private void tunnelDialog() {
    if (!stopped()) return;
    work(
        () -> {
          String publicKey = new Tunnel(this).publicKey();
          handler.post(() -> showTunnelSettings(publicKey));
        });
  }

  /**
   * names and hints are parallel arrays. Indexes 1 and 3, ssh_port and remote_port, are stored as
   * ints with defaults 22 and 18123; the other four are strings defaulting to empty.
   */
  private void showTunnelSettings(String publicKey) {
    SharedPreferences prefs = getSharedPreferences("server", MODE_PRIVATE);
    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(20, 8, 20, 8);
    TextView explanation = new TextView(this);
    explanation.setText(R.string.tunnel_onboarding);
    form.addView(explanation);
    TextView key = new TextView(this);
    key.setText(getString(R.string.public_key) + "\n" + publicKey);
    key.setTextIsSelectable(true);
    form.addView(key);
    String[] names = {"ssh_host", "ssh_port", "ssh_user", "remote_port", "ssh_pin", "public_url"};
    int[] hints = {
      R.string.tunnel_host,
      R.string.tunnel_port,
      R.string.tunnel_user,
      R.string.tunnel_remote,
      R.string.tunnel_known_host,
      R.string.tunnel_url
    };
    EditText[] fields = new EditText[names.length];
    for (int i = 0; i < names.length; i++) {
      fields[i] = new EditText(this);
      fields[i].setHint(hints[i]);
      fields[i].setSingleLine(true);
      fields[i].setText(
          i == 1 || i == 3
              ? String.valueOf(prefs.getInt(names[i], i == 1 ? 22 : 18123))
              : prefs.getString(names[i], ""));
      form.addView(fields[i]);
    }
    CheckBox enabled = new CheckBox(this);
    enabled.setText(R.string.tunnel);
    enabled.setChecked(prefs.getBoolean("tunnel_enabled", false));
    form.addView(enabled);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(form);
    AlertDialog dialog =
        new AlertDialog.Builder(this)
            .setTitle(R.string.tunnel)
            .setView(scroll)
            .setPositiveButton(R.string.configure, null)
            .setNegativeButton(R.string.cancel, null)
            .create();
    // The positive button's listener is replaced once the dialog is shown, so a failed validation
    // or parse leaves the dialog open; the builder's own handler would dismiss it.
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    view -> {
                      try {
                        // Tunnel.validate runs only when the box is checked, so a disabled tunnel
                        // can be saved with partial fields. Both ports must still parse as
                        // integers: an empty port throws NumberFormatException before apply(), and
                        // nothing is saved.
                        if (enabled.isChecked())
                          Tunnel.validate(
                              fields[0].getText().toString().trim(),
                              fields[1].getText().toString().trim(),
                              fields[2].getText().toString().trim(),
                              fields[3].getText().toString().trim(),
                              fields[4].getText().toString().trim(),
                              fields[5].getText().toString().trim());
                        SharedPreferences.Editor edit =
                            prefs.edit().putBoolean("tunnel_enabled", enabled.isChecked());
                        for (int i = 0; i < names.length; i++) {
                          String value = fields[i].getText().toString().trim();
                          if (i == 1 || i == 3) edit.putInt(names[i], Integer.parseInt(value));
                          else edit.putString(names[i], value);
                        }
                        edit.apply();
                        dialog.dismiss();
                        home();
                        message(getString(R.string.tunnel_saved));
                      } catch (Exception error) {
                        message(getString(R.string.error, error.getMessage()));
                      }
                    }));
    dialog.show();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Anything other than a successful backup or restore pick that carries a document Uri is
    // ignored.
    if ((request != 10 && request != 11) || result != RESULT_OK || data == null || data.getData() == null)
      return;
    Uri uri = data.getData();
    EditText password = new EditText(this);
    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    new AlertDialog.Builder(this)
        .setTitle(request == 10 ? R.string.backup : R.string.restore)
        .setMessage(R.string.backup_password)
        .setView(password)
        .setPositiveButton(
            android.R.string.ok,
            (dialog, which) -> {
              char[] secret = password.getText().toString().toCharArray();
              // The password is cleared from the field at once. The char array is zeroed when it
              // is rejected as shorter than 12 characters, and after the store call whether that
              // call succeeds or throws.
              password.setText("");
              if (secret.length < 12) {
                Arrays.fill(secret, '\0');
                message(getString(R.string.short_password));
                return;
              }
              MaintenanceService.start(
                  this,
                  () -> {
                    try {
                      if (request == 10) store.backup(uri, secret);
                      else store.restore(uri, secret);
                    } finally {
                      Arrays.fill(secret, '\0');
                    }
                  });
            })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  private String lanAddresses() {
    List<String> addresses = new ArrayList<>();
    ConnectivityManager manager = getSystemService(ConnectivityManager.class);
    for (Network network : manager.getAllNetworks()) {
      NetworkCapabilities caps = manager.getNetworkCapabilities(network);
      LinkProperties links = manager.getLinkProperties(network);
      if (caps == null || links == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
        continue;
      for (LinkAddress link : links.getLinkAddresses()) {
        InetAddress value = link.getAddress();
        if (value instanceof Inet4Address && value.isSiteLocalAddress())
          addresses.add("http://" + value.getHostAddress() + ":8123");
      }
    }
    return String.join("\n", addresses);
  }

  private void message(String value) {
    new AlertDialog.Builder(this)
        .setMessage(value)
        .setPositiveButton(android.R.string.ok, null)
        .show();
  }

  /**
   * Exact phase names map to localized text, "restarting" and "startup-taking" match by prefix,
   * and any other value is shown unchanged.
   */
  private String phaseText() {
    String phase = ServerService.status;
    if (phase.equals("running")) return getString(R.string.phase_running);
    if (phase.equals("starting")) return getString(R.string.phase_starting);
    if (phase.equals("stopping")) return getString(R.string.phase_stopping);
    if (phase.equals("stopped")) return getString(R.string.stopped);
    if (phase.startsWith("restarting")) return getString(R.string.phase_restarting);
    if (phase.startsWith("startup-taking")) return getString(R.string.phase_long_start);
    return phase;
  }

  /**
   * Any value not matched here, including an empty one, falls back to the disabled text.
   */
  private String tunnelText() {
    String phase = ServerService.tunnelStatus;
    if (phase.equals("connected")) return getString(R.string.tunnel_connected);
    if (phase.equals("waiting-for-owner")) return getString(R.string.tunnel_waiting);
    if (phase.startsWith("disconnected")) return getString(R.string.tunnel_disconnected);
    return getString(R.string.tunnel_disabled);
  }

  @Override
  public void onBackPressed() {
    // While the browser is shown, back returns to the panel instead of closing the activity.
    if (browser != null) home();
    else super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    handler.removeCallbacks(refresh);
    // shutdown() accepts no new jobs but lets a job already running finish.
    operations.shutdown();
    if (browser != null) browser.destroy();
    super.onDestroy();
  }
}
