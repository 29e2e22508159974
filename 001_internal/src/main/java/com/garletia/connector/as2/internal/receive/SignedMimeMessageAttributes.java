/*
 * Plain carrier for details of a signed MIME message: the MIC value and algorithm, the content
 * type, the signed content as a resource, and an MDN. The receive handlers pass it unchanged to
 * their callback. Every field is null until its setter runs.
 */
package com.garletia.connector.as2.internal.receive;

import com.garletia.connector.as2.internal.stream.InputStreamResource;

/**
 * This class represents the info transferred in the mime message that contain the AS2 payload and it's signature.
 * 
 *
 */
public class SignedMimeMessageAttributes {

  private String mic;
  private String micAlg;
  private String contentType;
  /**
   * An InputStreamResource, unlike a raw stream, hands out an InputStream through asInputStream,
   * the way AS2MessageBuilder reads its saved signed part.
   */
  private InputStreamResource signedMimeContent;
  private MDN mdn;

  public MDN getMdn() {
    return mdn;
  }

  public void setMdn(MDN mdn) {
    this.mdn = mdn;
  }

  public String getMic() {
    return mic;
  }

  public void setMic(String mic) {
    this.mic = mic;
  }

  public String getMicAlg() {
    return micAlg;
  }

  public void setMicAlg(String micAlg) {
    this.micAlg = micAlg;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public InputStreamResource getSignedMimeContent() {
    return signedMimeContent;
  }

  public void setSignedMimeContent(InputStreamResource signedMimeContent) {
    this.signedMimeContent = signedMimeContent;
  }

}
