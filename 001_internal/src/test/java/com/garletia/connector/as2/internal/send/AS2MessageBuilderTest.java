/*
 * Checks what AS2MessageBuilder produces by taking it apart directly with BouncyCastle CMS
 * classes, not with the connector's receive side. It covers headers, detached signatures,
 * compressed and enveloped data, transfer encodings, custom header filtering and certificate
 * expiry. The sender's key and certificate come from PEM resources. The partner's key pair and a
 * certificate valid from one day before now until one day after are generated once in keys and
 * shared by every test. builder() gives a base message with no receipt asked; each test adds
 * options to it before calling build.
 */
package com.garletia.connector.as2.internal.send;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.connector.as2.internal.codec.CodecInputStream;
import com.garletia.connector.as2.internal.crypto.AS2PEMParser;
import com.garletia.connector.as2.internal.crypto.EncryptionAlgorithmMapper;
import com.garletia.connector.as2.internal.enums.AS2Compression;
import com.garletia.connector.as2.internal.enums.EncodingType;
import com.garletia.connector.as2.internal.enums.EncryptionAlgorithm;
import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.enums.RequestReceipt;
import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.shaded.asn1.x500.X500Name;
import org.bouncycastle.shaded.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.shaded.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.shaded.cms.CMSCompressedData;
import org.bouncycastle.shaded.cms.CMSEnvelopedData;
import org.bouncycastle.shaded.cms.CMSProcessableByteArray;
import org.bouncycastle.shaded.cms.CMSSignedData;
import org.bouncycastle.shaded.cms.SignerInformation;
import org.bouncycastle.shaded.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.shaded.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.shaded.cms.jcajce.ZlibExpanderProvider;
import org.bouncycastle.shaded.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.mule.runtime.api.util.MultiMap;

class AS2MessageBuilderTest {

  private static final byte[] PAYLOAD = "ISA*00*order 42=\r\nqty 3\t price 9.50 \u20ac\r\n".getBytes(ISO_8859_1);
  /**
   * Milliseconds in one day: 24 × 3600 × 1000 = 86,400,000. Used as an offset from now for
   * certificate validity.
   */
  private static final long DAY = 24 * 3600 * 1000L;

  private static AS2PEMParser sender;
  private static KeyPair partnerKeys;
  private static X509Certificate partnerCertificate;

  @BeforeAll
  static void keys() throws Exception {
    sender = new AS2PEMParser().withPemContent(read("cert.pem") + read("pkcs8-key.pem")).build();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    partnerKeys = generator.generateKeyPair();
    partnerCertificate = certificate(partnerKeys, -DAY, DAY);
  }

  @Test
  void buildsPlainMessageWithAs2Headers() throws Exception {
    AS2MessageBuilder message = builder().withSubject("Orders").withReceiptRequired(RequestReceipt.SIGNED_REQUIRED)
        .withMdnSignatureHashAlgorithm(HashAlgorithm.SHA256).withReceiptDeliveryOption("https://a.example/mdn").build();

    Map<String, String> headers = message.getHeaders();
    // The sender name, which contains a space, is sent in quotes, while the receiver name, which
    // has none, is sent bare.
    assertEquals("\"Sender A\"", headers.get("AS2-From"));
    assertEquals("PartnerB", headers.get("AS2-To"));
    assertEquals("1.1", headers.get("AS2-Version"));
    assertEquals("Orders", headers.get("Subject"));
    // The Message-ID is 14 digits, a dash, a 36-character hex-and-dash id, and the sender and
    // receiver names joined by "_", with the space in "Sender A" also replaced by "_".
    assertTrue(headers.get("Message-ID").matches("<\\d{14}-[0-9a-f-]{36}@Sender_A_PartnerB>"), headers.get("Message-ID"));
    assertEquals("application/edi-x12", headers.get("Content-Type"));
    assertEquals("mdn@a.example", headers.get("Disposition-Notification-To"));
    // A required signed receipt gives protocol=required, while micalg is marked optional and names
    // the chosen MDN algorithm.
    assertEquals("signed-receipt-protocol=required,pkcs7-signature; signed-receipt-micalg=optional,sha-256",
                 headers.get("Disposition-Notification-Options"));
    assertEquals("https://a.example/mdn", headers.get("Receipt-Delivery-Option"));
    assertArrayEquals(PAYLOAD, body(message));
    // The message is not signed, so there is no digest.
    assertNull(message.getDigest());
  }

  @Test
  void receiptHeadersFollowTheRequestAndMessageIdMayBeCustom() throws Exception {
    // A custom Message-ID is used as given. With no receipt asked, neither
    // Disposition-Notification header is set.
    Map<String, String> none = builder().withReceiptRequired(RequestReceipt.NONE).withCustomMessageID("<m1@a>").build()
        .getHeaders();
    assertEquals("<m1@a>", none.get("Message-ID"));
    assertFalse(none.containsKey("Disposition-Notification-To"));
    assertFalse(none.containsKey("Disposition-Notification-Options"));

    // An unsigned receipt gives only the address header, with no options.
    Map<String, String> unsigned = builder().withReceiptRequired(RequestReceipt.UNSIGNED).build().getHeaders();
    assertEquals("mdn@a.example", unsigned.get("Disposition-Notification-To"));
    assertFalse(unsigned.containsKey("Disposition-Notification-Options"));

    // A signed receipt without an MDN algorithm asks for SHA-1.
    Map<String, String> signed = builder().withReceiptRequired(RequestReceipt.SIGNED_OPTIONAL).build().getHeaders();
    assertEquals("mdn@a.example", signed.get("Disposition-Notification-To"));
    assertTrue(signed.get("Disposition-Notification-Options").endsWith("signed-receipt-micalg=optional,sha1"));
  }

  @ParameterizedTest
  @EnumSource(value = HashAlgorithm.class, names = {"SHA256", "SHA1"})
  void signsTheContentPart(HashAlgorithm algorithm) throws Exception {
    AS2MessageBuilder message = builder().withSignatureHashAlgorithm(algorithm).build();

    String contentType = message.getHeaders().get("Content-Type");
    assertTrue(contentType.startsWith("multipart/signed; protocol=\"application/pkcs7-signature\"; micalg="
        + algorithm.getAlgorithmForheader()), contentType);
    // The digest must equal the hash of exactly the signed first part, its MIME headers included.
    byte[] signedPart = verifySigned(contentType, body(message));
    // The signed part is MIME headers followed by the payload, so only its tail is compared with
    // PAYLOAD.
    assertTrue(endsWith(signedPart, PAYLOAD));
    assertArrayEquals(MessageDigest.getInstance(algorithm.algorithm()).digest(signedPart), message.getDigest().getHash());
  }

  @Test
  void compressesTheContentPart() throws Exception {
    AS2MessageBuilder message = builder().withCompression(AS2Compression.ZLIB).build();

    assertTrue(message.getHeaders().get("Content-Type").startsWith("application/pkcs7-mime; smime-type=compressed-data"));
    byte[] part = new CMSCompressedData(body(message)).getContent(new ZlibExpanderProvider());
    assertTrue(new String(part, ISO_8859_1).startsWith("Content-Type: application/edi-x12\r\n"));
    assertTrue(endsWith(part, PAYLOAD));
  }

  @ParameterizedTest
  @EnumSource(value = EncryptionAlgorithm.class, names = {"AES256_CBC", "DES_EDE3_CBC"})
  void encryptsForThePartner(EncryptionAlgorithm algorithm) throws Exception {
    AS2MessageBuilder message = builder().withEncryptionAlgorithm(algorithm).build();

    assertTrue(message.getHeaders().get("Content-Type").startsWith("application/pkcs7-mime; smime-type=enveloped-data"));
    CMSEnvelopedData enveloped = new CMSEnvelopedData(body(message));
    // The enveloped data must carry the OID that EncryptionAlgorithmMapper gives for the chosen
    // algorithm.
    assertEquals(EncryptionAlgorithmMapper.map(algorithm).getId(), enveloped.getEncryptionAlgOID());
    assertTrue(endsWith(decrypt(enveloped), PAYLOAD));
  }

  @Test
  void signsCompressesAndEncrypts() throws Exception {
    AS2MessageBuilder message = builder().withSignatureHashAlgorithm(HashAlgorithm.SHA256)
        .withCompression(AS2Compression.ZLIB).withEncryptionAlgorithm(EncryptionAlgorithm.AES128_CBC).build();

    byte[] body = body(message);
    // The layers are peeled in reverse order of building: decrypt, drop the MIME headers,
    // decompress, read the multipart/signed Content-Type line, drop the headers again, then
    // verify.
    byte[] compressed = afterHeaders(decrypt(new CMSEnvelopedData(body)));
    String signed = new String(new CMSCompressedData(compressed).getContent(new ZlibExpanderProvider()), ISO_8859_1);
    Matcher contentType = Pattern.compile("^Content-Type: (multipart/signed[^\r]*)\r\n").matcher(signed);
    assertTrue(contentType.find(), signed);
    byte[] signedPart = verifySigned(contentType.group(1), afterHeaders(signed.getBytes(ISO_8859_1)));
    // The primary digest covers the signed part inside the compression and encryption, not the
    // body as sent.
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signedPart), message.getDigest().getHash());
    // The alternative digest is the one of the whole body as sent.
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(body), message.getAlternativeDigest().getHash());
  }

  @ParameterizedTest
  @EnumSource(value = EncodingType.class, names = {"BASE64", "QUOTED_PRINTABLE"})
  void transferEncodedBodyDecodesToThePayload(EncodingType encoding) throws Exception {
    // Binary bytes (lone CR and LF among them), '=', a space and a tab before CRLF, and LF LF.
    byte[] payload = new byte[700];
    // Bytes cycle through i*7 % 256, except at fixed positions in each hundred. Position 97 is a
    // space when i % 200 is 97 and a tab otherwise; 98 is CR; 99 and 0 are LF. So i = 97 to 100
    // gives space, CR, LF, LF, and i = 197 to 200 gives tab, CR, LF, LF.
    for (int i = 0; i < payload.length; i++) {
      int b = i * 7 % 256;
      payload[i] = (byte) (i % 100 == 98 ? '\r' : i % 100 == 99 || i % 100 == 0 ? '\n'
          : i % 100 == 97 ? (i % 200 == 97 ? ' ' : '\t') : b);
    }
    AS2MessageBuilder message = builder().withContent(new ByteArrayInputStream(payload)).withContentTransferEncoding(encoding)
        .build();

    assertEquals(encoding.getCanonicalName(), message.getHeaders().get("Content-Transfer-Encoding"));
    byte[] body = body(message);
    // The encoded body must be 7-bit, and base64 lines may be at most 76 characters.
    assertTrue(new String(body, ISO_8859_1).chars().allMatch(c -> c < 128));
    if (encoding == EncodingType.BASE64) {
      assertTrue(new String(body, ISO_8859_1).lines().allMatch(line -> line.length() <= 76));
    }
    // Decoding the body with CodecInputStream must give back the exact payload bytes, including
    // the bare CR and LF.
    assertArrayEquals(payload, CodecInputStream.builder(new ByteArrayInputStream(body), true).withEncoding(encoding).build()
        .readAllBytes());
  }

  @Test
  void dropsCustomHeadersThatOverrideAs2HeadersOrBreakRfc7230() {
    // Lower-case copies of two AS2 header names, a name with a space, a value containing CRLF, and
    // a value with a leading space must all be dropped. Only X-Order is kept.
    MultiMap<String, String> custom = new MultiMap<>();
    custom.put("X-Order", "42");
    custom.put("as2-to", "Mallory");
    custom.put("content-type", "text/html");
    custom.put("Bad Name", "x");
    custom.put("X-Split", "a\r\nInjected: yes");
    custom.put("X-Padded", " x");

    Map<String, String> headers = builder().withCustomHeaders(custom).build().getHeaders();
    assertEquals("42", headers.get("X-Order"));
    // The builder's own AS2-To and Content-Type are unchanged by the lower-case attempts.
    assertEquals("PartnerB", headers.get("AS2-To"));
    assertEquals("application/edi-x12", headers.get("Content-Type"));
    for (String dropped : Arrays.asList("as2-to", "content-type", "Bad Name", "X-Split", "X-Padded")) {
      assertFalse(headers.containsKey(dropped), dropped);
    }
  }

  @Test
  void expiredCertificateFailsOnlyWhenItsExpirationIsValidated() throws Exception {
    // Self-signs a certificate with the sender's own key pair, valid from three days ago until one
    // day ago, and wraps it as PEM using MIME base64.
    KeyPair senderKeys = new KeyPair(sender.getPublicKey(), sender.getPrivateKey());
    String expiredPem = "-----BEGIN CERTIFICATE-----\n"
        + Base64.getMimeEncoder().encodeToString(certificate(senderKeys, -3 * DAY, -DAY).getEncoded())
        + "\n-----END CERTIFICATE-----\n";
    AS2PEMParser expired = new AS2PEMParser().withPemContent(expiredPem).build();

    // Through getCertificateWithExpirationValidation, the expired certificate fails the build with
    // CONFIGURATION, both for signing and for encryption.
    AS2ExtensionException signing = assertThrows(AS2ExtensionException.class, () -> builder()
        .withSelfCertificate(expired.getCertificateWithExpirationValidation()).withSignatureHashAlgorithm(HashAlgorithm.SHA256)
        .build());
    assertEquals(AS2ErrorType.CONFIGURATION, signing.getType());
    AS2ExtensionException encryption = assertThrows(AS2ExtensionException.class, () -> builder()
        .withPartnerCertificate(expired.getCertificateWithExpirationValidation())
        .withEncryptionAlgorithm(EncryptionAlgorithm.AES128_CBC).build());
    assertEquals(AS2ErrorType.CONFIGURATION, encryption.getType());

    // The same certificate from plain getCertificate lets a signed and encrypted message build.
    assertNotNull(builder().withSelfCertificate(expired.getCertificate()).withPartnerCertificate(expired.getCertificate())
        .withSignatureHashAlgorithm(HashAlgorithm.SHA256).withEncryptionAlgorithm(EncryptionAlgorithm.AES128_CBC).build()
        .getFinalisedAs2Message());
  }

  private static AS2MessageBuilder builder() {
    return new AS2MessageBuilder().withSender("Sender A").withReceiver("PartnerB").withRespondToEmail("mdn@a.example")
        .withReceiptRequired(RequestReceipt.NONE).withMimeType("application/edi-x12")
        .withContent(new ByteArrayInputStream(PAYLOAD)).withPrivateKey(sender.getPrivateKey())
        .withSelfCertificate(sender.getCertificate()).withPartnerCertificate(partnerCertificate);
  }

  private static byte[] body(AS2MessageBuilder message) throws Exception {
    return message.getFinalisedAs2Message().asInputStream().readAllBytes();
  }

  /**
   * Checks the detached signature in the second part of a multipart/signed body over the bytes of
   * its first part, and returns that part.
   */
  private static byte[] verifySigned(String contentType, byte[] body) throws Exception {
    // The boundary is the quoted value in Content-Type.
    Matcher boundary = Pattern.compile("boundary=\"([^\"]+)\"").matcher(contentType);
    assertTrue(boundary.find());
    // Each part lies between the CRLF ending its delimiter line and the CRLF before the next one.
    String[] parts = new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)));
    // parts[0] is whatever comes before the first delimiter, parts[1] the signed content and
    // parts[2] the signature part. substring(2, length - 2) strips the CRLF after the delimiter
    // line and the CRLF before the next one.
    byte[] signedPart = parts[1].substring(2, parts[1].length() - 2).getBytes(ISO_8859_1);
    byte[] signature = Base64.getMimeDecoder().decode(afterHeaders(parts[2].getBytes(ISO_8859_1)));

    // The signature is detached, so the content bytes are supplied separately. Only the first
    // signer is checked.
    SignerInformation signer = new CMSSignedData(new CMSProcessableByteArray(signedPart), signature).getSignerInfos()
        .getSigners().iterator().next();
    assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
        .build((X509Certificate) sender.getCertificate())));
    return signedPart;
  }

  private static byte[] decrypt(CMSEnvelopedData enveloped) throws Exception {
    // Decrypts for the first recipient, using the partner's private key.
    return enveloped.getRecipientInfos().getRecipients().iterator().next()
        .getContent(new JceKeyTransEnvelopedRecipient(partnerKeys.getPrivate()));
  }

  private static byte[] afterHeaders(byte[] part) {
    // ISO-8859-1 maps each byte to one char, so the string index is also the byte offset. The body
    // starts 4 bytes after the first CRLF CRLF.
    int end = new String(part, ISO_8859_1).indexOf("\r\n\r\n");
    return Arrays.copyOfRange(part, end + 4, part.length);
  }

  private static boolean endsWith(byte[] bytes, byte[] suffix) {
    return bytes.length >= suffix.length
        && Arrays.equals(Arrays.copyOfRange(bytes, bytes.length - suffix.length, bytes.length), suffix);
  }

  private static X509Certificate certificate(KeyPair keys, long from, long to) throws Exception {
    X500Name name = new X500Name("CN=Partner");
    long now = System.currentTimeMillis();
    // The serial number is the current time in milliseconds. from and to are offsets from now: for
    // example, -DAY and DAY make a certificate valid from yesterday until tomorrow. Every
    // certificate made here has the subject CN=Partner.
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
        new Date(now + from), new Date(now + to), name, keys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
  }

  private static String read(String file) throws Exception {
    // Reads a PEM resource as ISO-8859-1 text.
    return new String(AS2MessageBuilderTest.class.getResourceAsStream("/pem/" + file).readAllBytes(), ISO_8859_1);
  }
}
