/*
 * Runs both ends of an AS2 exchange in one process, with no network in between. main reads the
 * payload and the two PEM files and builds the outgoing message with buildMessage. receive then
 * copies that message's headers and finalised body into a ReceivedMessageInfo, and a
 * ReceiveHandler reports the outcome to the Received callback. The MDN builder from the sync pass
 * is built into an MDN and passed to checkMdn, which parses and validates it the way the sender
 * would. The RequestKeyStore filled in main is shared by both receive passes.
 */
package com.garletia.security.examples;

import com.garletia.connector.as2.internal.crypto.AS2PEMParser;
import com.garletia.connector.as2.internal.enums.AS2Compression;
import com.garletia.connector.as2.internal.enums.EncodingType;
import com.garletia.connector.as2.internal.enums.EncryptionAlgorithm;
import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.enums.RequestReceipt;
import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.mime.MDNReport;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.mime.MimePartFinder;
import com.garletia.connector.as2.internal.mime.SignedMimeMultipart;
import com.garletia.connector.as2.internal.mime.builder.AS2MDNBuilder;
import com.garletia.connector.as2.internal.mime.parse.MimeParserController;
import com.garletia.connector.as2.internal.mime.validate.MDNReportValidator;
import com.garletia.connector.as2.internal.mime.validate.SignedMimeMultipartValidator;
import com.garletia.connector.as2.internal.receive.MDN;
import com.garletia.connector.as2.internal.receive.ReceiveHandler;
import com.garletia.connector.as2.internal.receive.ReceiveHandlerCallback;
import com.garletia.connector.as2.internal.receive.ReceiveNoMDNHandler;
import com.garletia.connector.as2.internal.receive.ReceiveSyncMDNHandler;
import com.garletia.connector.as2.internal.receive.ReceivedMessageInfo;
import com.garletia.connector.as2.internal.receive.RequestKeyStore;
import com.garletia.connector.as2.internal.receive.SignedMimeMessageAttributes;
import com.garletia.connector.as2.internal.send.AS2MessageBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;

/**
 * Builds a signed, compressed and encrypted AS2 message of a file and prints its HTTP headers and
 * the size of its body. The receiver then receives it with ReceiveSyncMDNHandler: the example prints
 * the payload received, the MDN's headers and text, and checks the MDN as the sender would. Last, a
 * message asking for no MDN goes through ReceiveNoMDNHandler.
 * <p>
 * Arguments: payload file, sender PEM (certificate and private key), receiver PEM (certificate and
 * private key), and optionally a content transfer encoding (base64 or quoted-printable).
 */
public class As2Example {

  public static void main(String[] args) throws Exception {
    // Fewer than three arguments exits with status 2 before any file is read; the fourth argument
    // is optional.
    if (args.length < 3) {
      System.err.println("usage: As2Example <payload file> <sender PEM> <receiver PEM> [base64|quoted-printable]");
      System.exit(2);
    }
    Path payload = Path.of(args[0]);
    AS2PEMParser sender = readPem(args[1]);
    AS2PEMParser receiver = readPem(args[2]);
    // Without a fourth argument the encoding stays null, and that null is passed unchanged to
    // withContentTransferEncoding.
    EncodingType encoding = args.length > 3 ? EncodingType.findByCanonicalName(args[3]) : null;

    // SIGNED_REQUIRED asks the receiver for a signed MDN, whose signature checkMdn later verifies
    // with the receiver's public key.
    AS2MessageBuilder message = buildMessage(payload, sender, receiver, RequestReceipt.SIGNED_REQUIRED, encoding);
    message.getHeaders().forEach((name, value) -> System.out.println(name + ": " + value));
    System.out.println();
    // The finalised body is streamed into a null sink only to count its bytes, and size closes the
    // stream afterwards.
    System.out.println("body: " + size(message.getFinalisedAs2Message().asInputStream(false)) + " bytes");
    // This MIC is the value checkMdn later compares with the MIC reported in the MDN.
    System.out.println("MIC: " + Base64.getEncoder().encodeToString(message.getDigest().getHash()) + ", "
        + message.getDigest().getAlgorithmForheader());

    // The receiver's side: its own key and certificate (also for signing the MDN), the sender's
    // certificate as partner.
    RequestKeyStore keys = new RequestKeyStore();
    keys.setSelfPrivateKey(receiver.getPrivateKey());
    keys.setSelfCertificate(receiver.getCertificate());
    keys.setSelfPrivateKeyForMDN(receiver.getPrivateKey());
    keys.setSelfCertificateForMDN(receiver.getCertificate());
    keys.setPartnerCertificate(sender.getCertificate());
    // The original bytes are kept so that printPayload can compare them with what each handler
    // delivers.
    byte[] sent = Files.readAllBytes(payload);

    System.out.println();
    System.out.println("== received with ReceiveSyncMDNHandler");
    // The sync handler stores a disposition and an MDN builder in the callback; if it fails, the
    // failure lands in the callback's error field instead.
    Received sync = receive(new ReceiveSyncMDNHandler(), message, keys);
    printPayload(sync, sent);
    System.out.println("disposition: " + sync.disposition);
    // The MDN is built only after receive has returned, from the builder the handler passed to
    // notifySyncMDNResult.
    MDN mdn = sync.mdnBuilder.build();
    System.out.println("-- MDN headers");
    mdn.getMdnHttpHeaders().forEach((name, value) -> System.out.println(name + ": " + value));
    checkMdn(mdn, message, receiver);

    System.out.println();
    System.out.println("== received with ReceiveNoMDNHandler (a message asking for no MDN)");
    // A second message is built with RequestReceipt.NONE for ReceiveNoMDNHandler, and only its
    // payload is printed.
    printPayload(receive(new ReceiveNoMDNHandler(),
                         buildMessage(payload, sender, receiver, RequestReceipt.NONE, encoding), keys), sent);
  }

  /**
   * Reads the whole PEM file as text and lets AS2PEMParser pull out the certificate and private
   * key that both sides use.
   */
  static AS2PEMParser readPem(String file) throws Exception {
    return new AS2PEMParser().withPemContent(Files.readString(Path.of(file))).build();
  }

  /**
   * Signs with the sender's key (SHA-256), compresses, and encrypts for the receiver's certificate
   * (AES-256); a signed MDN (SHA-256) is asked when the receipt is SIGNED_REQUIRED.
   */
  static AS2MessageBuilder buildMessage(Path payload, AS2PEMParser sender, AS2PEMParser receiver, RequestReceipt receipt,
                                        EncodingType encoding)
      throws Exception {
    // The payload is read again for each message, so every built message gets its own content
    // stream.
    return new AS2MessageBuilder()
        .withSender("Example Sender")
        .withReceiver("Example Receiver")
        .withRespondToEmail("as2@sender.example")
        .withSubject("AS2 example")
        .withFileName(payload.getFileName().toString())
        .withMimeType("application/octet-stream")
        .withContentTransferEncoding(encoding)
        .withContent(new ByteArrayInputStream(Files.readAllBytes(payload)))
        .withPrivateKey(sender.getPrivateKey())
        .withSelfCertificate(sender.getCertificateWithExpirationValidation())
        .withPartnerCertificate(receiver.getCertificateWithExpirationValidation())
        .withSignatureHashAlgorithm(HashAlgorithm.SHA256)
        .withCompression(AS2Compression.ZLIB)
        .withEncryptionAlgorithm(EncryptionAlgorithm.AES256_CBC)
        .withReceiptRequired(receipt)
        .withMdnSignatureHashAlgorithm(HashAlgorithm.SHA256)
        .build();
  }

  /**
   * What the sender does with the MDN: parses its headers and body, verifies its signature with
   * the receiver's certificate, and checks the MIC of its report against the message's digest.
   */
  private static void checkMdn(MDN mdn, AS2MessageBuilder message, AS2PEMParser receiver) throws IOException {
    // The MDN's HTTP headers carry its content type, and so its multipart boundary, which is
    // needed to parse the body back into a tree of parts.
    MimePart part = new MimeParserController().parse(mdn.getMdnHttpHeaders(), mdn.getMdnMimePart().getContent());
    // Finds a text/plain part in the tree; the null check skips any part that has no Content-Type.
    MimePart text = new MimePartFinder<>(p -> p.getHeaders().getContentType() != null
        && p.getHeaders().getContentType().startsWith("text/plain")).find(part);
    MDNReport report = MDNReport.findMDNReport(part);
    System.out.println("-- MDN text");
    // ISO-8859-1 maps each byte to exactly one char, so any bytes print without a decoding error.
    System.out.print(new String(text.getContent().readAllBytes(), StandardCharsets.ISO_8859_1));
    System.out.println("-- MDN report");
    // The first two characters of the report text are dropped before it is printed.
    System.out.print(report.getReportText().substring(2));
    try {
      // Only a signed MDN is verified; an unsigned one still goes on to the report check below.
      if (part instanceof SignedMimeMultipart) {
        new SignedMimeMultipartValidator().withPublicKey(receiver.getPublicKey()).validate((SignedMimeMultipart) part);
        System.out.println("MDN signature: verified with the receiver's certificate");
      } else {
        System.out.println("MDN signature: none");
      }
      // The report is checked against the digest computed when the message was built, and the
      // alternative digest is supplied as well.
      new MDNReportValidator().withDigest(message.getDigest()).withAlternativeDigest(message.getAlternativeDigest())
          .validate(report);
      System.out.println("MDN check: passed (processed " + report.isProcessed() + ", MIC matches the message's digest)");
    } catch (AS2ExtensionException e) {
      System.out.println("MDN check: failed (" + e.getType() + "): " + e.getMessage());
    }
  }

  /**
   * When the handler reported an error, the error is printed in place of the payload and no
   * comparison is made.
   */
  private static void printPayload(Received received, byte[] sent) {
    if (received.error != null) {
      System.out.println("error: " + received.error);
      return;
    }
    // Only the first line of the payload is shown; an empty payload gives an empty string.
    String firstLine = new String(received.content, StandardCharsets.ISO_8859_1).lines().findFirst().orElse("");
    // Arrays.equals compares the lengths and every byte, so signing, compression and encryption
    // must round-trip exactly for "same as sent" to print.
    System.out.println("payload received: " + received.fileName + ", " + received.content.length + " bytes, "
        + (Arrays.equals(sent, received.content) ? "same as sent" : "DIFFERENT from what was sent")
        + "; first line: " + firstLine);
  }

  /**
   * Hands the message to a handler as a listener would: its HTTP headers and its body.
   */
  private static Received receive(ReceiveHandler handler, AS2MessageBuilder message, RequestKeyStore keys) {
    // A case-insensitive map lets the handler look headers up whatever their case, as HTTP headers
    // can arrive.
    CaseInsensitiveMultiMap headers = new CaseInsensitiveMultiMap();
    headers.putAll(message.getHeaders());
    ReceivedMessageInfo info = new ReceivedMessageInfo();
    info.setHttpHeaders(headers);
    // This body comes from asInputStream with no argument, unlike the byte count in main.
    info.setContent(message.getFinalisedAs2Message().asInputStream());
    Received received = new Received();
    // The callback's fields and info's file name are read as soon as handler.receive returns.
    handler.receive(keys, info, received);
    received.fileName = info.getFileName();
    return received;
  }

  /**
   * The callback: keeps what the handler hands on.
   */
  private static class Received implements ReceiveHandlerCallback {

    /**
     * The payload the handler passed on, read fully from its stream.
     */
    byte[] content;
    String fileName;
    DispositionType disposition;
    /**
     * Stays null if only notifyError was called; main builds the MDN from it after the sync pass.
     */
    AS2MDNBuilder mdnBuilder;
    /**
     * Stays null unless notifyError was called; printPayload checks it first.
     */
    Throwable error;

    @Override
    public void notifySyncMDNResult(InputStream content, SignedMimeMessageAttributes attributes,
                                    DispositionType dispositionType, MimePart receivedMimePart, AS2MDNBuilder mdnBuilder) {
      // The sync path records the disposition, then reuses the no-MDN path to store the content
      // and the builder.
      disposition = dispositionType;
      notifyNoMDNResult(content, attributes, receivedMimePart, mdnBuilder);
    }

    @Override
    public void notifyNoMDNResult(InputStream content, SignedMimeMessageAttributes attributes, MimePart receivedMimePart,
                                  AS2MDNBuilder mdnBuilder) {
      // try-with-resources closes the handler's stream once it has been read. An IOException is
      // rethrown unchecked because these callback methods declare no checked exceptions.
      try (InputStream in = content) {
        this.content = in.readAllBytes();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      this.mdnBuilder = mdnBuilder;
    }

    @Override
    public void notifyError(Throwable exception, MimePart receivedMimePart) {
      error = exception;
    }
  }

  /**
   * Counts the bytes by transferring them into a null sink, then closes the stream.
   */
  private static long size(InputStream body) throws Exception {
    try (InputStream in = body) {
      return in.transferTo(OutputStream.nullOutputStream());
    }
  }
}
