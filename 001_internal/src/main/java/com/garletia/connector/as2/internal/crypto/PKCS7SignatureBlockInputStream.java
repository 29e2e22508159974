/*
 * Exposes a detached PKCS7 signature block as a readable stream, building and encoding it only on
 * the first read, available or skip call. Certificates and hash algorithms go straight into a
 * builder. AS2Signature objects are held until that first call, when each one's sign() result is
 * appended as an encrypted hash in the order added. Because signers pair certificate, hash and
 * algorithm by position, callers must add all three in matching order and finish configuring
 * before the first read.
 */
package com.garletia.connector.as2.internal.crypto;

import com.garletia.connector.as2.internal.enums.HashAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a detached signature, using the MIC hashes added.
 */
public class PKCS7SignatureBlockInputStream extends InputStream {

  private static final Logger LOGGER = LoggerFactory.getLogger(PKCS7SignatureBlockInputStream.class);
  private PKCS7SignatureBlockBuilder pkcs7SignatureBlockBuilder = PKCS7SignatureBlock.builder();
  private List<AS2Signature> signatures = new ArrayList<>();
  private InputStream in;

  public PKCS7SignatureBlockInputStream withSignature(AS2Signature signature) {
    signatures.add(signature);
    return this;
  }

  public PKCS7SignatureBlockInputStream withCertificate(Certificate certificate) {
    pkcs7SignatureBlockBuilder.withCertificate(certificate);
    return this;
  }

  public PKCS7SignatureBlockInputStream withHashAlgorithm(HashAlgorithm hashAlgorithm) {
    pkcs7SignatureBlockBuilder.withHashAlgorithm(hashAlgorithm);
    return this;
  }

  /**
   * The null check on in makes the block get built only once, so sign() runs once per signature
   * however many reads follow.
   */
  private void initialiseInputStream() {
    LOGGER.trace("Initialising InputStream in PKCS7Signature.");
    // The signature block is built lazily, on first access
    if (in == null) {
      for (AS2Signature signature : signatures) {
        pkcs7SignatureBlockBuilder.withEncryptedHash(signature.sign());
      }

      PKCS7SignatureBlock pkcs7SignatureBlock = pkcs7SignatureBlockBuilder.build();
      in = new ByteArrayInputStream(pkcs7SignatureBlock.asn1EncodedPKCS7());
    }
  }


  @Override
  public int read() throws IOException {
    LOGGER.trace("Starting Read()");
    initialiseInputStream();
    return in.read();
  }

  @Override
  public int read(byte[] b) throws IOException {
    LOGGER.trace("Starting Read(b)");
    initialiseInputStream();
    return in.read(b);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    LOGGER.trace("Starting Read(b, off. len)");
    initialiseInputStream();
    return in.read(b, off, len);
  }

  @Override
  public int available() throws IOException {
    initialiseInputStream();
    return in.available();
  }

  /**
   * Closing before any read leaves in null, so nothing is built or closed, and a later read would
   * still build the block.
   */
  @Override
  public void close() throws IOException {
    if (in != null) {
      in.close();
    }
  }

  @Override
  public long skip(long n) throws IOException {
    initialiseInputStream();
    return in.skip(n);
  }
}
