/*
 * Tests MultiPartCryptoSigner end to end with throwaway RSA keys. Two self-signed PKCS12 keystores
 * are built once, before all tests. Each test signs a two-part text message with the "signer"
 * entry and usually reparses it from its bytes, as a receiving side would. The tests then check
 * signature detection, extraction of the signed content, naming of the signer's alias, validation
 * against a keystore that lacks the signer, and failure on altered content.
 */
package com.garletia.connectors.rosettanet.extension.crypto.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.connectors.rosettanet.extension.crypto.signature.MultiPartCryptoSigner.ValidationInformation;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.shaded.asn1.x500.X500Name;
import org.bouncycastle.shaded.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.shaded.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.shaded.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MultiPartCryptoSignerTest {

  /**
   * Used as the key entry password in both keystores and again when the signer opens its private
   * key.
   */
  private static final char[] PASSWORD = "secret".toCharArray();
  /**
   * Holds the key pair every test signs with.
   */
  private static KeyStore signerStore;
  /**
   * Holds an unrelated key pair, so validation can be run against a keystore without the signer's
   * certificate.
   */
  private static KeyStore otherStore;

  @BeforeAll
  static void makeKeys() throws Exception {
    signerStore = keyStoreWith("signer");
    otherStore = keyStoreWith("other");
  }

  /**
   * Builds an in-memory PKCS12 keystore holding a new 2048-bit RSA pair under the given alias. Its
   * certificate is self-signed, with subject and issuer both CN=alias and serial 1, and is valid
   * for 86400000 ms, which is 24 hours.
   */
  private static KeyStore keyStoreWith(String alias) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    X500Name name = new X500Name("CN=" + alias);
    Date now = new Date();
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
        BigInteger.ONE, now, new Date(now.getTime() + 86400000L), name, pair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    KeyStore store = KeyStore.getInstance("PKCS12");
    // load(null, null) initialises an empty keystore; setKeyEntry throws KeyStoreException on a
    // keystore that was never loaded.
    store.load(null, null);
    store.setKeyEntry(alias, pair.getPrivate(), PASSWORD, new Certificate[] {cert});
    return store;
  }

  /**
   * Builds an unsigned multipart with one text/plain body part per string, in argument order.
   */
  private static MimeMultipart message(String... texts) throws Exception {
    MimeMultipart mp = new MimeMultipart();
    for (String text : texts) {
      MimeBodyPart part = new MimeBodyPart();
      part.setText(text);
      mp.addBodyPart(part);
    }
    return mp;
  }

  /**
   * Writes the multipart out and parses it back using its content type, which carries the
   * boundary. Tests therefore act on bytes as a receiver sees them, not on the object the signer
   * built.
   */
  private static MimeMultipart received(MimeMultipart mp) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    mp.writeTo(bytes);
    return new MimeMultipart(new ByteArrayDataSource(bytes.toByteArray(), mp.getContentType()));
  }

  /**
   * Signs a new message with parts "first" and "second". These tests sign with the three-argument
   * constructor and only read or validate with the keystore-only one.
   */
  private static MimeMultipart signed() throws Exception {
    return new MultiPartCryptoSigner(signerStore, "signer", PASSWORD).sign(message("first", "second"));
  }

  @Test
  void signTurnsAMultipartIntoAMultipartSigned() throws Exception {
    MimeMultipart signed = signed();

    assertTrue(signed.getContentType().startsWith("multipart/signed"));
    // A multipart/signed holds two parts: the signed content and the signature.
    assertEquals(2, signed.getCount());
  }

  @Test
  void signedContentIsFoundOnlyInASignedMultipart() throws Exception {
    MultiPartCryptoSigner signer = new MultiPartCryptoSigner(signerStore);
    MimeMultipart signed = received(signed());

    assertTrue(signer.isSigned(signed));
    assertFalse(signer.isSigned(message("plain", "text")));
    // A plain multipart gives null here, not an error.
    assertNull(signer.getSignedContent(message("plain", "text")));
    MimeMultipart content = signer.getSignedContent(signed);
    // The inner multipart keeps both original parts in their original order.
    assertEquals(2, content.getCount());
    assertEquals("first", content.getBodyPart(0).getContent());
    assertEquals("second", content.getBodyPart(1).getContent());
  }

  @Test
  void validationNamesTheKeystoreAliasOfTheSigner() throws Exception {
    List<ValidationInformation> infos = new MultiPartCryptoSigner(signerStore).validateSignature(received(signed()));

    assertEquals(1, infos.size());
    // The result names the alias under which signerStore holds the signing certificate.
    assertEquals("signer", infos.get(0).getCertificateAlias());
    // 32 bytes is the length of a 256-bit digest.
    assertEquals(32, infos.get(0).getDigestValue().length);
  }

  @Test
  void anUnknownSignerIsNotReported() throws Exception {
    // otherStore has no entry for the signing certificate, so the result is an empty list rather
    // than an exception.
    assertTrue(new MultiPartCryptoSigner(otherStore).validateSignature(received(signed())).isEmpty());
  }

  @Test
  void changedContentDoesNotVerify() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    MimeMultipart signed = signed();
    signed.writeTo(bytes);
    // ISO-8859-1 maps each byte to one char and back, so only the changed word differs in the raw
    // message.
    byte[] changed = bytes.toString("ISO-8859-1").replace("second", "sekond").getBytes("ISO-8859-1");
    MimeMultipart tampered = new MimeMultipart(new ByteArrayDataSource(changed, signed.getContentType()));

    // A digest mismatch surfaces as a RuntimeException with this fixed message, not as an empty
    // list.
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> new MultiPartCryptoSigner(signerStore).validateSignature(tampered));
    assertEquals("Error in message signature verification", e.getMessage());
  }
}
