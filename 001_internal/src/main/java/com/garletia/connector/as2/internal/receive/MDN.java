package com.garletia.connector.as2.internal.receive;

import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.mime.MimePart;

import org.mule.runtime.api.util.MultiMap;

/**
 * A Message Disposition Notification built by AS2MDNBuilder: its MIME part, the HTTP headers to
 * send it with, and the MIC of the message it answers. Every field stays null (processed false)
 * until set.
 */
public class MDN {

  private MimePart mdnMimePart;
  private MultiMap<String, String> mdnHttpHeaders;
  private boolean processed;
  private String originalMessageId;
  private String originalMic;
  private HashAlgorithm originalMicAlgorithm;
  private HashAlgorithm hashAlgorithm;

  /**
   * The multipart/report, or the multipart/signed wrapping it when the MDN is signed.
   */
  public MimePart getMdnMimePart() {
    return mdnMimePart;
  }

  public void setMdnMimePart(MimePart mdnMimePart) {
    this.mdnMimePart = mdnMimePart;
  }

  public MultiMap<String, String> getMdnHttpHeaders() {
    return mdnHttpHeaders;
  }

  public void setMdnHttpHeaders(MultiMap<String, String> mdnHttpHeaders) {
    this.mdnHttpHeaders = mdnHttpHeaders;
  }

  public boolean isProcessed() {
    return processed;
  }

  public void setProcessed(boolean processed) {
    this.processed = processed;
  }

  public String getOriginalMessageId() {
    return originalMessageId;
  }

  public void setOriginalMessageId(String originalMessageId) {
    this.originalMessageId = originalMessageId;
  }

  /**
   * Base64 of the received message's digest.
   */
  public String getOriginalMic() {
    return originalMic;
  }

  public void setOriginalMic(String originalMic) {
    this.originalMic = originalMic;
  }

  public HashAlgorithm getOriginalMicAlgorithm() {
    return originalMicAlgorithm;
  }

  public void setOriginalMicAlgorithm(HashAlgorithm originalMicAlgorithm) {
    this.originalMicAlgorithm = originalMicAlgorithm;
  }

  /**
   * The algorithm the MDN is signed with; null for an unsigned MDN.
   */
  public HashAlgorithm getHashAlgorithm() {
    return hashAlgorithm;
  }

  public void setHashAlgorithm(HashAlgorithm hashAlgorithm) {
    this.hashAlgorithm = hashAlgorithm;
  }
}
