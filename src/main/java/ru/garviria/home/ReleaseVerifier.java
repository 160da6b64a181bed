/*
 * Checks a signature over raw bytes against a DER public key. An unparsable key, a malformed
 * signature and a mismatch all surface as GeneralSecurityException.
 */
package ru.garviria.home;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks a release signature: SHA256withECDSA by the trusted P-256 key (X.509 DER). */
final class ReleaseVerifier {
  private ReleaseVerifier() {}

  static void verify(byte[] data, byte[] signature, byte[] trustedKeyDer) throws GeneralSecurityException {
    PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(trustedKeyDer));
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(key);
    // data must be the exact signed bytes; SetupTest shows that one extra space already fails.
    verifier.update(data);
    if (!verifier.verify(signature)) throw new GeneralSecurityException("Release signature is not valid");
  }
}
