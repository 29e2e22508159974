/*
 * Turns a message/disposition-notification part into an MDNReport. The whole body is read as text
 * through a CRLF-normalising stream and decoded when a known transfer encoding is declared. The
 * text is then split into a map of field names to value lists, and pattern matchers extract the
 * original message id, received MIC and its algorithm, disposition, and recipients. The controller
 * argument is not used, so no nested parts are parsed.
 */
package com.garletia.connector.as2.internal.mime.parse;

import com.garletia.connector.as2.internal.codec.Encoding;
import com.garletia.connector.as2.internal.mime.MDNReport;
import com.garletia.connector.as2.internal.mime.MimeHeaders;
import com.garletia.connector.as2.internal.stream.CRLFNormalisingInputStream;
import com.garletia.connector.as2.internal.utils.AS2PatternMatchers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MDNReportParser implements MimeContentParser<MDNReport> {

  private static final Logger LOGGER = LoggerFactory.getLogger(MDNReportParser.class);

  @Override
  public boolean canParseContentType(String contentType) {
    // Null gives false; the prefix is compared in lower case.
    return contentType != null
        && contentType.toLowerCase().startsWith("message/disposition-notification");
  }

  @Override
  public boolean digestRequired() {
    return false;
  }

  @Override
  public MDNReport parse(MimeHeaders mimeHeaders, InputStream is, MimeParserController mimeParserController) {
    LOGGER.trace("Starting MDNReportParser");

    CRLFNormalisingInputStream inputStream = new CRLFNormalisingInputStream(is);
    // The entire body is read into memory and decoded before any field is extracted.
    String reportContent = extractDispositionNotification(mimeHeaders, IOUtils.toString(inputStream));
    try {
      inputStream.checkBuffer();
    } catch (IOException e) {
      // The overriding signature declares no checked exception, so the IOException is wrapped.
      throw new RuntimeException(e);
    }
    MDNReport report = new MDNReport();
    report.setDispositionNotificationContent(getDispositionNotificationContent(reportContent));
    // Prepends a CRLF so the first field has the same preceding line break as every later field
    // when the matchers search; the map above is built before this is added.
    reportContent = "\r\n" + reportContent;
    report.setOriginalMessageId(AS2PatternMatchers.findOriginalMessageIdFrom(reportContent));
    report.setReceivedContentMic(AS2PatternMatchers.findReceivedContentMicFrom(reportContent));
    report.setDigestAlgorithm(AS2PatternMatchers.findReceivedContentMicAlgorithmFrom(reportContent));
    report.setProcessed(AS2PatternMatchers.findDisposition(reportContent));
    report.setOriginalRecipient(AS2PatternMatchers.findOriginalRecipient(reportContent));
    report.setFinalRecipient(AS2PatternMatchers.findFinalRecipient(reportContent));
    report.setHeaders(mimeHeaders);
    // The stored report text includes that added leading CRLF.
    report.setReportText(reportContent);
    return report;
  }

  private MultiMap<String, List<String>> getDispositionNotificationContent(String reportContent) {
    MultiMap<String, List<String>> dispositionNotificationContent = new MultiMap<>();
    String[] contentRows = reportContent.split("\r\n");
    for (String row : contentRows) {
      // Splitting at the first colon only keeps any colons inside the value; lines with no colon
      // or an empty name, such as folded continuations, are skipped.
      String[] rowParts = row.split(":", 2);
      if (rowParts.length < 2 || rowParts[0].isEmpty()) {
        continue;
      }
      // Values are split on both semicolons and commas and then trimmed; "Received-Content-MIC:
      // abc=, sha-256" gives ["abc=", "sha-256"].
      String[] splitRowContent = rowParts[1].split("[;,]");
      List<String> collection = Arrays.stream(splitRowContent).map(String::trim).collect(Collectors.toList());
      // Only the first letter is upper-cased, so "disposition" becomes the key "Disposition".
      String key = rowParts[0].substring(0, 1).toUpperCase(Locale.ROOT) + rowParts[0].substring(1);
      dispositionNotificationContent.put(key, collection);
    }
    return dispositionNotificationContent;
  }

  /**
   * This method extract the Disposition Notification and decodes it if it is encoded. The Mic hash verification doesn't consider
   * the message/disposition-notification in isolation, the extraction is done for analyzing purposes.
   *
   * @param mimeHeaders the content headers
   * @param content the Disposition Notification
   * @return the content (decoded if it is necessary)
   */
  private String extractDispositionNotification(MimeHeaders mimeHeaders, String content) {
    LOGGER.trace("Extracting Disposition Notification.");
    // Decoding happens only when the header is present and Encoding recognises it; otherwise the
    // text is returned unchanged.
    if (mimeHeaders.getContentTransferEncoding() != null) {
      LOGGER.debug(String.format("Header Transfer Encoding value is: %s", mimeHeaders.getContentTransferEncoding()));
      final Encoding encodingType = Encoding.getEncodingForType(mimeHeaders.getContentTransferEncoding());
      if (encodingType != null) {
        LOGGER.debug("Decoding the message/disposition-notification from encoding {}", encodingType.toString());
        final byte[] decode = encodingType.decode(content);
        // The decoded bytes are turned into a String with the platform default charset.
        return new String(decode);
      }
    }
    return content;
  }
}
