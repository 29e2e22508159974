/*
 * Runs each XML job of the two key implementations against keystores generated in the class setup.
 * The jobs are encryption and decryption with an RSA pair or an AES key, signing in each of the
 * three signature types, and validation. Tests also check the error type raised for wrong keys,
 * wrong passwords and bad element paths. Results are compared as parsed DOM trees rather than as
 * text. Each helper call builds a new key implementation from fresh key infos, and the second
 * keystore supplies a key that matches nothing made with the first.
 */
package com.garletia.modules.cryptography.internal.xml.impl;

import static com.garletia.modules.cryptography.api.xml.config.XmlCanonicalizationAlgorithm.INCLUSIVE;
import static com.garletia.modules.cryptography.api.xml.config.XmlEncryptionAlgorithm.AES_CBC;
import static com.garletia.modules.cryptography.api.xml.config.XmlEncryptionAlgorithm.AES_GCM;
import static com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm.SHA256;
import static com.garletia.modules.cryptography.api.xml.config.XmlSignatureType.DETACHED;
import static com.garletia.modules.cryptography.api.xml.config.XmlSignatureType.ENVELOPED;
import static com.garletia.modules.cryptography.api.xml.config.XmlSignatureType.ENVELOPING;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.modules.cryptography.api.jce.config.JceAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.jce.config.JceSymmetricKeyInfo;
import com.garletia.modules.cryptography.api.xml.config.EphemeralKeyInfo;
import com.garletia.modules.cryptography.api.xml.config.XmlKeyEncryptionAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignatureType;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.config.JceConfiguration;
import com.garletia.modules.cryptography.internal.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.crypto.KeyGenerator;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.bouncycastle.shaded.asn1.x500.X500Name;
import org.bouncycastle.shaded.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.shaded.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.shaded.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * The XML jobs through {@link XmlAsymmetricKeyImpl} and {@link XmlSymmetricKeyImpl} over a PKCS12 keystore made
 * here (an RSA key pair with its certificate under "rsa", an AES key under "aes"), configured as the host does:
 * fields set by reflection, then {@code initialise()}. A second keystore holds another RSA key pair.
 */
class XmlKeyImplTest {

  /**
   * Nested and repeated elements, so element paths can select a single child, a nested element, or
   * the second of two items.
   */
  private static final String XML = "<order><customer><name>Ann</name></customer>"
      + "<items><item sku=\"a\">2</item><item sku=\"b\">5</item></items></order>";

  @TempDir
  static Path dir;

  /**
   * Built once for all tests and never changed afterwards.
   */
  static JceConfiguration config;
  /**
   * Same alias and passwords as config, but a different RSA pair and no AES key.
   */
  static JceConfiguration otherConfig;

  @BeforeAll
  static void keystores() throws Exception {
    config = config("keys.p12", true);
    otherConfig = config("other.p12", false);
  }

  @Test
  void asymmetricEncryptThenDecrypt() {
    // A null path encrypts the whole document, while the path encrypts one element; each is tried
    // with the content flag both on and off.
    for (String path : new String[] {null, "/order/customer"}) {
      for (boolean content : new boolean[] {true, false}) {
        byte[] encrypted = bytes(rsa(config, false).encrypt(in(XML), AES_CBC, path, content));
        // The name tag must be gone from the output in every case, whether the whole document, the
        // customer element or only its content is encrypted.
        assertFalse(new String(encrypted, UTF_8).contains("<name>"));
        // Decrypts with a new instance over the same keystore, so nothing but the keystore carries
        // over from encryption.
        assertXml(XML, rsa(config, false).decrypt(new ByteArrayInputStream(encrypted), null));
      }
    }
  }

  @Test
  void signAndValidateEachType() {
    // Enveloped signing is tried over the whole document and over one element. Detached signing
    // needs an element path, and enveloping wraps the whole input.
    assertSignedAndValid(ENVELOPED, null, null);
    assertSignedAndValid(ENVELOPED, "/order/customer", "/order/customer");
    assertSignedAndValid(ENVELOPING, null, null);
    assertSignedAndValid(DETACHED, "/order/customer", "/order/customer");
  }

  @Test
  void symmetricEncryptThenDecrypt() {
    // XPath indexes start at 1, so item[2] is the item with sku "b".
    for (String path : new String[] {null, "/order/items/item[2]"}) {
      byte[] encrypted = bytes(aes().encrypt(in(XML), AES_GCM, path, false));
      assertFalse(new String(encrypted, UTF_8).contains("sku=\"b\""));
      assertXml(XML, aes().decrypt(new ByteArrayInputStream(encrypted), null));
    }
  }

  @Test
  void decryptionByElementPathTakesEachSelectedElement() {
    for (XmlKeyImpl key : new XmlKeyImpl[] {rsa(config, false), aes()}) {
      // The path matches both item elements, so each is encrypted separately.
      byte[] encrypted = bytes(key.encrypt(in(XML), AES_CBC, "/order/items/item", false));
      // local-name() matches EncryptedData in any namespace, so both encrypted items are selected
      // and decrypted.
      assertXml(XML, key.decrypt(new ByteArrayInputStream(encrypted), "/order/items/*[local-name()='EncryptedData']"));
      // Input holding no encrypted data at the path fails as DECRYPTION, not PARAMETERS.
      assertError(CryptoErrors.DECRYPTION, () -> key.decrypt(in(XML), "/order/customer"));
    }
  }

  @Test
  void validationTargetsOneOfTwoSignaturesByElementPath() {
    String once = text(rsa(config, false).sign(in(XML), SHA256, INCLUSIVE, ENVELOPED, "/order/customer"));
    // Signs the items element of the result that is already signed, leaving two enveloped
    // signatures in one document.
    String twice = text(rsa(config, false).sign(in(once), SHA256, INCLUSIVE, ENVELOPED, "/order/items"));
    // With no path and two signatures, validation throws VALIDATION rather than picking one of
    // them.
    assertError(CryptoErrors.VALIDATION, () -> rsa(config, false).validate(in(twice), null));
    // Changes only the customer content, so the items signature still holds and the customer
    // signature breaks.
    String changed = twice.replace("<name>Ann<", "<name>Bob<");
    assertTrue(rsa(config, false).validate(in(changed), "/order/items"));
    assertFalse(rsa(config, false).validate(in(changed), "/order/customer"));
  }

  @Test
  void wrongKeysFail() {
    byte[] encrypted = bytes(rsa(config, false).encrypt(in(XML), AES_GCM, null, false));
    // A ciphertext made for one RSA pair cannot be decrypted with the other keystore's pair.
    assertError(CryptoErrors.DECRYPTION, () -> rsa(otherConfig, false).decrypt(new ByteArrayInputStream(encrypted), null));
    String signedByOther = text(rsa(otherConfig, false).sign(in(XML), SHA256, INCLUSIVE, ENVELOPED, null));
    // With useInternalCertificate false, a signature from the other pair yields false rather than
    // an error.
    assertFalse(rsa(config, false).validate(in(signedByOther), null));
    // the certificate inside the signature is not in the keystore
    assertError(CryptoErrors.VALIDATION, () -> rsa(config, true).validate(in(signedByOther), null));
    // An alias absent from the keystore gives MISSING_KEY, and a present alias with the wrong key
    // password gives PASSPHRASE. Both are raised on input with no encrypted data, so the key
    // problem is reported before any DECRYPTION error.
    assertError(CryptoErrors.MISSING_KEY, () -> rsa(config, false, "nothing", "keypass").decrypt(in(XML), null));
    assertError(CryptoErrors.PASSPHRASE, () -> rsa(config, false, "rsa", "wrong").decrypt(in(XML), null));
  }

  @Test
  void badElementPathsAndSymmetricSignaturesAreRefused() {
    // A path that matches no element is PARAMETERS, for both key types and for enveloped signing.
    assertError(CryptoErrors.PARAMETERS, () -> rsa(config, false).encrypt(in(XML), AES_CBC, "/order/none", true));
    assertError(CryptoErrors.PARAMETERS, () -> aes().encrypt(in(XML), AES_CBC, "/order/none", true));
    assertError(CryptoErrors.PARAMETERS,
                () -> rsa(config, false).sign(in(XML), SHA256, INCLUSIVE, ENVELOPED, "/order/none"));
    // A relative path such as //item is not caught as PARAMETERS. It fails during signing as
    // SIGNATURE, with a cause saying the path is not absolute.
    ModuleException relative = assertError(CryptoErrors.SIGNATURE,
                                           () -> rsa(config, false).sign(in(XML), SHA256, INCLUSIVE, ENVELOPED, "//item"));
    assertTrue(relative.getCause().getMessage().contains("is not absolute"));
    // An AES key can neither sign nor validate, and each attempt is refused as PARAMETERS.
    assertError(CryptoErrors.PARAMETERS, () -> aes().sign(in(XML), SHA256, INCLUSIVE, ENVELOPED, null));
    assertError(CryptoErrors.PARAMETERS, () -> aes().validate(in(XML), null));
  }

  private static void assertSignedAndValid(XmlSignatureType type, String signPath, String validatePath) {
    String signed = text(rsa(config, false).sign(in(XML), SHA256, INCLUSIVE, type, signPath));
    // The failure message prints the whole signed document.
    assertTrue(signed.contains("SignatureValue"), signed);
    assertTrue(rsa(config, false).validate(in(signed), validatePath), type + " " + signPath);
    // Validates again with useInternalCertificate true, which must also accept the keystore's own
    // certificate.
    assertTrue(rsa(config, true).validate(in(signed), validatePath), type + " " + signPath);
    // Changing the name text must make validation return false, not throw.
    assertFalse(rsa(config, false).validate(in(signed.replace("<name>Ann<", "<name>Bob<")), validatePath), type + " " + signPath);
  }

  private static XmlAsymmetricKeyImpl rsa(JceConfiguration config, boolean useInternalCertificate) {
    // Shortcut for the alias and key password that exist in the keystore.
    return rsa(config, useInternalCertificate, "rsa", "keypass");
  }

  private static XmlAsymmetricKeyImpl rsa(JceConfiguration config, boolean useInternalCertificate, String alias,
                                          String password) {
    JceAsymmetricKeyInfo keyInfo = set(new JceAsymmetricKeyInfo(), "keyId", "rsa-key", "alias", alias, "password", password);
    // The ephemeral key is transported with RSA-OAEP, using SHA-256 as the digest and inclusive
    // canonicalisation.
    EphemeralKeyInfo ephemeral = set(new EphemeralKeyInfo(), "encryptionAlgorithm", XmlKeyEncryptionAlgorithm.RSA_OAEP,
                                     "c14nAlgorithm", INCLUSIVE, "digestAlgorithm", SHA256);
    return new XmlAsymmetricKeyImpl(config, keyInfo, ephemeral, useInternalCertificate);
  }

  private static XmlSymmetricKeyImpl aes() {
    return new XmlSymmetricKeyImpl(config, set(new JceSymmetricKeyInfo(), "keyId", "aes-key", "alias", "aes",
                                               "password", "keypass"));
  }

  /** A PKCS12 keystore with an RSA key pair and a self-signed certificate under "rsa" (and an AES key under "aes"). */
  private static JceConfiguration config(String file, boolean withAes) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    // The file name becomes the CN, so the two keystores' certificates also differ in subject.
    X500Name name = new X500Name("CN=" + file);
    Date now = new Date();
    // Self-signed: issuer and subject are the same name and the pair's own private key signs.
    // Validity is 86,400,000 ms, one day from now, with serial number 1.
    Certificate certificate = new JcaX509CertificateConverter().getCertificate(
        new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now, new Date(now.getTime() + 86_400_000L), name,
                                        pair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    // load(null, null) initialises an empty store, which must happen before setEntry.
    keyStore.load(null, null);
    // Both entries share the key password "keypass", which the helpers pass; the store itself is
    // protected by "storepass".
    KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection("keypass".toCharArray());
    keyStore.setEntry("rsa", new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {certificate}), protection);
    if (withAes) {
      KeyGenerator aes = KeyGenerator.getInstance("AES");
      aes.init(256);
      // Stores the 256-bit AES key as a secret-key entry under the alias "aes".
      keyStore.setEntry("aes", new KeyStore.SecretKeyEntry(aes.generateKey()), protection);
    }
    Path path = dir.resolve(file);
    try (OutputStream out = Files.newOutputStream(path)) {
      keyStore.store(out, "storepass".toCharArray());
    }
    // Set up the way the host does it, by field, and then initialise() loads the file through
    // JceKeystore.
    JceConfiguration config = set(new JceConfiguration(), "keystore", path.toString(), "type", "PKCS12",
                                  "password", "storepass");
    config.initialise();
    return config;
  }

  private static ModuleException assertError(CryptoErrors error, Executable executable) {
    ModuleException e = assertThrows(ModuleException.class, executable);
    // The message supplier is evaluated only when the types differ, and then it shows the
    // exception's message.
    assertEquals(error, e.getType(), e::getMessage);
    return e;
  }

  private static void assertXml(String expected, InputStream actual) {
    // Both sides are parsed and compared with isEqualNode, so attribute order and quoting in the
    // output do not matter, but text nodes do.
    assertTrue(XMLUtils.documentBasedOnThe(expected.getBytes(UTF_8)).isEqualNode(XMLUtils.documentBasedOnThe(bytes(actual))));
  }

  private static InputStream in(String text) {
    return new ByteArrayInputStream(text.getBytes(UTF_8));
  }

  private static byte[] bytes(InputStream in) {
    try {
      // Turns any read failure into an unchecked exception, so these helpers fit inside loops and
      // Executable lambdas.
      return in.readAllBytes();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String text(InputStream in) {
    return new String(bytes(in), UTF_8);
  }

  /** Sets (private) fields as the host sets parameters: name, value, name, value... */
  private static <T> T set(T target, Object... namesAndValues) {
    try {
      for (int i = 0; i < namesAndValues.length; i += 2) {
        // With forceAccess true, writeField writes private fields and also searches superclasses.
        // An odd argument count throws an index error, which this catch does not wrap.
        FieldUtils.writeField(target, (String) namesAndValues[i], namesAndValues[i + 1], true);
      }
      return target;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
