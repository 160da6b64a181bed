// Stand-in for the release server: packs stubs/server-environment as tar.gz, writes the manifest,
// signs its bytes with release-key.der (the private half of the app's trusted-key.der) and serves
// the manifest, "<manifest>.sig" and the archive over HTTPS on loopback with server.p12.
package release;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

public final class ReleaseServer implements AutoCloseable {
  /** What is served, by path; a test may change an entry after signing. */
  public final Map<String, byte[]> files = new ConcurrentHashMap<>();
  public final String manifestUrl;
  private final HttpsServer server;

  public ReleaseServer() throws Exception {
    Path stubs = Paths.get(System.getProperty("stubs", "stubs")).toAbsolutePath();
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(stubs.resolve("release/server.p12"))) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    String base = "https://127.0.0.1:" + server.getAddress().getPort();
    ByteArrayOutputStream archive = new ByteArrayOutputStream();
    long unpacked = pack(stubs.resolve("server-environment"), archive);
    byte[] data = archive.toByteArray();
    StringBuilder sha256 = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sha256.append(String.format("%02x", b & 255));
    byte[] manifest =
        String.format(
                "{\"schema\": 1, \"architecture\": \"aarch64\", \"bytes\": %d, \"unpackedBytes\": %d,"
                    + " \"url\": \"%s/server-environment.tgz\", \"sha256\": \"%s\"}",
                data.length, unpacked, base, sha256)
            .getBytes(StandardCharsets.UTF_8);
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign(
        KeyFactory.getInstance("EC")
            .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(stubs.resolve("release/release-key.der")))));
    signer.update(manifest);
    files.put("/release.json", manifest);
    files.put("/release.json.sig", Base64.getEncoder().encode(signer.sign()));
    files.put("/server-environment.tgz", data);
    manifestUrl = base + "/release.json";
    server.createContext(
        "/",
        exchange -> {
          byte[] body = files.get(exchange.getRequestURI().getPath());
          exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
          try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
          }
        });
    server.start();
  }

  /** Writes the tree as tar.gz, links as links and execute bits kept; returns the unpacked bytes. */
  private static long pack(Path tree, OutputStream out) throws Exception {
    long total = 0;
    List<Path> paths;
    try (Stream<Path> walk = Files.walk(tree)) {
      paths = walk.filter(path -> !path.equals(tree)).sorted().collect(Collectors.toList());
    }
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
      for (Path path : paths) {
        String name = tree.relativize(path).toString();
        TarArchiveEntry entry;
        if (Files.isSymbolicLink(path)) {
          entry = new TarArchiveEntry(name, TarArchiveEntry.LF_SYMLINK);
          entry.setLinkName(Files.readSymbolicLink(path).toString());
        } else {
          entry = new TarArchiveEntry(path.toFile(), name);
          if (Files.isRegularFile(path)) {
            entry.setMode(Files.isExecutable(path) ? 0100755 : 0100644);
            total += Files.size(path);
          }
        }
        tar.putArchiveEntry(entry);
        if (!entry.isSymbolicLink() && Files.isRegularFile(path)) Files.copy(path, tar);
        tar.closeArchiveEntry();
      }
    }
    return total;
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
