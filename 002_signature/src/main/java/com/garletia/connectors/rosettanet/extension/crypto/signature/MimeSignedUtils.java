package com.garletia.connectors.rosettanet.extension.crypto.signature;

import com.garletia.connectors.rosettanet.extension.internal.rnif.MimeUtils;

import javax.mail.internet.MimeMultipart;

import org.bouncycastle.shaded.mail.smime.SMIMESigned;

/**
 * Reads S/MIME multipart/signed messages.
 */
public class MimeSignedUtils {

  private MimeSignedUtils() {}

  /**
   * @return the signed message of a multipart/signed, or null for any other multipart.
   */
  public static SMIMESigned getSigned(MimeMultipart mp) {
    if (!mp.getContentType().toLowerCase().startsWith("multipart/signed")) {
      return null;
    }
    return MimeUtils.runJavaMail(() -> {
      try {
        return new SMIMESigned(mp);
      } catch (Exception e) {
        throw new RuntimeException("Error reading signed message", e);
      }
    });
  }

  /**
   * @return the multipart that was signed, or null when the message is not signed.
   */
  public static MimeMultipart getSignedContent(MimeMultipart mp) {
    SMIMESigned signed = getSigned(mp);
    if (signed == null) {
      return null;
    }
    return MimeUtils.runJavaMail(() -> {
      try {
        return (MimeMultipart) signed.getContent().getContent();
      } catch (Exception e) {
        throw new RuntimeException("Error reading signed content", e);
      }
    });
  }
}
