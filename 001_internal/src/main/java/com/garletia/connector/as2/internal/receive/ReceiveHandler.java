package com.garletia.connector.as2.internal.receive;

import com.garletia.connector.as2.internal.crypto.ValidCertificate;
import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.mime.SignedMimeMultipart;
import com.garletia.connector.as2.internal.mime.builder.BoundaryIdentifierGeneratorFactory;
import com.garletia.connector.as2.internal.mime.parse.MimeParserController;
import com.garletia.connector.as2.internal.mime.validate.SignedMimeMultipartValidator;
import com.garletia.connector.as2.internal.utils.AS2FipsUtil;
import com.garletia.connector.as2.internal.utils.AS2PatternMatchers;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives an AS2 request: decrypts, decompresses and parses it, verifies the partner's signature,
 * takes the MIC and hands the payload on. Subclasses decide how the outcome is answered: with a
 * synchronous MDN or without one.
 */
public abstract class ReceiveHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReceiveHandler.class);

  /**
   * Passed to the AS2MDNBuilder: whether the MDN subject names the received Message-ID, and
   * whether the MDN Message-ID names the partners.
   */
  protected boolean useSourceIdForMdnResponse = true;
  protected boolean useServerInfoForMdnResponse = true;

  private final BoundaryIdentifierGeneratorFactory boundaryIdentifierGeneratorFactory =
      new BoundaryIdentifierGeneratorFactory();

  /**
   * Handles one request. messageInfo holds its HTTP headers and body; on success it then holds the
   * payload, its file name, the digest (MIC) and the MDN signing algorithm asked for, and
   * notifyResultMDN is called. A signature is checked with the partner's certificate, and so is that
   * certificate's validity period when the key store asks for it. On a fault doErrorMdnResponse is
   * called with the fault's disposition.
   */
  public void receive(RequestKeyStore requestKeyStore, ReceivedMessageInfo messageInfo, ReceiveHandlerCallback callback) {
    CaseInsensitiveMultiMap httpHeaders = messageInfo.getHttpHeaders();
    SignedMimeMessageAttributes signedMimeMessageAttributes = new SignedMimeMessageAttributes();
    MimePart receivedMimePart = null;
    try {
      HashAlgorithm mdnSigningAlgorithm =
          AS2PatternMatchers.findMicAlgorithmFrom(httpHeaders.get("Disposition-Notification-Options"));
      messageInfo.setMdnSigningAlgorithm(mdnSigningAlgorithm);

      // Encrypted and compressed layers are undone while parsing, so the tree holds the signed
      // multipart, if any, and the content.
      receivedMimePart = new MimeParserController()
          .withPrivateKey(requestKeyStore.getSelfPrivateKey())
          .withNonRepudiation(true)
          .withDigestAlgorithm(mdnSigningAlgorithm == HashAlgorithm.UNSIGNED ? HashAlgorithm.SHA1 : mdnSigningAlgorithm)
          .parse(httpHeaders, messageInfo.getContent());

      MimePart payload = receivedMimePart;
      SignedMimeMultipart signedMimeMultipart = null;
      while (payload instanceof SignedMimeMultipart) {
        signedMimeMultipart = (SignedMimeMultipart) payload;
        payload = signedMimeMultipart.getMimeParts().get(0);
      }

      if (signedMimeMultipart != null) {
        if (requestKeyStore.isValidateCertificateExpiration()) {
          try {
            new ValidCertificate((X509Certificate) requestKeyStore.getPartnerCertificate(), true).checkValidity();
          } catch (CertificateException e) {
            throw new AS2ExtensionException(DispositionType.PROCESSED_ERROR_AUTHENTICATION_FAILED,
                                            "The partner certificate is expired or not valid yet",
                                            AS2ErrorType.SIGNATURE_VERIFY, e);
          }
        }
        SignedMimeMultipartValidator validator =
            new SignedMimeMultipartValidator().withPublicKey(requestKeyStore.getPartnerPublicKey());
        validator.validate(signedMimeMultipart);
        messageInfo.setAs2Digest(signedMimeMultipart.getContentDigest());
        signedMimeMessageAttributes.setMic(validator.getCalculatedHash());
        signedMimeMessageAttributes.setMicAlg(signedMimeMultipart.getContentDigest().getAlgorithmForheader());
        signedMimeMessageAttributes.setContentType(signedMimeMultipart.getHeaders().getContentType());
        signedMimeMessageAttributes.setSignedMimeContent(signedMimeMultipart.getSignedMimeContent());
      } else {
        // Unsigned: the digest the parser took of the content.
        messageInfo.setAs2Digest(payload.getAs2Digest());
      }

      String contentDisposition = payload.getHeaders().getContentDisposition();
      if (contentDisposition != null) {
        messageInfo.setFileName(AS2PatternMatchers.findFileNameFrom(contentDisposition));
      }

      // The request body has been read; the payload takes its place.
      closeContentStream(messageInfo);
      messageInfo.setContent(payload.getContent());

      AS2FipsUtil.validateDifferentKeyCompliance(requestKeyStore.getSelfPrivateKey(),
                                                 requestKeyStore.getSelfPrivateKeyForMDN(), httpHeaders);
    } catch (AS2ExtensionException e) {
      LOGGER.debug("Receiving the AS2 message failed", e);
      DispositionType disposition = e.getDisposition() != null ? e.getDisposition()
          : DispositionType.PROCESSED_ERROR_UNEXPECTED_PROCESSING_ERROR;
      doErrorMdnResponse(requestKeyStore, callback, messageInfo, disposition, receivedMimePart, e);
      return;
    } catch (Exception e) {
      LOGGER.debug("Receiving the AS2 message failed", e);
      doErrorMdnResponse(requestKeyStore, callback, messageInfo, DispositionType.PROCESSED_ERROR_UNEXPECTED_PROCESSING_ERROR,
                         receivedMimePart, e);
      return;
    }

    notifyResultMDN(requestKeyStore, callback, messageInfo, signedMimeMessageAttributes, DispositionType.PROCESSED, true,
                    receivedMimePart);
  }

  protected abstract void notifyResultMDN(RequestKeyStore requestKeyStore, ReceiveHandlerCallback callback,
                                          ReceivedMessageInfo messageInfo,
                                          SignedMimeMessageAttributes signedMimeMessageAttributes,
                                          DispositionType dispositionType, boolean processed, MimePart receivedMimePart);

  /**
   * Answers a fault with an MDN carrying the error disposition and processed false.
   */
  protected void doErrorMdnResponse(RequestKeyStore requestKeyStore, ReceiveHandlerCallback callback,
                                    ReceivedMessageInfo messageInfo, DispositionType errorDisposition,
                                    MimePart receivedMimePart, Throwable exception) {
    LOGGER.warn("Answering with an error MDN ({}): {}", errorDisposition.getStatusDescription(), exception.getMessage());
    notifyResultMDN(requestKeyStore, callback, messageInfo, new SignedMimeMessageAttributes(), errorDisposition, false,
                    receivedMimePart);
  }

  /**
   * Whether the MDN asks for a Receipt-Delivery-Option (an asynchronous MDN).
   */
  protected abstract boolean shouldAddReceiptDeliveryOption();

  protected BoundaryIdentifierGeneratorFactory getBoundaryIdentifierGeneratorFactory() {
    return boundaryIdentifierGeneratorFactory;
  }

  protected void closeContentStream(ReceivedMessageInfo messageInfo) {
    IOUtils.closeQuietly(messageInfo.getContent());
  }
}
