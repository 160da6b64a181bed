package ru.garviria.home;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2130771968;
    public static int back = 2130771969;
    public static int backup = 2130771970;
    public static int backup_password = 2130771971;
    public static int battery = 2130771972;
    public static int cancel = 2130771973;
    public static int check_compatibility = 2130771974;
    public static int configure = 2130771975;
    public static int done = 2130771976;
    public static int error = 2130771977;
    public static int install_title = 2130771978;
    public static int lan_url = 2130771979;
    public static int local_url = 2130771980;
    public static int logs = 2130771981;
    public static int manifest_url = 2130771982;
    public static int no_link_handler = 2130771983;
    public static int not_installed = 2130771984;
    public static int open_home = 2130771985;
    public static int phase_long_start = 2130771986;
    public static int phase_restarting = 2130771987;
    public static int phase_running = 2130771988;
    public static int phase_starting = 2130771989;
    public static int phase_stopping = 2130771990;
    public static int preview = 2130771991;
    public static int public_key = 2130771992;
    public static int restore = 2130771993;
    public static int server_channel = 2130771994;
    public static int server_running = 2130771995;
    public static int server_starting = 2130771996;
    public static int setup = 2130771997;
    public static int short_password = 2130771998;
    public static int start = 2130771999;
    public static int status = 2130772000;
    public static int stop = 2130772001;
    public static int stop_first = 2130772002;
    public static int stopped = 2130772003;
    public static int tunnel = 2130772004;
    public static int tunnel_connected = 2130772005;
    public static int tunnel_disabled = 2130772006;
    public static int tunnel_disconnected = 2130772007;
    public static int tunnel_host = 2130772008;
    public static int tunnel_known_host = 2130772009;
    public static int tunnel_onboarding = 2130772010;
    public static int tunnel_port = 2130772011;
    public static int tunnel_remote = 2130772012;
    public static int tunnel_saved = 2130772013;
    public static int tunnel_url = 2130772014;
    public static int tunnel_user = 2130772015;
    public static int tunnel_waiting = 2130772016;
    public static int working = 2130772017;

    private string() {}
  }
}
