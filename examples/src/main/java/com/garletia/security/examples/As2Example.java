package com.garletia.security.examples;

import com.garletia.connector.as2.internal.crypto.AS2PEMParser;
import com.garletia.connector.as2.internal.enums.AS2Compression;
import com.garletia.connector.as2.internal.enums.EncryptionAlgorithm;
import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.enums.RequestReceipt;
import com.garletia.connector.as2.internal.send.AS2MessageBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Builds a signed, compressed and encrypted AS2 message of a file and prints its HTTP headers and
 * the size of its body.
 * <p>
 * Arguments: payload file, sender PEM (certificate and private key), receiver PEM (certificate).
 */
public class As2Example {

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("usage: As2Example <payload file> <sender PEM> <receiver PEM>");
      System.exit(2);
    }
    Path payload = Path.of(args[0]);
    AS2PEMParser sender = readPem(args[1]);
    AS2PEMParser receiver = readPem(args[2]);

    AS2MessageBuilder message = buildMessage(payload, sender, receiver);
    message.getHeaders().forEach((name, value) -> System.out.println(name + ": " + value));
    System.out.println();
    System.out.println("body: " + size(message.getFinalisedAs2Message().asInputStream()) + " bytes");
    System.out.println("MIC: " + Base64.getEncoder().encodeToString(message.getDigest().getHash()) + ", "
        + message.getDigest().getAlgorithmForheader());
  }

  static AS2PEMParser readPem(String file) throws Exception {
    return new AS2PEMParser().withPemContent(Files.readString(Path.of(file))).build();
  }

  /**
   * Signs with the sender's key (SHA-256), compresses, and encrypts for the receiver's certificate
   * (AES-256), asking for a signed MDN.
   */
  static AS2MessageBuilder buildMessage(Path payload, AS2PEMParser sender, AS2PEMParser receiver) throws Exception {
    return new AS2MessageBuilder()
        .withSender("Example Sender")
        .withReceiver("Example Receiver")
        .withRespondToEmail("as2@sender.example")
        .withSubject("AS2 example")
        .withFileName(payload.getFileName().toString())
        .withMimeType("application/octet-stream")
        .withContent(new ByteArrayInputStream(Files.readAllBytes(payload)))
        .withPrivateKey(sender.getPrivateKey())
        .withSelfCertificate(sender.getCertificateWithExpirationValidation())
        .withPartnerCertificate(receiver.getCertificateWithExpirationValidation())
        .withSignatureHashAlgorithm(HashAlgorithm.SHA256)
        .withCompression(AS2Compression.ZLIB)
        .withEncryptionAlgorithm(EncryptionAlgorithm.AES256_CBC)
        .withReceiptRequired(RequestReceipt.SIGNED_REQUIRED)
        .withMdnSignatureHashAlgorithm(HashAlgorithm.SHA256)
        .build();
  }

  private static long size(InputStream body) throws Exception {
    try (InputStream in = body) {
      return in.transferTo(OutputStream.nullOutputStream());
    }
  }
}
