/*
 * Checks AS2PEMParser on PEM text made by joining test resources: a certificate followed by a key
 * in one of three encodings. Each case builds a parser, compares the certificate's subject and
 * public key, and shows that the private key belongs to the certificate by signing with it and
 * verifying with the public key. The encrypted key is also tried with no password and with a wrong
 * one, and the two give different results.
 */
package com.garletia.connector.as2.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

/**
 * PEM files under src/test/resources/pem made with openssl (see README): one self-signed RSA
 * certificate and its key as PRIVATE KEY, RSA PRIVATE KEY and ENCRYPTED PRIVATE KEY (password
 * "secret").
 */
class AS2PEMParserTest {

  /**
   * Joins the named resource files, in the order given, into one PEM string read as US-ASCII. If a
   * resource is absent, getResourceAsStream returns null and the readAllBytes call fails.
   */
  static String pem(String... files) throws Exception {
    StringBuilder text = new StringBuilder();
    for (String file : files) {
      try (InputStream in = AS2PEMParserTest.class.getResourceAsStream("/pem/" + file)) {
        text.append(new String(in.readAllBytes(), StandardCharsets.US_ASCII));
      }
    }
    return text.toString();
  }

  @Test
  void readsCertificatePublicKeyAndEachFormOfPrivateKey() throws Exception {
    // Each row holds a key file and the password it needs; null means no password is set on the
    // parser.
    String[][] forms = {{"pkcs8-key.pem", null}, {"rsa-key.pem", null}, {"encrypted-key.pem", "secret"}};
    for (String[] form : forms) {
      AS2PEMParser parser = new AS2PEMParser().withPemContent(pem("cert.pem", form[0])).withPassword(form[1]).build();

      X509Certificate certificate = (X509Certificate) parser.getCertificate();
      assertEquals("CN=AS2 Test", certificate.getSubjectX500Principal().getName());
      assertEquals(certificate.getPublicKey(), parser.getPublicKey());
      // The private key is the certificate's: what it signs, the public key verifies.
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(parser.getPrivateKey());
      // The signed bytes are just the file name. Any bytes would do, as long as the same bytes are
      // passed to update before verify.
      signature.update(form[0].getBytes());
      byte[] signed = signature.sign();
      signature.initVerify(parser.getPublicKey());
      signature.update(form[0].getBytes());
      assertTrue(signature.verify(signed), form[0]);
    }
  }

  @Test
  void encryptedKeyNeedsTheRightPassword() throws Exception {
    String encrypted = pem("cert.pem", "encrypted-key.pem");

    // With no password the build still succeeds, but the encrypted key is not read and
    // getPrivateKey gives null. A wrong password fails build itself, with a CONFIGURATION error.
    assertNull(new AS2PEMParser().withPemContent(encrypted).build().getPrivateKey());
    AS2ExtensionException e = assertThrows(AS2ExtensionException.class,
                                           () -> new AS2PEMParser().withPemContent(encrypted).withPassword("wrong").build());
    assertEquals(AS2ErrorType.CONFIGURATION, e.getType());
  }
}
