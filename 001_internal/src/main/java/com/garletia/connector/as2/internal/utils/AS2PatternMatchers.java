/*
 * Static regex helpers pull single values out of AS2 headers (Content-Type, Content-Disposition,
 * Disposition-Notification-Options) and MDN report bodies. Each pattern is compiled once and
 * matched case-insensitively. findMicAlgorithmFrom and findSMimeTypeFrom first pass their input
 * through removeQuotes, which unwraps a quoted value after a key. A missing value is reported
 * differently per method: an empty string, null, UNSIGNED, or an AS2ExtensionException with
 * MIME_PARSE.
 */
package com.garletia.connector.as2.internal.utils;

import static com.garletia.connector.as2.internal.enums.HashAlgorithm.UNSIGNED;
import static com.garletia.connector.as2.internal.error.AS2ErrorType.MIME_PARSE;
import static com.garletia.connector.as2.internal.utils.AS2FipsUtil.APPLICATION_PKCS7_MIME;
import static java.lang.String.format;
import static java.util.regex.Pattern.CASE_INSENSITIVE;
import static java.util.regex.Pattern.compile;

import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AS2PatternMatchers {

  private AS2PatternMatchers() {}

  private static final Logger LOGGER = LoggerFactory.getLogger(AS2PatternMatchers.class);

  /**
   * A CRLF is required both before and after the field, so a field on the first line of the
   * content is not found; the value stops at the first whitespace.
   */
  private static final Pattern ORIGINAL_MESSAGE_ID_PATTERN =
      compile("\r\n[ \t]*Original-Message-ID[ \t]*:[ \t]*(?<originalMessageId>[^ \t\r\n]*)[ \t]*\r\n", CASE_INSENSITIVE);

  public static String findOriginalMessageIdFrom(String mdnContent) {
    Matcher m = ORIGINAL_MESSAGE_ID_PATTERN.matcher(mdnContent);
    if (m.find()) {
      return m.group("originalMessageId");
    }

    LOGGER.debug("Unable to parse Original-Message-ID in MDN report. Will return empty string.");
    return "";
  }

  /**
   * Importance must be optional or required, then a comma; micAlg runs up to whitespace or a
   * semicolon, so "optional, sha-256,sha1" captures "sha-256,sha1" but "optional, sha-256, sha1"
   * captures only "sha-256".
   */
  private static final Pattern SIGNED_RECEIPT_MIC_ALG_PATTERN =
      compile("signed-receipt-micalg[ \t]*=[ \t]*(?<importance>optional|required)[ \t]*,[ \t]*(?<micAlg>[^ \t\r\n;]*)",
              CASE_INSENSITIVE);

  public static HashAlgorithm findMicAlgorithmFrom(String dispositionNotificationOption) {
    LOGGER.trace("Finding Mic Algorithm into Pattern Matchers");

    if (dispositionNotificationOption != null && !dispositionNotificationOption.equals("")) {
      // When the option is written as signed-receipt-micalg="optional,sha-256", removeQuotes
      // returns only "signed-receipt-micalg=optional,sha-256", dropping the rest of the header
      // before this pattern runs.
      Matcher m =
          SIGNED_RECEIPT_MIC_ALG_PATTERN
              .matcher(removeQuotes(dispositionNotificationOption, "signed-receipt-micalg=", "micAlg"));
      if (m.find()) {
        // The first name in list order that findByAlgorithm recognises wins; unrecognised names
        // yield null and are skipped.
        String[] micAlgorithms = m.group("micAlg").split(",");
        for (String micAlg : micAlgorithms) {
          HashAlgorithm algorithm = HashAlgorithm.findByAlgorithm(micAlg);
          if (algorithm != null) {
            LOGGER.debug(format("Mic Algorithm found into Pattern Matchers was: %s", algorithm));
            return algorithm;
          }
        }

        // No supported name was found, so every supplied name is logged and control falls through
        // to UNSIGNED, as it does for null, empty or unmatched input.
        LOGGER
            .debug("Did not find a valid Hash Algorithm this AS2 connector supports in the Disposition notification options. This could be a possible issue requiring investigation. The supplied Mic algorithms in the processed {} were:",
                   "Disposition-Notification-Options");

        for (String micAlg : micAlgorithms) {
          LOGGER.warn("{} ", micAlg);
        }
      }
    }
    LOGGER.debug("Mic Algorithm into Pattern Matchers was not found. Unsigned value will be return");
    return UNSIGNED;
  }

  /**
   * The quote before the value is optional and the value ends at a semicolon, whitespace or quote,
   * so micalg="sha-256"; gives "sha-256".
   */
  private static final Pattern MIC_ALG = compile("micalg=\"?(?<MicAlgorithm>[^; \t\r\n\"]*)", CASE_INSENSITIVE);

  /**
   * A missing micalg parameter throws, but an unrecognised name is returned as whatever
   * findByAlgorithm gives, without the null check findMicAlgorithmFrom applies.
   */
  public static HashAlgorithm findDigestAlgorithmFrom(String contentType) {
    Matcher m = MIC_ALG.matcher(contentType);
    if (m.find()) {
      String algorithm = m.group("MicAlgorithm");
      LOGGER.debug(format("Algorithm found into Pattern Matchers was: %s ", HashAlgorithm.findByAlgorithm(algorithm)));
      return HashAlgorithm.findByAlgorithm(algorithm);
    }
    throw new AS2ExtensionException("Could not read the mic algorithm in content type", MIME_PARSE);
  }

  private static final Pattern BOUNDARY_PATTERN =
      compile("boundary=\"?(?<boundaryId>[^; \t\r\n\"]*)", CASE_INSENSITIVE);


  public static String findBoundaryIdentifierFrom(String contentType) {
    LOGGER.trace("Finding Boundary Identifier From into Pattern Matchers.");
    Matcher m = BOUNDARY_PATTERN.matcher(contentType);
    if (m.find()) {
      return m.group("boundaryId");
    }
    throw new AS2ExtensionException("Could not read the boundary identifier in content type", MIME_PARSE);
  }

  /**
   * Matches "Received-Content-MIC: <mic>, <alg>"; the MIC stops at a comma or whitespace and the
   * comma is mandatory. Both Received-Content-MIC methods share this pattern.
   */
  private static final Pattern RECEIVED_CONTENT_MIC_PATTERN =
      compile("\r\n[ \t]*Received-Content-MIC[ \t]*:[ \t]*(?<MIC>[^, \t\r\n]*),[ \t]*(?<MicAlg>[^ \t\r\n]*)", CASE_INSENSITIVE);

  public static String findReceivedContentMicFrom(String mdnContent) {
    Matcher m = RECEIVED_CONTENT_MIC_PATTERN.matcher(mdnContent);
    if (m.find()) {
      return m.group("MIC");
    }
    LOGGER.debug("Unable to parse received content mic in MDN report");
    return "";
  }

  public static HashAlgorithm findReceivedContentMicAlgorithmFrom(String mdnContent) {
    LOGGER.trace("Finding Received Content MicAlgorithm From into Pattern Matchers.");

    Matcher m = RECEIVED_CONTENT_MIC_PATTERN.matcher(mdnContent);
    if (m.find()) {
      String algorithm = m.group("MicAlg");
      try {
        // The exact enum constant name is tried first; header-style names such as "sha-256" fail
        // here and go to findByAlgorithm.
        return HashAlgorithm.valueOf(algorithm);
      } catch (IllegalArgumentException iae) {
        HashAlgorithm algEnum = HashAlgorithm.findByAlgorithm(algorithm);
        if (algEnum != null) {
          return algEnum;
        }
        LOGGER.warn("Unable to parse digest algorithm in MDN report of {}", algorithm);
      }
    } else {
      LOGGER.debug("Unable to parse digest algorithm in MDN report");
    }

    LOGGER.debug("The Content MicAlgorithm From Received was not found. Return null value");
    // null means either no Received-Content-MIC field or an algorithm neither lookup recognises.
    return null;
  }

  /**
   * Dot does not cross line terminators, so processed captures only the rest of the Disposition
   * line.
   */
  private static final Pattern DISPOSITION_PATTERN =
      compile("\r\n[ \t]*Disposition[ \t]*:(?<processed>.*)\r\n", CASE_INSENSITIVE);

  public static boolean findDisposition(String mdnContent) {
    LOGGER.trace("Finding Disposition into Pattern Matchers...");
    Matcher m = DISPOSITION_PATTERN.matcher(mdnContent);
    if (m.find()) {
      // "automatic-action/MDN-sent-automatically; processed" gives true, while "...;
      // processed/error: decryption-failed" gives false because the line no longer ends with
      // processed.
      return m.group("processed").toLowerCase().trim().endsWith("processed");
    }

    LOGGER.debug("Unable to parse processed status in MDN report");
    LOGGER.debug("Disposition into Pattern Matchers was not found.");
    return false;
  }

  /**
   * The greedy ".*;" skips to the last semicolon on the line, so "Original-Recipient: rfc822;
   * partner" yields "partner".
   */
  private static final Pattern ORIGINAL_RECIPIENT =
      compile("\r\n[ \t]*Original-Recipient[ \t]*:.*;[ \t]*(?<originalRecipient>[^ \t\r\n]*)?[ \t]*\r\n", CASE_INSENSITIVE);

  public static String findOriginalRecipient(String mdnContent) {
    LOGGER.trace("Finding Original Recipient into pattern matchers...");
    Matcher m = ORIGINAL_RECIPIENT.matcher(mdnContent);
    if (m.find()) {
      return m.group("originalRecipient");
    }

    LOGGER.debug("Unable to parse original recipient in MDN report");
    LOGGER.debug("The Original Recipient into pattern matchers was not found");
    return "";
  }

  private static final Pattern FINAL_RECIPIENT =
      compile("\r\n[ \t]*Final-Recipient[ \t]*:.*;[ \t]*(?<finalRecipient>[^ \t\r\n]*)?[ \t]*\r\n", CASE_INSENSITIVE);

  public static String findFinalRecipient(String mdnContent) {
    LOGGER.trace("Finding Final Recipient into pattern matchers.");
    Matcher m = FINAL_RECIPIENT.matcher(mdnContent);
    if (m.find()) {
      return m.group("finalRecipient");
    }

    LOGGER.debug("Unable to parse final recipient in MDN report");
    LOGGER.debug("Final Recipient into pattern matchers was not found...");
    return "";
  }

  /**
   * A quoted value stops at the closing quote; an unquoted value runs to the next quote or the end
   * of the string, taking any following parameters with it.
   */
  private final static Pattern CONTENT_DISPOSITION_PATTERN =
      compile("filename=[\"]?(?<fileName>[^\"]*)[\"]?", CASE_INSENSITIVE);

  public static String findFileNameFrom(String contentDisposition) {
    LOGGER.trace("Finding File name into pattern matchers.");
    String fileName = null;
    Matcher fileNameMatcher = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
    if (fileNameMatcher.find()) {
      fileName = fileNameMatcher.group("fileName");
    }
    // null, not an empty string, when there is no filename parameter.
    return fileName;
  }

  private static final Pattern SMIME_TYPE = compile("smime-type=(?<smimeType>[^ ;]*)", CASE_INSENSITIVE);

  public static String findSMimeTypeFrom(String contentType) {
    LOGGER.trace("Finding Smime type into pattern matchers.");
    // The quoted form is unwrapped before matching, but the pkcs7-mime prefix is checked on the
    // original contentType, so a non-pkcs7 type gives null even when smime-type is present.
    Matcher m = SMIME_TYPE.matcher(removeQuotes(contentType, "smime-type=", "smimeType"));
    if (contentType.toLowerCase().startsWith(APPLICATION_PKCS7_MIME) && m.find()) {
      return m.group("smimeType");
    }
    LOGGER.debug("Smime type into pattern matchers was not found...");
    return null;
  }

  private static String removeQuotes(String stringToEvaluate, String key, String groupName) {
    LOGGER.trace("Evaluating Quotes into the content type.");
    // The pattern is built on every call from key and groupName; the quoted value may not contain
    // spaces or semicolons, so a value like "optional, sha-256" is left as it is.
    Pattern patternQuotes = compile(key + "[\"](?<" + groupName + ">[^ ;]*)[\"]", CASE_INSENSITIVE);
    Matcher m = patternQuotes.matcher(stringToEvaluate);
    if (m.find()) {
      String mGroupValue = m.group(groupName);
      String cleanQuotesValue = mGroupValue.replaceAll("\"", "");
      LOGGER.debug(format("Quotes was removed into the value. The result is: %s", key + cleanQuotesValue));
      // Only key plus the unquoted value is returned: for application/pkcs7-mime;
      // smime-type="enveloped-data"; name=x the result is "smime-type=enveloped-data".
      return key + cleanQuotesValue;
    }
    LOGGER.debug("Content type does not have any quotes.");
    return stringToEvaluate;
  }
}
