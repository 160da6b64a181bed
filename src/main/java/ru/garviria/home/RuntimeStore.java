/*
 * Installs and maintains an on-device server runtime and its configuration directory, both kept
 * under the app's private files directory. install fetches a release manifest and its signature,
 * passes them to ReleaseVerifier with a bundled key, then downloads, hashes and unpacks the
 * archive the manifest names into a staging directory that is renamed into place. backup and
 * restore write and read a password-encrypted archive of the config directory, and restore also
 * stages its result before swapping. install, backup and restore all refuse to run while
 * ServerService reports active or stopping.
 */
package ru.garviria.home;

import android.content.Context;
import android.net.Uri;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.json.JSONObject;

final class RuntimeStore {
  /**
   * install calls this before the compatibility check, after every 8 MiB or so of download, and
   * before unpacking.
   */
  interface Progress { void update(String message); }
  private final Context context;
  private final File base;

  RuntimeStore(Context context) {
    // Only the application context is stored, so a shorter-lived context passed in does not stay
    // reachable.
    this.context = context.getApplicationContext();
    this.base = context.getFilesDir();
  }

  File root() { return new File(base, "runtime"); }
  File config() { return new File(base, "config"); }
  /**
   * The release JSON serves as the install marker, and install requires the same file in staging
   * before the swap.
   */
  boolean installed() { return new File(root(), "etc/garviria-android-release.json").isFile(); }

  /**
   * Sends the request right away through getResponseCode and returns only on 200. Redirects are
   * not followed, so a 3xx response fails too. The caller owns the returned connection and must
   * disconnect it.
   */
  static HttpURLConnection connection(String address) throws Exception {
    URL url = new URL(address);
    if (!url.getProtocol().equals("https") || url.getUserInfo() != null || url.getRef() != null || url.getQuery() != null) {
      throw new IOException("A plain HTTPS URL is required");
    }
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setConnectTimeout(20_000); c.setReadTimeout(60_000); c.setInstanceFollowRedirects(false);
    if (c.getResponseCode() != 200) { c.disconnect(); throw new IOException("Download HTTP error"); }
    return c;
  }

  /**
   * Reads the whole body with a 1 MiB cap: exactly 1,048,576 bytes is accepted and one more byte
   * throws.
   */
  private static byte[] downloadSmall(String address) throws Exception {
    HttpURLConnection c = connection(address);
    try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] b = new byte[8192];
      for (int n; (n = in.read(b)) != -1;) {
        if (out.size() + n > 1_048_576) throw new IOException("Manifest too large");
        out.write(b, 0, n);
      }
      return out.toByteArray();
    } finally { c.disconnect(); }
  }

  /**
   * The order is: compatibility check, manifest and signature download, verification, size and
   * space checks, archive download with hashing, unpack, then swap. The live runtime is touched
   * only after the new tree is complete.
   */
  void install(String address, Progress progress) throws Exception {
    if (ServerService.active || ServerService.stopping) {
      throw new IOException(context.getString(R.string.stop_first));
    }
    progress.update(context.getString(R.string.check_compatibility));
    verifyNative();
    byte[] releaseBytes = downloadSmall(address);
    // The signature is fetched from the same address with ".sig" appended and is read as trimmed
    // ASCII Base64.
    String armored = new String(downloadSmall(address + ".sig"), StandardCharsets.US_ASCII).trim();
    byte[] signature = Base64.getDecoder().decode(armored);
    byte[] trusted;
    try (InputStream in = context.getAssets().open("release/trusted-key.der")) {
      trusted = readLimited(in, 8192);
    }
    // Runs before the manifest is parsed, so if it throws, no manifest field is ever used.
    ReleaseVerifier.verify(releaseBytes, signature, trusted);
    JSONObject release = new JSONObject(new String(releaseBytes, StandardCharsets.UTF_8));
    if (release.getInt("schema") != 1 || !release.getString("architecture").equals("aarch64")) {
      throw new IOException("Unsupported release");
    }
    long compressedSize = release.getLong("bytes");
    long unpackedSize = release.getLong("unpackedBytes");
    // The archive size must be between 1 byte and 8 GiB, and the unpacked size between 1 byte and
    // 16 GiB.
    if (compressedSize <= 0 || unpackedSize <= 0 || unpackedSize > 16L * 1024 * 1024 * 1024
        || compressedSize > 8L * 1024 * 1024 * 1024) {
      throw new IOException("Invalid release size");
    }
    // Space is needed for the archive, the unpacked tree and a 256 MiB margin. For example, a 1
    // GiB archive that unpacks to 3 GiB needs 4.25 GiB free.
    if (base.getUsableSpace() < compressedSize + unpackedSize + 256L * 1024 * 1024) {
      throw new IOException("Not enough free space for download and installation");
    }
    File archive = new File(context.getCacheDir(), "runtime-download.tgz");
    File staging = new File(base, "runtime-installing");
    File previous = new File(base, "runtime-previous");
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The archive URL comes from the verified manifest and still has to pass the plain-HTTPS
      // rules in connection.
      HttpURLConnection c = connection(release.getString("url"));
      try (InputStream in = c.getInputStream();
           OutputStream out = new FileOutputStream(archive)) {
        byte[] b = new byte[128 * 1024];
        long copied = 0, reported = 0;
        for (int n; (n = in.read(b)) != -1;) {
          // Lets a caller cancel a long download by interrupting this thread.
          if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
          copied += n;
          // Stops as soon as the stream goes past the declared size, so the disk never receives
          // more than the manifest allows.
          if (copied > compressedSize) throw new IOException("Download size mismatch");
          digest.update(b, 0, n);
          out.write(b, 0, n);
          // A 2 GiB archive produces about 250 updates, each shown in whole MiB.
          if (copied - reported > 8 * 1024 * 1024) {
            progress.update("Download: " + copied / (1024 * 1024) + " / "
                + compressedSize / (1024 * 1024) + " MB");
            reported = copied;
          }
        }
        if (copied != compressedSize) throw new IOException("Incomplete download");
      } finally { c.disconnect(); }
      // hex produces lower-case digits, so the manifest's sha256 must be lower-case to match.
      if (!hex(digest.digest()).equals(release.getString("sha256"))) {
        throw new GeneralSecurityException("Archive checksum mismatch");
      }
      progress.update("Unpacking verified server environment…");
      // Clears any staging tree left by an earlier interrupted run.
      ArchiveFiles.delete(staging);
      try (InputStream in = new FileInputStream(archive)) {
        ArchiveFiles.extract(in, staging, unpackedSize, true);
      }
      if (!new File(staging, "usr/local/bin/python3").exists()
          || !new File(staging, "etc/garviria-android-release.json").isFile()) {
        throw new IOException("Incomplete server environment");
      }
      ArchiveFiles.delete(previous);
      // The current runtime is moved aside to runtime-previous and is kept there after a
      // successful install.
      if (root().exists()) Files.move(root().toPath(), previous.toPath());
      try {
        Files.move(staging.toPath(), root().toPath());
      } catch (Exception e) {
        // If the rename fails, the old runtime is put back so an installed tree stays in place.
        if (previous.exists()) Files.move(previous.toPath(), root().toPath());
        throw e;
      }
      // Runs after the swap because it copies its template from the new root.
      seedConfig();
    } finally {
      // Runs whether install succeeded or not. After a successful rename, staging no longer
      // exists.
      archive.delete();
      ArchiveFiles.delete(staging);
    }
  }

  /**
   * Starts the bundled proot library with --version, with the native library directory on
   * LD_LIBRARY_PATH and a private temp directory.
   */
  private void verifyNative() throws Exception {
    String nativeDir = context.getApplicationInfo().nativeLibraryDir;
    File tmp = new File(base, "tmp"); tmp.mkdirs();
    ProcessBuilder pb = new ProcessBuilder(nativeDir + "/libproot.so", "--version");
    pb.environment().put("LD_LIBRARY_PATH", nativeDir);
    pb.environment().put("PROOT_TMP_DIR", tmp.toString());
    pb.redirectErrorStream(true);
    Process p = pb.start();
    try {
      if (!p.waitFor(10, TimeUnit.SECONDS)) throw new IOException("Native compatibility check timed out");
      byte[] output;
      // The output is read only after the process exits and is capped at 64 KiB.
      try (InputStream in = p.getInputStream()) { output = readLimited(in, 64 * 1024); }
      if (p.exitValue() != 0) throw new IOException("Native runtime cannot start on this phone: "
          + new String(output, StandardCharsets.UTF_8));
      JSONObject result = new JSONObject().put("result", "PASS").put("tool", "proot")
          .put("versionOutput", new String(output, StandardCharsets.UTF_8).trim());
      // A passing check is recorded in native-check.json together with the tool's version text.
      Files.write(new File(base, "native-check.json").toPath(),
          result.toString().getBytes(StandardCharsets.UTF_8));
    } finally {
      // Kills the process if the 10-second wait ran out.
      if (p.isAlive()) p.destroyForcibly();
    }
  }

  /**
   * Creates only the files that are missing, so existing user edits survive a reinstall. The
   * directory is restricted to its owner by mode 0700.
   */
  void seedConfig() throws Exception {
    config().mkdirs();
    Os.chmod(config().toString(), 0700);
    File cfg = new File(config(), "configuration.yaml");
    if (!cfg.exists()) Files.copy(new File(root(), "usr/local/share/garviria-home/configuration.yaml").toPath(), cfg.toPath());
    for (String name : new String[] {"automations.yaml", "scenes.yaml", "scripts.yaml"}) {
      File f = new File(config(), name);
      // scripts.yaml starts as an empty mapping and the other two files as empty lists.
      if (!f.exists()) Files.write(f.toPath(), name.equals("scripts.yaml") ? "{}\n".getBytes(StandardCharsets.UTF_8)
          : "[]\n".getBytes(StandardCharsets.UTF_8));
    }
  }

  private Cipher backupCipher(int mode, char[] password, byte[] salt, byte[] nonce) throws Exception {
    return BackupCrypto.cipher(mode, password, salt, nonce);
  }

  /**
   * The backup layout is an 8-byte ASCII tag, a 16-byte salt and a 12-byte nonce, followed by the
   * ciphertext of the packed config directory. Both salt and nonce are freshly random for each
   * backup, and "wt" truncates any earlier content at the URI.
   */
  void backup(Uri uri, char[] password) throws Exception {
    if (ServerService.active || ServerService.stopping) {
      throw new IOException(context.getString(R.string.stop_first));
    }
    if (!new File(config(), "configuration.yaml").isFile()) throw new IOException("No configuration to back up");
    byte[] salt = new byte[16], nonce = new byte[12];
    new SecureRandom().nextBytes(salt); new SecureRandom().nextBytes(nonce);
    try (OutputStream raw = context.getContentResolver().openOutputStream(uri, "wt")) {
      raw.write("HABBAK01".getBytes(StandardCharsets.US_ASCII)); raw.write(salt); raw.write(nonce);
      ArchiveFiles.pack(config(), new CipherOutputStream(raw, backupCipher(Cipher.ENCRYPT_MODE, password, salt, nonce)));
    }
  }

  /**
   * Reads the same layout that backup writes.
   */
  void restore(Uri uri, char[] password) throws Exception {
    if (ServerService.active || ServerService.stopping) {
      throw new IOException(context.getString(R.string.stop_first));
    }
    File staging = new File(base, "config-restoring");
    ArchiveFiles.delete(staging);
    File verified = new File(context.getCacheDir(), "restore-authenticated.tgz");
    try (DataInputStream raw = new DataInputStream(context.getContentResolver().openInputStream(uri))) {
      byte[] magic = new byte[8], salt = new byte[16], nonce = new byte[12];
      // readFully throws if the input is shorter than the 36-byte header.
      raw.readFully(magic); raw.readFully(salt); raw.readFully(nonce);
      if (!Arrays.equals(magic, "HABBAK01".getBytes(StandardCharsets.US_ASCII))) throw new IOException("Unknown backup format");
      Cipher cipher = backupCipher(Cipher.DECRYPT_MODE, password, salt, nonce);
      // Plaintext goes to a cache file first, and extraction starts only after the whole decrypted
      // stream has been read without error.
      try (InputStream in = new CipherInputStream(raw, cipher);
           OutputStream out = new FileOutputStream(verified)) {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        for (int n; (n = in.read(buffer)) != -1;) {
          total += n;
          // Decrypted data is capped at 4 GiB, while the extraction below allows 8 GiB.
          if (total > 4L * 1024 * 1024 * 1024) throw new IOException("Backup too large");
          out.write(buffer, 0, n);
        }
      }
      try (InputStream in = new FileInputStream(verified)) {
        ArchiveFiles.extract(in, staging, 8L * 1024 * 1024 * 1024);
      }
      if (!new File(staging, "configuration.yaml").isFile()) throw new IOException("Backup has no configuration");
      // The replaced config is kept under a timestamped name instead of being deleted.
      File old = new File(base, "config-before-restore-" + System.currentTimeMillis());
      if (config().exists()) Files.move(config().toPath(), old.toPath());
      try { Files.move(staging.toPath(), config().toPath()); }
      catch (Exception failure) { if (old.exists()) Files.move(old.toPath(), config().toPath()); throw failure; }
    } finally {
      verified.delete();
      ArchiveFiles.delete(staging);
      // Zeroes the caller's array, so the password cannot be reused after this call.
      Arrays.fill(password, '\0');
    }
  }

  /**
   * Returns every byte up to end of stream and throws once the total would go above limit. A total
   * exactly equal to limit is allowed.
   */
  static byte[] readLimited(InputStream in, int limit) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    for (int n; (n = in.read(b)) != -1;) {
      if (out.size() + n > limit) throw new IOException("File exceeds limit");
      out.write(b, 0, n);
    }
    return out.toByteArray();
  }
  static String hex(byte[] bytes) {
    // b & 255 keeps negative bytes from sign-extending, so byte -1 becomes "ff".
    StringBuilder s = new StringBuilder(); for (byte b : bytes) s.append(String.format(Locale.ROOT, "%02x", b & 255)); return s.toString();
  }
}
