/*
 * Runs ReceiveSyncMDNHandler and ReceiveNoMDNHandler end to end. builder(kind, receipt) sets up
 * AS2MessageBuilder to sign, compress, encrypt or transfer-encode. receive passes the builder's
 * headers and finished body to a handler with a RequestKeyStore, and a callback records what the
 * handler reports in an Outcome. MDNs built from the recorded builder are then checked the way a
 * sender would, through checkedReport and MDNReportValidator. setUp loads the sender's keys and
 * generates the receiver's once for all tests. keys() returns a new RequestKeyStore on each call,
 * so a test can change one without affecting the others.
 */
package com.garletia.connector.as2.internal.receive;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.connector.as2.internal.crypto.AS2PEMParser;
import com.garletia.connector.as2.internal.crypto.ValidCertificate;
import com.garletia.connector.as2.internal.enums.AS2Compression;
import com.garletia.connector.as2.internal.enums.EncodingType;
import com.garletia.connector.as2.internal.enums.EncryptionAlgorithm;
import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.enums.RequestReceipt;
import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.mime.MDNReport;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.mime.SignedMimeMultipart;
import com.garletia.connector.as2.internal.mime.builder.AS2MDNBuilder;
import com.garletia.connector.as2.internal.mime.parse.MimeParserController;
import com.garletia.connector.as2.internal.mime.validate.MDNReportValidator;
import com.garletia.connector.as2.internal.mime.validate.SignedMimeMultipartValidator;
import com.garletia.connector.as2.internal.send.AS2MessageBuilder;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.shaded.asn1.x500.X500Name;
import org.bouncycastle.shaded.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.shaded.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.shaded.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;

/**
 * Messages built by AS2MessageBuilder (sender: the PEM files under src/test/resources/pem) reach
 * the handlers as a listener hands them on: the builder's headers as the HTTP headers, its body as
 * the content. The receiver's key pair is generated here.
 */
class ReceiveHandlerTest {

  /**
   * The text mixes CRLF, a lone LF, a lone CR, a tab, a trailing space and '=', repeated 40 times.
   * Line-ending handling and quoted-printable escaping are therefore exercised, and a change to
   * any byte makes assertArrayEquals fail.
   */
  private static final byte[] PAYLOAD = "ISA*00*order 42=\r\nqty 3\t price 9.50 \u20ac\n\n\r".repeat(40).getBytes(ISO_8859_1);

  private static AS2PEMParser sender;
  private static KeyPair receiverKeys;
  private static X509Certificate receiverCertificate;

  @BeforeAll
  static void setUp() throws Exception {
    // The certificate followed by the unencrypted PKCS#8 key, so build needs no password.
    String pem = new String(ReceiveHandlerTest.class.getResourceAsStream("/pem/cert.pem").readAllBytes(), ISO_8859_1)
        + new String(ReceiveHandlerTest.class.getResourceAsStream("/pem/pkcs8-key.pem").readAllBytes(), ISO_8859_1);
    sender = new AS2PEMParser().withPemContent(pem).build();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    receiverKeys = generator.generateKeyPair();
    X500Name name = new X500Name("CN=Receiver");
    long now = System.currentTimeMillis();
    // The receiver's self-signed certificate is valid from 60000 ms (one minute) before now until
    // 3600000 ms (one hour) after, so it is within its dates for the whole run.
    receiverCertificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
        BigInteger.ONE, new Date(now - 60000), new Date(now + 3600000), name, receiverKeys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(receiverKeys.getPrivate())));
  }

  /**
   * builder maps each kind to options. For example, "signed quoted-printable" both signs and
   * quoted-printable encodes, with the content type propagated.
   */
  @ParameterizedTest
  @ValueSource(strings = {"plain", "signed", "compressed", "encrypted", "all", "base64", "quoted-printable",
      "signed quoted-printable"})
  void syncMdnHandlerDeliversThePayloadAndAnswersWithAProcessedMdn(String kind) throws Exception {
    AS2MessageBuilder message = message(kind, RequestReceipt.SIGNED_REQUIRED);
    Outcome outcome = receive(new ReceiveSyncMDNHandler(), message, keys());

    assertArrayEquals(PAYLOAD, outcome.content);
    assertEquals(DispositionType.PROCESSED, outcome.disposition);
    assertEquals("order.edi", outcome.info.getFileName());
    MDN mdn = outcome.mdnBuilder.build();
    assertTrue(mdn.isProcessed());
    assertEquals(message.getHeaders().get("Message-ID"), mdn.getOriginalMessageId());
    // A required signed receipt, together with the MDN key and certificate from keys(), gives a
    // signed MDN using the SHA-256 set by withMdnSignatureHashAlgorithm.
    assertEquals(HashAlgorithm.SHA256, mdn.getHashAlgorithm());
    assertTrue(mdn.getMdnHttpHeaders().get("Content-Type").startsWith("multipart/signed"));
    // The MIC is compared only when the builder produced a digest. For the other kinds, only the
    // disposition, file name and MDN headers are checked.
    if (message.getDigest() != null) {
      assertEquals(Base64.getEncoder().encodeToString(message.getDigest().getHash()), mdn.getOriginalMic());
      assertEquals(mdn.getOriginalMic(), outcome.attributes.getMic());
    }
  }

  @Test
  void noMdnHandlerDeliversThePayload() throws Exception {
    // "all" signs, compresses and encrypts. With receipt NONE, the no-MDN handler must undo all
    // three layers and report no error.
    Outcome outcome = receive(new ReceiveNoMDNHandler(), message("all", RequestReceipt.NONE), keys());

    assertArrayEquals(PAYLOAD, outcome.content);
    assertNull(outcome.error);
  }

  @Test
  void senderChecksTheSignedMdnAgainstItsDigest() throws Exception {
    AS2MessageBuilder message = message("all", RequestReceipt.SIGNED_REQUIRED);
    MDN mdn = receive(new ReceiveSyncMDNHandler(), message, keys()).mdnBuilder.build();

    // checkedReport verifies the MDN's signature with the receiver's certificate. The validator
    // then compares the report's MIC with the message digest or its alternative.
    MDNReport report = checkedReport(mdn);
    assertTrue(report.isProcessed());
    assertEquals(message.getHeaders().get("Message-ID"), report.getOriginalMessageId());
    new MDNReportValidator().withDigest(message.getDigest()).withAlternativeDigest(message.getAlternativeDigest())
        .validate(report);
  }

  @Test
  void mdnIsSignedOnlyWhenASignedReceiptIsAskedAndTheReceiverHasMdnKeys() throws Exception {
    RequestKeyStore withoutMdnKeys = keys();
    // Clearing both the MDN key and its certificate leaves the receiver with nothing to sign the
    // MDN with.
    withoutMdnKeys.setSelfPrivateKeyForMDN(null);
    withoutMdnKeys.setSelfCertificateForMDN(null);
    // Two cases: an unsigned receipt with full keys, and a required signed receipt with no MDN
    // keys. Both must give an unsigned multipart/report MDN whose hash algorithm is null.
    Object[][] cases = {{RequestReceipt.UNSIGNED, keys()}, {RequestReceipt.SIGNED_REQUIRED, withoutMdnKeys}};
    for (Object[] unsigned : cases) {
      AS2MessageBuilder message = message("signed", (RequestReceipt) unsigned[0]);
      MDN mdn = receive(new ReceiveSyncMDNHandler(), message, (RequestKeyStore) unsigned[1]).mdnBuilder.build();

      assertNull(mdn.getHashAlgorithm());
      assertTrue(mdn.getMdnHttpHeaders().get("Content-Type").startsWith("multipart/report"));
      MDNReport report = checkedReport(mdn);
      assertTrue(report.isProcessed());
      new MDNReportValidator().withDigest(message.getDigest()).validate(report);
    }
  }

  @Test
  void badSignatureOrWrongKeyGivesAnErrorMdnOrReachesNotifyError() throws Exception {
    AS2MessageBuilder signed = message("signed", RequestReceipt.SIGNED_REQUIRED);
    // Takes the finished signed body and changes one payload character inside the signed content,
    // so the signature no longer covers the bytes.
    byte[] signedBody = signed.getFinalisedAs2Message().asInputStream().readAllBytes();
    String changed = new String(signedBody, ISO_8859_1).replaceFirst("order 42", "order 43");
    RequestKeyStore wrongPartner = keys();
    // The receiver's own certificate stands as the partner's, so the sender's signature is checked
    // against the wrong public key.
    wrongPartner.setPartnerCertificate(receiverCertificate);
    RequestKeyStore wrongKey = keys();
    // The sender's private key does not match receiverCertificate, which the message was encrypted
    // for.
    wrongKey.setSelfPrivateKey(sender.getPrivateKey());
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    RequestKeyStore shorterKey = keys();
    // A fresh 1024-bit key, unrelated to the receiver certificate, is a second kind of wrong
    // decryption key.
    shorterKey.setSelfPrivateKey(generator.generateKeyPair().getPrivate());
    AS2MessageBuilder encrypted = message("encrypted", RequestReceipt.SIGNED_REQUIRED);
    AS2MessageBuilder all = message("all", RequestReceipt.SIGNED_REQUIRED);
    // Each row holds the builder whose headers are used, the body bytes to send, the key store,
    // and the disposition expected.
    Object[][] faults = {
        {signed, changed.getBytes(ISO_8859_1), keys(), DispositionType.PROCESSED_ERROR_AUTHENTICATION_FAILED},
        // Inside an encrypted part, the signature's failure keeps its own disposition.
        {all, all.getFinalisedAs2Message().asInputStream().readAllBytes(), wrongPartner,
            DispositionType.PROCESSED_ERROR_AUTHENTICATION_FAILED},
        {encrypted, encrypted.getFinalisedAs2Message().asInputStream().readAllBytes(), wrongKey,
            DispositionType.PROCESSED_ERROR_DECRYPTION_FAILED},
        {encrypted, encrypted.getFinalisedAs2Message().asInputStream().readAllBytes(), shorterKey,
            DispositionType.PROCESSED_ERROR_DECRYPTION_FAILED}};
    for (Object[] fault : faults) {
      // Headers come from the builder and the body from the row, so the altered body arrives under
      // the original headers.
      CaseInsensitiveMultiMap headers = headers((AS2MessageBuilder) fault[0]);
      DispositionType disposition = (DispositionType) fault[3];

      // Each handler gets its own ByteArrayInputStream, because reading the body consumes it.
      Outcome sync = receive(new ReceiveSyncMDNHandler(), headers, new ByteArrayInputStream((byte[]) fault[1]),
                             (RequestKeyStore) fault[2]);
      assertEquals(disposition, sync.disposition);
      MDN mdn = sync.mdnBuilder.build();
      assertFalse(mdn.isProcessed());
      MDNReport report = checkedReport(mdn);
      assertFalse(report.isProcessed());
      // The report text must carry the disposition's status description after "processed/error",
      // ending in CRLF.
      assertTrue(report.getReportText().contains("; processed/error: " + disposition.getStatusDescription() + "\r\n"),
                 report.getReportText());
      // An error MDN carries no MIC, so the sender's check leaves its disposition to be seen.
      new MDNReportValidator().withDigest(((AS2MessageBuilder) fault[0]).getDigest()).validate(report);

      Outcome none = receive(new ReceiveNoMDNHandler(), headers, new ByteArrayInputStream((byte[]) fault[1]),
                             (RequestKeyStore) fault[2]);
      // The no-MDN handler reports the fault only through notifyError. content stays null, and the
      // exception carries the same disposition the MDN would have had.
      assertNull(none.content);
      assertEquals(disposition, ((AS2ExtensionException) none.error).getDisposition());
    }
  }

  @Test
  void mdnOfAnotherMessageFailsUnlessItNamesAnUnknownTradingPartner() throws Exception {
    // A good MDN for one message is checked below against the digest of a different message, one
    // with the one-byte content "x".
    Outcome outcome = receive(new ReceiveSyncMDNHandler(), message("signed", RequestReceipt.SIGNED_REQUIRED), keys());
    AS2MessageBuilder other =
        builder("signed", RequestReceipt.SIGNED_REQUIRED).withContent(new ByteArrayInputStream(new byte[] {'x'})).build();

    MDNReport report = checkedReport(outcome.mdnBuilder.build());
    AS2ExtensionException mismatch =
        assertThrows(AS2ExtensionException.class, () -> new MDNReportValidator().withDigest(other.getDigest()).validate(report));
    // A MIC that matches neither digest fails validation as SIGNATURE_VERIFY.
    assertEquals(AS2ErrorType.SIGNATURE_VERIFY, mismatch.getType());

    // The same received info, answered with the unknown-trading-partner disposition, passes
    // validation against the unrelated digest.
    MDN unknownPartner = new AS2MDNBuilder(true, true).withRequestKeyStore(keys()).withReceiveMessageInfo(outcome.info)
        .withDispositionType(DispositionType.PROCESSED_ERROR_UNKNOWN_TRADING_PARTNER).withHeaders(true).build();
    new MDNReportValidator().withDigest(other.getDigest()).validate(checkedReport(unknownPartner));
  }

  @Test
  void mdnArrivingInShortReadsIsCheckedWhole() throws Exception {
    AS2MessageBuilder message = message("signed", RequestReceipt.SIGNED_REQUIRED);
    MDN mdn = receive(new ReceiveSyncMDNHandler(), message, keys()).mdnBuilder.build();
    // Passes at most one byte per read call, so parsing and the signature check must keep reading
    // until the end and not expect one read to fill the buffer.
    InputStream trickle = new FilterInputStream(mdn.getMdnMimePart().getContent()) {

      @Override
      public int read(byte[] bytes, int offset, int length) throws IOException {
        return super.read(bytes, offset, Math.min(length, 1));
      }
    };

    MDNReport report = checkedReport(mdn.getMdnHttpHeaders(), trickle);
    assertTrue(report.isProcessed());
    new MDNReportValidator().withDigest(message.getDigest()).validate(report);
  }

  @Test
  void micalgBeforeAnotherReceiptOptionStillGetsASignedMdn() throws Exception {
    AS2MessageBuilder message = message("signed", RequestReceipt.SIGNED_REQUIRED);
    CaseInsensitiveMultiMap headers = headers(message);
    // micalg comes before the protocol option here, with ", " separators. The handler must still
    // find sha-256 and sign the MDN with it.
    headers.put("Disposition-Notification-Options",
                "signed-receipt-micalg=optional, sha-256; signed-receipt-protocol=optional, pkcs7-signature");
    MDN mdn = receive(new ReceiveSyncMDNHandler(), headers, message.getFinalisedAs2Message().asInputStream(), keys())
        .mdnBuilder.build();

    assertEquals(HashAlgorithm.SHA256, mdn.getHashAlgorithm());
  }

  @Test
  void expiredPartnerCertificateFailsWhenTheKeyStoreValidatesExpiration() throws Exception {
    long now = System.currentTimeMillis();
    X500Name name = new X500Name("CN=Sender");
    // A certificate for the sender's public key, signed by the sender's key, valid from two hours
    // ago until one hour ago.
    X509Certificate expired = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
        BigInteger.TWO, new Date(now - 7200000), new Date(now - 3600000), name, sender.getCertificate().getPublicKey())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(sender.getPrivateKey())));
    AS2MessageBuilder message = message("signed", RequestReceipt.SIGNED_REQUIRED);
    RequestKeyStore lenient = keys(false);
    lenient.setPartnerCertificate(expired);
    // With expiration not validated, the expired certificate still verifies the signature and the
    // message is processed.
    assertEquals(DispositionType.PROCESSED, receive(new ReceiveSyncMDNHandler(), message, lenient).disposition);

    // With expiration validated, both the expired certificate and the same one wrapped in
    // ValidCertificate must fail authentication.
    for (X509Certificate partner : new X509Certificate[] {expired, new ValidCertificate(expired)}) {
      RequestKeyStore validating = keys(true);
      validating.setPartnerCertificate(partner);
      assertEquals(DispositionType.PROCESSED_ERROR_AUTHENTICATION_FAILED,
                   receive(new ReceiveSyncMDNHandler(), message, validating).disposition);
    }
  }

  @Test
  void reusedValidatorFailsAMessageWhoseMicalgDiffersFromItsSignature() throws Exception {
    AS2MessageBuilder message = message("signed", RequestReceipt.SIGNED_REQUIRED);
    byte[] body = message.getFinalisedAs2Message().asInputStream().readAllBytes();
    CaseInsensitiveMultiMap headers = headers(message);
    SignedMimeMultipartValidator validator =
        new SignedMimeMultipartValidator().withPublicKey(sender.getCertificate().getPublicKey());
    // The first validation passes, with micalg=sha-256 matching the signature.
    validator.validate((SignedMimeMultipart) new MimeParserController().parse(headers, new ByteArrayInputStream(body)));

    // Only the header's micalg changes; the body is the same bytes. Validation must fail even
    // though this validator instance already accepted the body once.
    headers.put("Content-Type", headers.get("Content-Type").replace("micalg=sha-256", "micalg=sha-512"));
    MimePart relabelled = new MimeParserController().parse(headers, new ByteArrayInputStream(body));
    assertThrows(AS2ExtensionException.class, () -> validator.validate((SignedMimeMultipart) relabelled));
  }

  /**
   * Filled in by the callback in receive. A field left null shows that its callback did not run:
   * for example, disposition is set only on the sync path. info carries the request in and is
   * later reused to build an MDN.
   */
  private static final class Outcome {

    ReceivedMessageInfo info = new ReceivedMessageInfo();
    byte[] content;
    SignedMimeMessageAttributes attributes;
    DispositionType disposition;
    AS2MDNBuilder mdnBuilder;
    Throwable error;
  }

  private static Outcome receive(ReceiveHandler handler, AS2MessageBuilder message, RequestKeyStore keys) {
    return receive(handler, headers(message), message.getFinalisedAs2Message().asInputStream(), keys);
  }

  private static CaseInsensitiveMultiMap headers(AS2MessageBuilder message) {
    CaseInsensitiveMultiMap headers = new CaseInsensitiveMultiMap();
    headers.putAll(message.getHeaders());
    return headers;
  }

  private static Outcome receive(ReceiveHandler handler, CaseInsensitiveMultiMap headers, InputStream body,
                                 RequestKeyStore keys) {
    Outcome outcome = new Outcome();
    outcome.info.setHttpHeaders(headers);
    outcome.info.setContent(body);
    // The outcome is returned as soon as handler.receive returns, so the tests rely on the
    // callback having run before then.
    handler.receive(keys, outcome.info, new ReceiveHandlerCallback() {

      @Override
      public void notifySyncMDNResult(InputStream content, SignedMimeMessageAttributes attributes,
                                      DispositionType disposition, MimePart part, AS2MDNBuilder mdnBuilder) {
        // The sync path records through the no-MDN path first and then adds the disposition.
        notifyNoMDNResult(content, attributes, part, mdnBuilder);
        outcome.disposition = disposition;
      }

      @Override
      public void notifyNoMDNResult(InputStream content, SignedMimeMessageAttributes attributes, MimePart part,
                                    AS2MDNBuilder mdnBuilder) {
        // The callback closes the content stream, as the interface requires of its receiver.
        // IOException is rethrown unchecked because the callback methods declare none.
        try (InputStream in = content) {
          outcome.content = in.readAllBytes();
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
        outcome.attributes = attributes;
        outcome.mdnBuilder = mdnBuilder;
      }

      @Override
      public void notifyError(Throwable exception, MimePart part) {
        outcome.error = exception;
      }
    });
    return outcome;
  }

  /**
   * What the sender does with an MDN: parse its headers and body, verify its signature with the
   * receiver's certificate when signed, and find the report.
   */
  private static MDNReport checkedReport(MDN mdn) throws IOException {
    return checkedReport(mdn.getMdnHttpHeaders(), mdn.getMdnMimePart().getContent());
  }

  /**
   * Signature checking happens only when the parsed part is multipart/signed; an unsigned MDN goes
   * straight to findMDNReport.
   */
  private static MDNReport checkedReport(Map<String, String> headers, InputStream content) throws IOException {
    MimePart part = new MimeParserController().parse(headers, content);
    if (part instanceof SignedMimeMultipart) {
      new SignedMimeMultipartValidator().withPublicKey(receiverCertificate.getPublicKey()).validate((SignedMimeMultipart) part);
    }
    return MDNReport.findMDNReport(part);
  }

  private static RequestKeyStore keys() {
    return keys(false);
  }

  /**
   * The receiver's private key and certificate serve both to decrypt and to sign MDNs, and the
   * sender's certificate is the partner's.
   */
  private static RequestKeyStore keys(boolean validateCertificateExpiration) {
    RequestKeyStore keys = new RequestKeyStore(validateCertificateExpiration);
    keys.setSelfPrivateKey(receiverKeys.getPrivate());
    keys.setSelfCertificate(receiverCertificate);
    keys.setPartnerCertificate(sender.getCertificate());
    keys.setSelfPrivateKeyForMDN(receiverKeys.getPrivate());
    keys.setSelfCertificateForMDN(receiverCertificate);
    return keys;
  }

  private static AS2MessageBuilder message(String kind, RequestReceipt receipt) {
    return builder(kind, receipt).build();
  }

  private static AS2MessageBuilder builder(String kind, RequestReceipt receipt) {
    AS2MessageBuilder builder = new AS2MessageBuilder().withSender("Sender A").withReceiver("PartnerB")
        .withRespondToEmail("mdn@a.example").withReceiptRequired(receipt).withMdnSignatureHashAlgorithm(HashAlgorithm.SHA256)
        .withMimeType("application/edi-x12").withFileName("order.edi").withContent(new ByteArrayInputStream(PAYLOAD))
        .withPrivateKey(sender.getPrivateKey()).withSelfCertificate(sender.getCertificate())
        .withPartnerCertificate(receiverCertificate);
    // Kind words combine: startsWith, equals and endsWith decide each layer on its own, so one
    // kind can turn on several layers.
    if (kind.startsWith("signed") || kind.equals("all")) {
      builder.withSignatureHashAlgorithm(HashAlgorithm.SHA256);
    }
    if (kind.equals("compressed") || kind.equals("all")) {
      builder.withCompression(AS2Compression.ZLIB);
    }
    if (kind.equals("encrypted") || kind.equals("all")) {
      builder.withEncryptionAlgorithm(EncryptionAlgorithm.AES256_CBC);
    }
    if (kind.endsWith("base64") || kind.endsWith("quoted-printable")) {
      // For "base64", indexOf(' ') is -1, so substring(0) is the whole kind. For "signed
      // quoted-printable" it yields "quoted-printable". The content type is propagated only in the
      // signed variant.
      builder.withPropagateContentType(kind.startsWith("signed"))
          .withContentTransferEncoding(EncodingType.findByCanonicalName(kind.substring(kind.indexOf(' ') + 1)));
    }
    return builder;
  }
}
