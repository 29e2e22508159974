/*
 * Contract for multipart signatures: sign produces a signed multipart, and on receipt isSigned,
 * getSignedContent and validateSignature read that multipart back and report on its signers.
 */
package com.garletia.connectors.rosettanet.extension.crypto.signature;

import com.garletia.connectors.rosettanet.extension.crypto.signature.MultiPartCryptoSigner.ValidationInformation;

import java.util.List;

import javax.mail.internet.MimeMultipart;

/**
 * Signs multipart messages and verifies their signatures.
 */
public interface CryptoSigner {

  MimeMultipart sign(MimeMultipart mp);

  boolean isSigned(MimeMultipart mimemp);

  MimeMultipart getSignedContent(MimeMultipart mimemp);

  List<ValidationInformation> validateSignature(MimeMultipart mimemp);
}
