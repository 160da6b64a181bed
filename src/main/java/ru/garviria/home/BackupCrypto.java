/*
 * Turns a password, salt and nonce into an initialized cipher for the mode the caller gives;
 * decrypting needs the same salt and nonce that encrypting used.
 */
package ru.garviria.home;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-256-GCM for backups, keyed from the password with PBKDF2WithHmacSHA256. */
final class BackupCrypto {
  private static final int ITERATIONS = 200_000;
  private BackupCrypto() {}

  static Cipher cipher(int mode, char[] password, byte[] salt, byte[] nonce) throws Exception {
    // 256 is the key length in bits; clearPassword in finally wipes the spec's copy of the
    // password even when derivation throws.
    PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
    try {
      byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // With a 128-bit tag, a wrong password makes decryption fail at doFinal with
      // AEADBadTagException.
      cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
      return cipher;
    } finally {
      spec.clearPassword();
    }
  }
}
