/*
 * Keeps a reverse SSH port forward from a remote host's loopback port to local port 8123, using
 * JSch with an RSA key stored under app files and one pinned host key. run loops while
 * ServerService.active, waits until onboarding lists a user, connects, then polls until the
 * session drops, retrying with a delay that doubles from 5 to 60 seconds. close disconnects the
 * current session from another thread. validate is a static check of tunnel settings given as
 * strings.
 */
package ru.garviria.home;

import android.content.Context;
import android.content.SharedPreferences;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

final class Tunnel {
    private final Context context;
    /**
     * Volatile so close, called from another thread, sees the session run last stored.
     */
    private volatile Session session;
    Tunnel(Context context) { this.context = context; }

    /**
     * Creates a 3072-bit RSA pair on first use and returns the trimmed public key line;
     * synchronized so two callers cannot both generate it.
     */
    synchronized String publicKey() throws Exception {
        File directory = new File(context.getFilesDir(), "identity"); directory.mkdirs();
        File key = new File(directory, "tunnel-rsa");
        if (!key.exists()) {
            KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 3072);
            // Clearing access for everyone and then granting it to the owner leaves the private
            // key owner-only.
            try { pair.writePrivateKey(key.toString()); key.setReadable(false, false); key.setReadable(true, true);
                key.setWritable(false, false); key.setWritable(true, true);
                pair.writePublicKey(key + ".pub", "garviria-android"); } finally { pair.dispose(); }
        }
        return new String(Files.readAllBytes(new File(key + ".pub").toPath()), StandardCharsets.US_ASCII).trim();
    }

    static void validate(String host, String port, String user, String remote, String pin, String url) throws Exception {
        if (!host.matches("[A-Za-z0-9][A-Za-z0-9.-]*") || !user.matches("[a-z_][a-z0-9_-]*"))
            throw new IOException("Invalid SSH host or user");
        // Non-numeric ports throw NumberFormatException; the remote port must be at least 1024.
        int sshPort = Integer.parseInt(port), remotePort = Integer.parseInt(remote);
        if (sshPort < 1 || sshPort > 65535 || remotePort < 1024 || remotePort > 65535)
            throw new IOException("Invalid port");
        // The pin must be exactly a key type, one space and base64 text, with no comment after it.
        if (!pin.matches("(ssh-ed25519|ssh-rsa) [A-Za-z0-9+/=]+")) throw new IOException("Invalid pinned SSH host key");
        URI uri = new URI(url);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null)
            throw new IOException("A public HTTPS URL is required");
    }

    /**
     * True only when the onboarding file lists "user" under data.done; a missing or malformed file
     * gives false.
     */
    private boolean hasOwner() {
        File storage = new File(new RuntimeStore(context).config(), ".storage/onboarding");
        try {
            JSONArray done = new JSONObject(new String(Files.readAllBytes(storage.toPath()), StandardCharsets.UTF_8)).getJSONObject("data").getJSONArray("done");
            for (int i = 0; i < done.length(); i++) if ("user".equals(done.getString(i))) return true;
        } catch (Exception ignored) {}
        return false;
    }

    void run() {
        SharedPreferences preferences = context.getSharedPreferences("server", Context.MODE_PRIVATE);
        // With the tunnel disabled the thread ends at once.
        if (!preferences.getBoolean("tunnel_enabled", false)) return;
        int delay = 5;
        while (ServerService.active && !Thread.currentThread().isInterrupted()) {
            try {
                // The owner check repeats every 5 s and does not use the backoff delay.
                if (!hasOwner()) { ServerService.tunnelStatus = "waiting-for-owner"; Thread.sleep(5000); continue; }
                String host = preferences.getString("ssh_host", ""), user = preferences.getString("ssh_user", "");
                int port = preferences.getInt("ssh_port", 22), remotePort = preferences.getInt("remote_port", 18123);
                String hostKey = preferences.getString("ssh_pin", "");
                // Called for its side effect of creating the key file before addIdentity reads it.
                publicKey();
                JSch jsch = new JSch();
                // Only the pinned host key is trusted.
                String known = (port == 22 ? host : "[" + host + "]:" + port) + " " + hostKey + "\n";
                // Non-default ports use the "[host]:port" form, matching how JSch looks up the
                // host.
                jsch.setKnownHosts(new ByteArrayInputStream(known.getBytes(StandardCharsets.US_ASCII)));
                jsch.addIdentity(new File(context.getFilesDir(), "identity/tunnel-rsa").toString());
                Session current = jsch.getSession(user, host, port); session = current;
                current.setConfig("StrictHostKeyChecking", "yes");
                current.setConfig("PreferredAuthentications", "publickey");
                // Three missed keepalives at 15 s intervals drop the session after about 45
                // seconds.
                current.setServerAliveInterval(15000); current.setServerAliveCountMax(3);
                current.connect(20000);
                current.setPortForwardingR("127.0.0.1", remotePort, "127.0.0.1", 8123);
                ServerService.tunnelStatus = "connected"; delay = 5;
                while (current.isConnected() && ServerService.active) Thread.sleep(1000);
                current.disconnect();
            } catch (InterruptedException error) { Thread.currentThread().interrupt(); return; }
            catch (Exception error) { ServerService.tunnelStatus = "disconnected: " + error.getClass().getSimpleName(); }
            finally { close(); }
            if (!ServerService.active) break;
            try { Thread.sleep(delay * 1000L); } catch (InterruptedException error) { Thread.currentThread().interrupt(); return; }
            // Successive delays are 5, 10, 20, 40, then 60 seconds; a successful connection resets
            // it to 5.
            delay = Math.min(delay * 2, 60);
        }
    }

    void close() { Session current = session; if (current != null) current.disconnect(); }
}
