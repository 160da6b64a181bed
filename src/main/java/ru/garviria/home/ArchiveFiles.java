/*
 * Packs a directory tree into a gzip-compressed tar stream, unpacks such a stream into a
 * directory, and deletes trees without following symbolic links. extract resolves each entry under
 * a normalized absolute root and rejects any name that normalizes outside it. It counts file bytes
 * against one limit for the whole archive and, only in runtime mode, recreates links and execute
 * bits. pack recurses through add, which names each entry relative to the packed directory and
 * skips anything that is neither a directory nor a regular file.
 */
package ru.garviria.home;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/** tar.gz packing and unpacking, and tree removal. */
final class ArchiveFiles {
  private ArchiveFiles() {}

  /** Removes a tree. A link is removed itself and never followed. */
  static void delete(File file) throws IOException {
    Path path = file.toPath();
    // A path that does not exist returns quietly, so deleting an absent tree does nothing; a
    // dangling link still exists under NOFOLLOW_LINKS and gets removed.
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
    // A link to a directory is not a directory here, so only the link is deleted and its target's
    // contents stay.
    if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
      File[] children = file.listFiles();
      if (children != null) for (File child : children) delete(child);
    }
    // Runs after the children are gone because Files.delete refuses a non-empty directory.
    Files.delete(path);
  }

  static void extract(InputStream in, File dir, long limit) throws IOException {
    extract(in, dir, limit, false);
  }

  /**
   * Unpacks a tar.gz into dir. Entries that leave dir and more than limit unpacked bytes are
   * refused. With runtime true, symlinks and execute bits are kept.
   */
  static void extract(InputStream in, File dir, long limit, boolean runtime) throws IOException {
    // Both root and every target are normalized so the startsWith check compares like with like:
    // with root /data/files, the entry "../x" becomes /data/x and is refused.
    Path root = dir.toPath().toAbsolutePath().normalize();
    Files.createDirectories(root);
    TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new BufferedInputStream(in)));
    // One running total for all entries, so the limit applies to the whole archive and not to each
    // file.
    long total = 0;
    byte[] buffer = new byte[64 * 1024];
    for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null;) {
      Path target = root.resolve(entry.getName()).normalize();
      if (!target.startsWith(root)) throw new IOException("Archive entry outside target: " + entry.getName());
      if (entry.isDirectory()) {
        Files.createDirectories(target);
        continue;
      }
      Files.createDirectories(target.getParent());
      if (entry.isSymbolicLink()) {
        // Without runtime a link entry is skipped and nothing is written for it.
        if (runtime) Files.createSymbolicLink(target, Paths.get(entry.getLinkName()));
        continue;
      }
      // Hard links, devices and other entry types abort the whole extraction; files already
      // written stay on disk.
      if (!entry.isFile()) throw new IOException("Unsupported archive entry: " + entry.getName());
      try (OutputStream out = new FileOutputStream(target.toFile())) {
        for (int n; (n = tar.read(buffer)) != -1;) {
          total += n;
          // The check comes before the write: with limit 100, 90 bytes so far and a 20-byte chunk,
          // the total of 110 throws and that chunk is never written.
          if (total > limit) throw new IOException("Archive exceeds its unpacked size");
          out.write(buffer, 0, n);
        }
      }
      // Octal 0100 is the owner-execute bit (set in mode 0755); setExecutable(true, false) then
      // makes the file executable for every user.
      if (runtime && (entry.getMode() & 0100) != 0) target.toFile().setExecutable(true, false);
    }
  }

  /** Writes dir's contents as tar.gz with paths relative to dir, then closes out. */
  static void pack(File dir, OutputStream out) throws IOException {
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
      // POSIX mode writes names over 100 characters as PAX headers rather than failing.
      tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
      add(tar, dir, "");
    }
  }

  /**
   * name is the prefix of every child, "" at the top and "sub/" below, so entries read like
   * "sub/a.txt"; a directory that cannot be listed is skipped silently.
   */
  private static void add(TarArchiveOutputStream tar, File file, String name) throws IOException {
    File[] children = file.listFiles();
    if (children == null) return;
    for (File child : children) {
      String path = name + child.getName();
      boolean directory = Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS);
      if (!directory && !Files.isRegularFile(child.toPath(), LinkOption.NOFOLLOW_LINKS)) continue;
      tar.putArchiveEntry(new TarArchiveEntry(child, directory ? path + "/" : path));
      if (!directory) Files.copy(child.toPath(), tar);
      tar.closeArchiveEntry();
      // Recursion follows closeArchiveEntry so each directory's entry comes before its contents.
      if (directory) add(tar, child, path + "/");
    }
  }
}
