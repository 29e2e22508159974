/*
 * Builds the MDN receipt for a received AS2 message. The fluent setters collect the key store, the
 * received message info, the generator factories and the disposition settings, and build() then
 * runs the steps in order. It creates a multipart report with MDNReportMultiPartBuilder. When the
 * key store has an MDN key and certificate, it digests that report and wraps it with
 * SignedMimeMultipartBuilder. When headers are enabled, it derives the HTTP headers from the final
 * part. build() dereferences messageInfo and requestKeyStore, so both must be set before it is
 * called.
 */
package com.garletia.connector.as2.internal.mime.builder;

import com.garletia.connector.as2.internal.crypto.AS2Digest;
import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.mime.MimeHeaders;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.mime.MimePartInputStream;
import com.garletia.connector.as2.internal.receive.MDN;
import com.garletia.connector.as2.internal.receive.ReceiveHandler;
import com.garletia.connector.as2.internal.receive.ReceivedMessageInfo;
import com.garletia.connector.as2.internal.receive.RequestKeyStore;

import java.time.ZonedDateTime;
import java.util.Base64;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AS2MDNBuilder {

  /**
   * Logs under the ReceiveHandler category, so output from building the MDN follows that class's
   * log level settings.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ReceiveHandler.class);

  private RequestKeyStore requestKeyStore;
  private ReceivedMessageInfo messageInfo;
  private BoundaryIdentifierGeneratorFactory boundaryIdentifierGeneratorFactory = new BoundaryIdentifierGeneratorFactory();
  private AS2MessageIdGeneratorFactory as2MessageIdGeneratorFactory = new AS2MessageIdGeneratorFactory();
  private DispositionType dispositionType = DispositionType.PROCESSED;
  /**
   * Value given through withOriginalMsgAS2DigestHash. build() replaces it whenever messageInfo
   * carries a digest, so it only takes effect for messages that have no digest.
   */
  private byte[] originalMsgAS2DigestHash = null;
  /**
   * These are boxed Booleans: passing null to withProcessed, withHeaders or
   * withReceiptDeliveryOption leaves null, and the if checks in build() and generateMDNHeaders
   * then throw NullPointerException while unboxing.
   */
  private Boolean processed = false;
  private Boolean useHeaders = false;
  private Boolean useReceiptDeliveryOption = false;
  private boolean includeSourceId;
  private boolean includeServerInfo;

  /**
   * Enables both the source Message-ID in the Subject and server info in the generated Message-ID.
   */
  public static AS2MDNBuilder defaultAS2MDNBuilder() {
    return new AS2MDNBuilder(true, true);
  }

  public AS2MDNBuilder(boolean includeSourceId, boolean includeServerInfo) {
    this.includeServerInfo = includeServerInfo;
    this.includeSourceId = includeSourceId;
  }

  public AS2MDNBuilder withRequestKeyStore(RequestKeyStore requestKeyStore) {
    this.requestKeyStore = requestKeyStore;
    return this;
  }

  public AS2MDNBuilder withReceiveMessageInfo(ReceivedMessageInfo messageInfo) {
    this.messageInfo = messageInfo;
    return this;
  }

  public AS2MDNBuilder withBoundaryIdentifierGeneratorFactory(BoundaryIdentifierGeneratorFactory boundaryIdentifierGeneratorFactory) {
    this.boundaryIdentifierGeneratorFactory = boundaryIdentifierGeneratorFactory;
    return this;
  }

  public AS2MDNBuilder withAS2MessageIdGeneratorFactory(AS2MessageIdGeneratorFactory as2MessageIdGeneratorFactory) {
    this.as2MessageIdGeneratorFactory = as2MessageIdGeneratorFactory;
    return this;
  }

  public AS2MDNBuilder withDispositionType(DispositionType dispositionType) {
    this.dispositionType = dispositionType;
    return this;
  }

  public AS2MDNBuilder withOriginalMsgAS2DigestHash(byte[] originalMsgAS2DigestHash) {
    this.originalMsgAS2DigestHash = originalMsgAS2DigestHash;
    return this;
  }

  public AS2MDNBuilder withProcessed(Boolean processed) {
    this.processed = processed;
    return this;
  }

  public AS2MDNBuilder withHeaders(Boolean useHeaders) {
    this.useHeaders = useHeaders;
    return this;
  }

  public AS2MDNBuilder withReceiptDeliveryOption(Boolean useReceiptDeliveryOption) {
    this.useReceiptDeliveryOption = useReceiptDeliveryOption;
    return this;
  }

  /**
   * Ignores all configured state and returns an MDN with no MIME part, marked as not processed.
   */
  public MDN buildEmpty() {
    final MDN mdn = new MDN();
    mdn.setProcessed(false);
    return mdn;
  }


  public MDN build() {

    // The digest computed for the received message takes precedence over any hash set on the
    // builder.
    if (messageInfo.getAs2Digest() == null) {
      LOGGER.trace("Starting building MDN withOut Original AS2 DigestHash");
    } else {
      this.originalMsgAS2DigestHash = messageInfo.getAs2Digest().getHash();
      LOGGER.trace("Starting building MDN with Original AS2 DigestHash");
    }

    LOGGER.trace("ReceiveHandler - Building MDN...");
    final MDN mdn = new MDN();
    final String recipient = messageInfo.getHttpHeaders().get("AS2-To");
    // Stays null when the received message has no digest, so a hash supplied only through the
    // builder is reported with a null MIC algorithm.
    HashAlgorithm originalMicAlg = null;

    if (messageInfo.getAs2Digest() != null) {
      originalMicAlg = messageInfo.getAs2Digest().getAlgorithm();
      LOGGER.debug(String.format("The original MicAlg from AS2 Digest: %s", originalMicAlg.algorithm()));
    }

    if (originalMsgAS2DigestHash != null) {
      mdn.setOriginalMicAlgorithm(originalMicAlg);
      // The MIC is the standard Base64 encoding of the raw hash bytes, for example a 20-byte SHA-1
      // hash becomes a 28-character string.
      mdn.setOriginalMic(new String(Base64.getEncoder().encode(originalMsgAS2DigestHash)));
      mdn.setOriginalMessageId(messageInfo.getHttpHeaders().get("Message-ID"));
    }

    // The incoming AS2-To value serves as both the original and the final recipient. The receive
    // date is the time build() runs, not the time the message arrived.
    final MimePart multipartReport = new MDNReportMultiPartBuilder()
        .withFileName(messageInfo.getFileName())
        .withOriginalMessageId(messageInfo.getHttpHeaders().get("Message-ID"))
        .withFromPartnerName(messageInfo.getHttpHeaders().get("AS2-From"))
        .withOriginalRecipient(recipient)
        .withFinalRecipient(recipient)
        .withReceiveDate(ZonedDateTime.now())
        .withDispositionType(dispositionType)
        .withOriginalMic(originalMsgAS2DigestHash)
        .withOriginalMicAlg(originalMicAlg)
        .withBoundaryIdentifierGeneratorFactory(
                                                boundaryIdentifierGeneratorFactory)
        .build();

    if (isSignedMDN(requestKeyStore, messageInfo)) {
      // SHA1 is the fallback when the received message specifies no MDN signing algorithm.
      HashAlgorithm mdnSigningHashAlgorithm = HashAlgorithm.SHA1;

      if (messageInfo.getMdnSigningAlgorithm() != null) {
        // Maps the message's algorithm back to a HashAlgorithm through its algorithm name.
        mdnSigningHashAlgorithm = HashAlgorithm.findByAlgorithm(messageInfo.getMdnSigningAlgorithm().algorithm());
      } else {
        LOGGER.warn("An algorithm for signing the response mdn was not found on the original received message, using SHA1 by default.");
      }

      mdn.setHashAlgorithm(mdnSigningHashAlgorithm);

      LOGGER.debug(String.format("Initializing AS2Digest with algorithm %s", mdnSigningHashAlgorithm));
      // initialise() reads the whole serialized report part (headers and content) to produce the
      // hash, because the signed builder expects a digest that is already initialised.
      final AS2Digest as2Digest = new AS2Digest()
          .withContent(new MimePartInputStream(multipartReport))
          .withAlgorithm(mdnSigningHashAlgorithm)
          .initialise();

      final MimePart signedMultipartReport = new SignedMimeMultipartBuilder()
          .withPrivateKey(requestKeyStore.getSelfPrivateKeyForMDN())
          .withSelfCertificate(requestKeyStore.getSelfCertificateForMDN())
          .withDigest(as2Digest)
          .withMimePart(multipartReport)
          .withBoundaryIdentifierGeneratorFactory(boundaryIdentifierGeneratorFactory)
          .build();

      // The HTTP headers below are taken from this signed part, so they describe the signed
      // wrapper and not the inner report.
      mdn.setMdnMimePart(signedMultipartReport);
      mdn.setProcessed(processed);
      if (useHeaders) {
        mdn.setMdnHttpHeaders(generateMDNHeaders(messageInfo.getHttpHeaders(), mdn.getMdnMimePart().getHeaders()));
      }
    } else {
      // Unsigned path: the report part itself becomes the MDN body.
      mdn.setMdnMimePart(multipartReport);
      mdn.setProcessed(processed);
      if (useHeaders) {
        mdn.setMdnHttpHeaders(generateMDNHeaders(messageInfo.getHttpHeaders(), mdn.getMdnMimePart().getHeaders()));
      }
    }
    return mdn;
  }

  /**
   * A null signing algorithm still counts as signed, and build() then falls back to SHA1. Only an
   * explicit UNSIGNED value, or a missing key or certificate, yields an unsigned MDN.
   */
  private boolean isSignedMDN(RequestKeyStore requestKeyStore, ReceivedMessageInfo messageInfo) {
    return requestKeyStore.getSelfCertificateForMDN() != null &&
        requestKeyStore.getSelfPrivateKeyForMDN() != null &&
        messageInfo.getMdnSigningAlgorithm() != HashAlgorithm.UNSIGNED;
  }

  /**
   * The MIME part's own headers are copied first, and the fixed AS2 headers, the new Message-ID
   * and the Subject are added on top of them.
   */
  private MultiMap<String, String> generateMDNHeaders(CaseInsensitiveMultiMap httpHeaders, MimeHeaders mimeHeaders) {
    final MultiMap<String, String> mdnHeaders = new MultiMap<>();

    mimeHeaders.forEach(mdnHeaders::put);
    LOGGER.trace("Generating MDN Headers...");
    mdnHeaders.put("Mime-Version", "1.0");
    mdnHeaders.put("AS2-Version", "1.1");
    String as2To;
    String as2From;

    // The MDN travels in the opposite direction, so as2To holds the incoming AS2-To, which is now
    // the MDN sender. It is passed first, as the from-partner argument of generateMessageId.
    as2To = getMdnAs2FromHeader(httpHeaders, mdnHeaders);
    as2From = getMdnAs2ToHeader(httpHeaders, mdnHeaders);

    final StringBuilder subjectBuilder = new StringBuilder();
    subjectBuilder.append("MDN Response");
    // For example, an incoming Message-ID of <abc> gives "MDN Response for <abc>". A missing
    // header appends the text "null", because StringBuilder.append(String) writes that for null.
    if (includeSourceId) {
      subjectBuilder.append(" for ");
      subjectBuilder.append(httpHeaders.get("Message-ID"));
    }
    // A new generator is obtained on each call, with the includeServerInfo flag chosen at
    // construction.
    final String newMessageID = getAs2MessageIdGeneratorFactory().getInstance(includeServerInfo).generateMessageId(as2To, as2From);
    mdnHeaders.put("Message-ID", newMessageID);
    mdnHeaders.put("Subject", subjectBuilder.toString());
    if (useReceiptDeliveryOption) {
      addReceiptDeliveryOption(httpHeaders, mdnHeaders);
    }

    return mdnHeaders;
  }

  /**
   * The header keeps the raw value, quotes included, while the returned value has them stripped
   * for the Message-ID. For example, "\"A\"" is stored as it is and returned as A.
   */
  private String getMdnAs2FromHeader(CaseInsensitiveMultiMap httpHeaders,
                                     MultiMap<String, String> mdnHeaders) {
    String as2To;
    as2To = httpHeaders.get("AS2-To");
    mdnHeaders.put("AS2-From", as2To);
    return clearDoubleQuotes(as2To);
  }

  private String getMdnAs2ToHeader(CaseInsensitiveMultiMap httpHeaders,
                                   MultiMap<String, String> mdnHeaders) {

    String as2From;
    as2From = httpHeaders.get("AS2-From");
    mdnHeaders.put("AS2-To", as2From);
    return clearDoubleQuotes(as2From);
  }

  private String clearDoubleQuotes(String value) {
    // Null and empty strings are returned unchanged. Otherwise every double quote is removed, not
    // only the surrounding ones.
    return value != null && value.length() > 0 ? value.replace("\"", "") : value;
  }

  private AS2MessageIdGeneratorFactory getAs2MessageIdGeneratorFactory() {
    return as2MessageIdGeneratorFactory;
  }

  private void addReceiptDeliveryOption(CaseInsensitiveMultiMap httpHeaders,
                                        MultiMap<String, String> mdnHeaders) {
    LOGGER.debug("MDN is Async so ReceiptDeliveryOption will be added.");
    LOGGER.debug("Checking recipient address for Async MDN");
    // A missing Receipt-Delivery-Option header leaves null here, and the prefix check then throws
    // NullPointerException instead of AS2ExtensionException.
    String receiptDeliveryOption = httpHeaders.get("Receipt-Delivery-Option");
    if (receiptDeliveryOptionMustStartWithHttp(receiptDeliveryOption)) {
      mdnHeaders.put("Recipient-Address", receiptDeliveryOption);
      LOGGER.debug(String.format("The Async MDN recipient address is %s", receiptDeliveryOption));
      return;
    }
    String errorMessage = "The Recipient-Address %s obtained from Receipt-Delivery-Option was invalid as it did not start with http";
    throw new AS2ExtensionException(String.format(errorMessage, receiptDeliveryOption),
                                    AS2ErrorType.MIME_PARSE);
  }

  private boolean receiptDeliveryOptionMustStartWithHttp(String receiptDeliveryOption) {
    return receiptDeliveryOption.toLowerCase().startsWith("http");
  }

}
