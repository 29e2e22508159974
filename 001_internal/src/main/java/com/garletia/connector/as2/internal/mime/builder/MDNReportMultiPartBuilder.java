/*
 * Produces a complete multipart/report MDN by handing off to two other builders and then to the
 * multipart base class. build() sets the report content type and writes a human-readable summary
 * from the stored message details. It wraps that summary as a 7bit text/plain part, then has
 * MDNMimePartBuilder create the disposition part from the same message ID, recipients, MIC and
 * disposition type. Both parts are added in that order, and super.build() adds the boundary and
 * streams them.
 */
package com.garletia.connector.as2.internal.mime.builder;

import com.garletia.connector.as2.internal.enums.EncodingType;
import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.mime.MimePart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.ZonedDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MDNReport MultiPart Builder
 * Class for building Mime MultiPart containing 2 MimeParts: the MDNReceipt and MDNMimePart
 * <p>
 * Builds a multipart/report with two parts: a plain-text summary followed by the
 * machine-readable disposition part.
 */
public class MDNReportMultiPartBuilder extends MimeMultipartBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(MDNReportMultiPartBuilder.class);

  private static final String TEXT_PLAIN = "text/plain";

  private String originalMessageId;
  private String originalRecipient;
  private String finalRecipient;
  private String fileName;
  private byte[] originalMic;
  private ZonedDateTime receivedDate;
  private HashAlgorithm originalMicAlg;
  private String fromName;
  private DispositionType dispositionType;

  public MDNReportMultiPartBuilder withOriginalMessageId(String messageId) {
    this.originalMessageId = messageId;
    return this;
  }

  public MDNReportMultiPartBuilder withFromPartnerName(String fromName) {
    this.fromName = fromName;
    return this;
  }

  public MDNReportMultiPartBuilder withOriginalRecipient(String originalRecipient) {
    this.originalRecipient = originalRecipient;
    return this;
  }

  public MDNReportMultiPartBuilder withFinalRecipient(String finalRecipient) {
    this.finalRecipient = finalRecipient;
    return this;
  }

  public MDNReportMultiPartBuilder withOriginalMic(byte[] originalMic) {
    this.originalMic = originalMic;
    return this;
  }

  public MDNReportMultiPartBuilder withOriginalMicAlg(HashAlgorithm originalMicAlg) {
    this.originalMicAlg = originalMicAlg;
    return this;
  }

  /**
   * Overrides the base setter only to store the name; no Content-Disposition header is set on the
   * multipart itself, and the name is given to the text part instead.
   */
  @Override
  public MDNReportMultiPartBuilder withFileName(String fileName) {
    this.fileName = fileName;
    return this;
  }

  public MDNReportMultiPartBuilder withReceiveDate(ZonedDateTime receivedDate) {
    this.receivedDate = receivedDate;
    return this;
  }

  public MDNReportMultiPartBuilder withDispositionType(DispositionType dispositionType) {
    this.dispositionType = dispositionType;
    return this;
  }

  @Override
  public MimePart build() {
    LOGGER.trace("Building MDNReport MultiPart Builder. With ContentType multipart/report");
    // Stored as the base Content-Type; MimeMultipartBuilder.build() later appends the boundary
    // parameter to it.
    super.withContentType("multipart/report; report-type=disposition-notification");

    // The disposition type must be set before build(), since its status is read directly here;
    // unlike MDNMimePartBuilder there is no PROCESSED default at this point.
    String status = dispositionType.getStatus();

    // Values are inserted with %s, so the received date appears in ZonedDateTime's toString form
    // and any unset value appears as "null". Only the status, not the modifier or description,
    // goes in this summary.
    final String mdnReplyContent = String.format(
                                                 "MDN for -\r\n" + "Message ID: %s\r\n" + "From: %s\r\n" + "To: %s\r\n"
                                                     + "Received on: %s\r\n" + "Status: %s\r\n"
                                                     + "Comment: This is not a guarantee that the message has been completely processed or understood by the receiving translator\r\n",
                                                 originalMessageId, fromName, finalRecipient, receivedDate, status);

    InputStream contentTxt = new ByteArrayInputStream(mdnReplyContent.getBytes());

    // First part of multipart par composed with contentTxt
    LOGGER.trace("Call ContentMimePartBuilder");
    MimePart mdnTextPart = new ContentMimePartBuilder()
        .withContent(contentTxt)
        .withContentType(TEXT_PLAIN)
        .withFileName(fileName)
        .withContentTransferEncoding(EncodingType.SEVEN_BIT)
        .build();
    // Part order matters: the summary is added first and the disposition part second, and the
    // multipart keeps that order in its content.
    super.withMimePart(mdnTextPart);

    // Second part. MDNMimePart
    LOGGER.trace("Call MDNMimePartBuilder");
    // The same original message ID and final recipient used in the summary are reused here, so
    // both parts describe the same message.
    MimePart mdn = new MDNMimePartBuilder()
        .withMessageId(originalMessageId)
        .withDigest(originalMic)
        .withDigestAlgorithm(originalMicAlg)
        .withFinalRecipient(finalRecipient)
        .withOriginalRecipient(originalRecipient)
        .withDispositionType(dispositionType)
        .build();
    super.withMimePart(mdn);

    LOGGER.trace("Call MimeMultipartBuilder");
    return super.build();
  }

}
