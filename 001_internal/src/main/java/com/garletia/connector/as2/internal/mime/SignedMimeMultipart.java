package com.garletia.connector.as2.internal.mime;

import com.garletia.connector.as2.internal.crypto.AS2Digest;
import com.garletia.connector.as2.internal.stream.InputStreamResource;

/**
 * Multipart/signed MIME Part representation with PKCS7 Signature.
 *
 */
public class SignedMimeMultipart extends MimePart {

  /**
   * Must already be initialised when set, so getHash() can be read without consuming content
   * again.
   */
  private AS2Digest contentDigest;
  private byte[] pkcs7Signature;
  private InputStreamResource signedMimeContent;

  public AS2Digest getContentDigest() {
    return contentDigest;
  }

  public byte[] getPKCS7Signature() {
    return pkcs7Signature;
  }

  /**
   * Sets the AS2Digest for the signed mime part.
   * <p>
   * It must be initialized, meaning all resources have been consumed and the
   * {@link AS2Digest#getHash()} can be returned.
   * </p>
   *
   * @param contentDigest
   */
  public void setContentDigest(AS2Digest contentDigest) {
    this.contentDigest = contentDigest;
  }

  public void setPkcs7Signature(byte[] pkcs7Signature) {
    this.pkcs7Signature = pkcs7Signature;
  }

  /**
   * Returns the resource used to create the S/MIME message which is referenced by
   * this MimePart.
   *
   * @return InputStreamResource
   */
  public InputStreamResource getSignedMimeContent() {
    return signedMimeContent;
  }

  /**
   * Sets the resource used to create the S/MIME message which is referenced by
   * this MimePart.
   *
   * @param sMimeContent
   */
  public void setSignedMimeMessage(InputStreamResource sMimeContent) {
    this.signedMimeContent = sMimeContent;
  }

  /**
   * Only the signed content holds a releasable resource. The digest and signature bytes need no
   * cleanup, and the null check covers parts where setSignedMimeMessage was never called.
   */
  @Override
  protected void clearAditionalResource() {
    if (signedMimeContent != null) {
      signedMimeContent.clearResource();
    }
  }
}
