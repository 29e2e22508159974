/*
 * Round-trips a signed multipart through bytes. main attaches each file argument as a body part,
 * signs the multipart with MultiPartCryptoSigner and writes it out. It then rebuilds a
 * MimeMultipart from those bytes and the signed content type. Last, it asks the same signer
 * whether the result is signed, which parts are signed and which keystore aliases verify it.
 */
package com.garletia.security.examples;

import com.garletia.connectors.rosettanet.extension.crypto.signature.MultiPartCryptoSigner;
import com.garletia.connectors.rosettanet.extension.crypto.signature.MultiPartCryptoSigner.ValidationInformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyStore;
import java.util.List;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Signs a multipart of the given files with the key under an alias of a keystore, prints the signed
 * message, reads it back from its bytes and validates it.
 * <p>
 * Arguments: keystore path, password, alias, one or more files.
 */
public class MultipartSignatureExample {

  public static void main(String[] args) throws Exception {
    if (args.length < 4) {
      System.err.println("usage: MultipartSignatureExample <keystore> <password> <alias> <file>...");
      System.exit(2);
    }
    char[] password = args[1].toCharArray();
    // KeyStore.getInstance(File, char[]) works out the keystore type from the file; the same
    // password is later passed to the signer.
    KeyStore keyStore = KeyStore.getInstance(new File(args[0]), password);

    MimeMultipart message = new MimeMultipart();
    // Arguments from the fourth on are the files, one body part each.
    for (int i = 3; i < args.length; i++) {
      MimeBodyPart part = new MimeBodyPart();
      part.attachFile(args[i]);
      message.addBodyPart(part);
    }

    MultiPartCryptoSigner signer = new MultiPartCryptoSigner(keyStore, args[2], password);
    MimeMultipart signed = signer.sign(message);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    signed.writeTo(bytes);
    System.out.println("Content-Type: " + signed.getContentType());
    System.out.println();
    System.out.println(bytes.toString("ISO-8859-1"));

    // The content type carries the boundary, so it has to be passed with the bytes for the parts
    // to be split again.
    MimeMultipart received = new MimeMultipart(new ByteArrayDataSource(bytes.toByteArray(), signed.getContentType()));
    System.out.println("signed: " + signer.isSigned(received));
    MimeMultipart content = signer.getSignedContent(received);
    System.out.println("signed parts: " + content.getCount());
    List<ValidationInformation> infos = signer.validateSignature(received);
    // An empty list means no alias verified the signature; otherwise each verifying alias is
    // printed.
    if (infos.isEmpty()) {
      System.out.println("no keystore certificate verifies the signature");
    }
    for (ValidationInformation info : infos) {
      System.out.println("signature verified by alias: " + info.getCertificateAlias());
    }
  }
}
