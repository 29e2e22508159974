/*
 * Holds the fields of a disposition-notification report: the recipients, the original message id,
 * the returned MIC with its digest algorithm, the report text and a processed flag. findMDNReport
 * runs MimePartFinder over a MIME tree, checking the given part first and then its children
 * depth-first. It returns the first part whose Content-Type starts with
 * message/disposition-notification, typed as MDNReport, or null when no part matches.
 */
package com.garletia.connector.as2.internal.mime;

import com.garletia.connector.as2.internal.enums.HashAlgorithm;

import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.mule.runtime.api.util.MultiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MDNReport extends MimePart {

  private static final String MESSAGE_DISPOSITION_NOTIFICATION = "message/disposition-notification";

  private static final Logger logger = LoggerFactory.getLogger(MDNReport.class);

  private String originalRecipient;
  private String finalRecipient;
  private String originalMessageId;
  private String receivedContentMic;
  private String reportText;
  /**
   * Stays false until setProcessed is called.
   */
  private boolean processed;
  /**
   * Each key maps to a list of values; the setter keeps the given map itself.
   */
  private MultiMap<String, List<String>> dispositionNotificationContent;
  private HashAlgorithm digestAlgorithm;

  /**
   * The given part must have non-null headers, because its Content-Type is read for logging before
   * the search starts.
   */
  public static MDNReport findMDNReport(MimePart mimePart) {
    String contType = mimePart.getHeaders().getContentType();
    logger.trace("Entering the MDNReport.findMDNReport(mimePart)\nContent-Type from mimePart is '" + contType + "'");
    // The match ignores case and allows parameters after the type, so
    // "Message/Disposition-Notification; charset=x" matches. Parts with no Content-Type are
    // skipped instead of causing a failure.
    return new MimePartFinder<MDNReport>(mp -> mp.getHeaders().getContentType() != null
        && mp.getHeaders().getContentType().toLowerCase().startsWith(MESSAGE_DISPOSITION_NOTIFICATION)).find(mimePart);
  }

  /**
   * The MIME decoder skips line breaks in the MIC. Malformed Base64, or no MIC at all (an error
   * MDN has none), gives null instead of an exception.
   */
  public byte[] getDecodedReceivedContentMIC() {
    try {
      byte[] receivedContentMic = Base64.getMimeDecoder().decode(Objects.toString(getReceivedContentMic(), ""));
      // An empty decode, for example from a blank or whitespace-only MIC, is also reported as
      // null, so callers only ever see a non-empty array or null.
      return receivedContentMic.length == 0 ? null : receivedContentMic;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public String getReceivedContentMic() {
    return receivedContentMic;
  }

  public void setDispositionNotificationContent(MultiMap<String, List<String>> dispositionNotificationContent) {
    this.dispositionNotificationContent = dispositionNotificationContent;
  }

  public MultiMap<String, List<String>> getDispositionNotificationContent() {
    return dispositionNotificationContent;
  }


  public void setReceivedContentMic(String receivedContentMic) {
    this.receivedContentMic = receivedContentMic;
  }

  public HashAlgorithm getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public void setDigestAlgorithm(HashAlgorithm digestAlgorithm) {
    this.digestAlgorithm = digestAlgorithm;
  }

  public boolean isProcessed() {
    return processed;
  }

  public void setProcessed(boolean processed) {
    this.processed = processed;
  }

  public void setOriginalMessageId(String originalMessageId) {
    this.originalMessageId = originalMessageId;
  }

  public String getOriginalMessageId() {
    return originalMessageId;
  }

  public String getOriginalRecipient() {
    return originalRecipient;
  }

  public void setOriginalRecipient(String originalRecipient) {
    this.originalRecipient = originalRecipient;
  }

  public String getFinalRecipient() {
    return finalRecipient;
  }

  public void setFinalRecipient(String finalRecipient) {
    this.finalRecipient = finalRecipient;
  }

  public String getReportText() {
    return reportText;
  }

  public void setReportText(String reportText) {
    this.reportText = reportText;
  }
}
