/*
 * Assembles the machine-readable disposition part of an MDN from values set through the fluent
 * with* setters. build() fixes the part's Content-Type and transfer-encoding headers and works out
 * the disposition text and the optional Received-Content-MIC line. It then joins all fields into
 * one CRLF-terminated string that becomes the part's content stream. Nothing is validated: a field
 * left null is written as the text "null" by string concatenation.
 */
package com.garletia.connector.as2.internal.mime.builder;

import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.mime.MimePart;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MDN MimePart Builder
 * Class for building MimePart containing Message Disposition Notification
 * <p>
 * Builds the message/disposition-notification body part of an MDN. Each field line ends with
 * CRLF, and a blank line closes the field block.
 */
public class MDNMimePartBuilder extends MimePartBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(MDNMimePartBuilder.class);

  private static final String SEVEN_BIT = "7bit";
  private static final String REPORTING_UA_MULE4_AS2 = "Reporting-UA: Mulesoft AS2 connector\r\n";
  private static final String RFC_822 = "rfc822;";
  private static final String RECEIVED_CONTENT_MIC = "Received-Content-MIC";
  private static final String ORIGINAL_RECIPIENT = "Original-Recipient";
  private static final String FINAL_RECIPIENT = "Final-Recipient";
  private static final String ORIGINAL_MESSAGE_ID = "Original-Message-ID";
  private static final String DISPOSITION = "Disposition";

  private byte[] digest;
  private String originalRecipient;
  private String finalRecipient;
  private String messageId;
  private HashAlgorithm digestAlgorithm;
  private DispositionType dispositionType;

  public MDNMimePartBuilder withOriginalRecipient(String originalRecipient) {
    this.originalRecipient = originalRecipient;
    return this;
  }

  public MDNMimePartBuilder withFinalRecipient(String finalRecipient) {
    this.finalRecipient = finalRecipient;
    return this;
  }

  public MDNMimePartBuilder withMessageId(String messageId) {
    this.messageId = messageId;
    return this;
  }

  public MDNMimePartBuilder withDigest(byte[] digest) {
    this.digest = digest;
    return this;
  }

  public MDNMimePartBuilder withDigestAlgorithm(HashAlgorithm digestAlgorithm) {
    this.digestAlgorithm = digestAlgorithm;
    return this;
  }

  public MDNMimePartBuilder withDispositionType(DispositionType dispositionType) {
    this.dispositionType = dispositionType;
    return this;
  }

  @Override
  public MimePart build() {
    LOGGER.trace("Building MDN MimePart...");
    MimePart mimePart = new MimePart();
    // Set with put after construction, so these two values replace any Content-Type or
    // transfer-encoding given earlier through the base-class setters.
    headers.put("Content-Type", "message/disposition-notification");
    headers.put("Content-Transfer-Encoding", SEVEN_BIT);
    mimePart.setHeaders(headers);

    String receivedContentMic = "";
    // The MIC line is written only when both the digest and its algorithm are set; otherwise the
    // field is left out. The digest is Base64 encoded, so a 20-byte digest becomes 28 characters,
    // followed by a comma and the algorithm's header name.
    if (digest != null && digestAlgorithm != null) {
      receivedContentMic = RECEIVED_CONTENT_MIC + ": " + Base64.getEncoder().encodeToString(digest) + ", "
          + digestAlgorithm.getAlgorithmForheader() + "\r\n";
    }

    // A missing disposition type defaults to PROCESSED, and the field keeps that value, so later
    // builds on this instance also report PROCESSED.
    if (dispositionType == null) {
      dispositionType = DispositionType.PROCESSED;
    }
    String statusModifierDescription = "";

    // Non-PROCESSED types carry a modifier: a type with status S, modifier M and description D is
    // written as "S/M: D", while PROCESSED is written as its bare status.
    if (dispositionType != DispositionType.PROCESSED) {
      statusModifierDescription =
          dispositionType.getStatus() + "/" + dispositionType.getStatusModifier() + ": "
              + dispositionType.getStatusDescription();
    } else {
      statusModifierDescription = dispositionType.getStatus();
    }

    // A final CRLF follows the last field (the MIC line when present), leaving an empty line that
    // ends the field block.
    final String mdnContent =
        REPORTING_UA_MULE4_AS2 + ORIGINAL_RECIPIENT + ": " + RFC_822 + " " + originalRecipient + "\r\n"
            + FINAL_RECIPIENT + ": " + RFC_822 + " " + finalRecipient + "\r\n" + ORIGINAL_MESSAGE_ID + ": "
            + messageId + "\r\n" + DISPOSITION + ": automatic-action/MDN-sent-automatically; "
            + statusModifierDescription + "\r\n" + receivedContentMic + "\r\n";

    content = new ByteArrayInputStream(mdnContent.getBytes());
    mimePart.setContent(content);

    return mimePart;
  }
}
