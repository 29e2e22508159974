/*
 * Signs with RSA through BouncyCastle's RSADigestSigner, using the digest object taken from an
 * AS2Digest and the private key set by the with-methods. sign() stores the signature in
 * encryptedHash, and getEncryptedHash() throws until sign() has run.
 */
package com.garletia.connector.as2.internal.crypto;

import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;

import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Optional;

import org.bouncycastle.shaded.crypto.CryptoException;
import org.bouncycastle.shaded.crypto.params.RSAKeyParameters;
import org.bouncycastle.shaded.crypto.signers.RSADigestSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AS2Signature {

  private static final Logger LOGGER = LoggerFactory.getLogger(AS2Signature.class);
  private AS2Digest digest;
  private PrivateKey privateKey;
  private byte[] encryptedHash;

  public byte[] sign() {
    LOGGER.trace("Starting Signing of the Signature process");
    RSADigestSigner digestSigner;

    try {
      // generateSignature finishes the wrapped digest, so the data to sign must already be in the
      // object that digest.getDigest() returns.
      digestSigner = new RSADigestSigner(digest.getDigest());

      // The key must be an RSAPrivateCrtKey; any other key type fails this cast, and that error is
      // not wrapped by the catch below.
      RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) privateKey;
      // Only the modulus and private exponent are passed, so signing does not use the CRT values;
      // true selects signing mode.
      digestSigner.init(true, new RSAKeyParameters(true, rsa.getModulus(), rsa.getPrivateExponent()));

      this.encryptedHash = digestSigner.generateSignature();
      LOGGER.debug("Finished Signed of the Signature process");
    } catch (CryptoException e) {
      throw new AS2ExtensionException("Signing of the Signature failed", e);
    }

    return encryptedHash;
  }

  public AS2Signature withDigest(AS2Digest digest) {
    this.digest = digest;
    return this;
  }

  public AS2Signature withPrivateKey(PrivateKey privateKey) {
    this.privateKey = privateKey;
    return this;
  }

  public byte[] getEncryptedHash() {
    return Optional.ofNullable(encryptedHash)
        .orElseThrow(() -> new AS2ExtensionException("sign() must be called first"));
  }
}
