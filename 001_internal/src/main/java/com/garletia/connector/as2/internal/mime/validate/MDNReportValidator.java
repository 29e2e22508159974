/*
 * Checks the Received-Content-MIC in an MDN against the digest computed for the content that was
 * sent. Callers set the digest, and optionally an alternative, through the chained with methods
 * before calling validate. Validation is skipped when no digest is set, when the report has no
 * decoded MIC, or when the partner answered with the unknown-trading-partner status. Otherwise the
 * algorithms must match and the MIC must equal the main hash, or else the alternative hash; if
 * neither matches, an AS2ExtensionException of type SIGNATURE_VERIFY is thrown.
 */
package com.garletia.connector.as2.internal.mime.validate;

import com.garletia.connector.as2.internal.crypto.AS2Digest;
import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.mime.MDNReport;
import com.garletia.connector.as2.internal.utils.AS2Utils;

import java.util.Arrays;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MDNReportValidator implements MimePartValidator<MDNReport> {

  private static final Logger LOGGER = LoggerFactory.getLogger(MDNReportValidator.class);

  /**
   * Leaving this null turns validate into a no-op.
   */
  private AS2Digest digest;
  /**
   * Checked only after the main hash mismatches; its algorithm is never compared with the
   * report's.
   */
  private AS2Digest alternativeDigest;

  public MDNReportValidator withDigest(AS2Digest digest) {
    this.digest = digest;
    return this;
  }

  public MDNReportValidator withAlternativeDigest(AS2Digest alternativeDigest) {
    this.alternativeDigest = alternativeDigest;
    return this;
  }

  @Override
  public boolean canValidate(String contentType) {
    return (contentType != null && contentType.toLowerCase().startsWith("message/disposition-notification"));
  }

  @Override
  public void validate(MDNReport mdnReportMimePart) {
    LOGGER.trace("Starting Validate mdnReportMimePart");
    if (this.digest == null || null == mdnReportMimePart.getDecodedReceivedContentMIC() || isUnknownTradingPartner(mdnReportMimePart)) {
      return;
    }
    LOGGER.debug(String.format("mdnReportMimePart DigestAlgorithm value is: %s", mdnReportMimePart.getDigestAlgorithm()));
    LOGGER.debug(String.format("Digest Algorithm value is: %s", this.digest.getAlgorithm()));
    if (mdnReportMimePart.getDigestAlgorithm() != this.digest.getAlgorithm()) {
      throw new AS2ExtensionException(String
              .format("The digest algorithm requested %s does not match the digest algorithm received %s",
                      this.digest.getAlgorithm(), mdnReportMimePart.getDigestAlgorithm()),
                                      AS2ErrorType.SIGNATURE_VERIFY);
    }
    // Byte-by-byte comparison of the decoded MIC with the computed hash; the error message shows
    // the computed hash in MIME Base64 next to the MIC text as received.
    if (!Arrays.equals(mdnReportMimePart.getDecodedReceivedContentMIC(), this.digest.getHash())) {
      if (alternativeDigest != null
          && Arrays.equals(mdnReportMimePart.getDecodedReceivedContentMIC(), this.alternativeDigest.getHash())) {
        LOGGER.info("Using alternative digest");
        return;
      }
      throw new AS2ExtensionException(String
              .format("The digest of the content sent differs from the digest calculated by partner:\r\n%s\r\n%s\r\n",
                      Base64.getMimeEncoder().encodeToString(this.digest.getHash()),
                      mdnReportMimePart.getReceivedContentMic()),
                                      AS2ErrorType.SIGNATURE_VERIFY);
    }
  }

  /**
   * Compares the processed code taken from the report with the unknown-trading-partner status
   * description, ignoring case; a partner reporting this status sends no usable MIC, so validate
   * returns early.
   */
  boolean isUnknownTradingPartner(MDNReport report) {
    final String processedCode = AS2Utils.getProcessedCodeFromMDNReport(report);
    LOGGER.debug(String.format("The Partner answered you with processing status code '%s'", processedCode));
    return DispositionType.PROCESSED_ERROR_UNKNOWN_TRADING_PARTNER.getStatusDescription().equalsIgnoreCase(processedCode);
  }
}
