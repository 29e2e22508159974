package com.garletia.connector.as2.internal.utils;

import static com.garletia.connector.as2.internal.utils.AS2PatternMatchers.findMicAlgorithmFrom;
import static java.lang.Boolean.parseBoolean;
import static java.lang.System.getProperty;

import com.garletia.connector.as2.internal.enums.FipsValidableAlgorithm;
import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.error.exception.FipsComplianceException;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities Class to help with FIPS 140-2 compliance
 */
public class AS2FipsUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(AS2FipsUtil.class);
  private static final String ENVELOPED_DATA = "enveloped-data";
  public static final String APPLICATION_PKCS7_MIME = "application/pkcs7-mime";
  private static final String BC_FIPS_PROVIDER = "BCFIPS";
  private static final String ALLOW_MULTI_USE = "org.bouncycastle.rsa.allow_multi_use";
  private static final String MULE_SECURITY_MODEL = "mule.security.model";
  private static final String FORCE_OAEP = "com.garletia.force_oeap";
  private static final String FORCE_ALGORITHM_FIPS_VALIDATION = "com.garletia.force_alg_fips_validation";
  private static final String FIPS1402_MODEL = "fips140-2";
  private static final String EXCEPTION_MSG = "Error trying to use the same private key both to decrypt the incoming message and to sign the mdn in fips mode.";
  private static final String SAME_ALIAS_WARN_MSG = "Using the same private key for both decrypting the incoming message and signing the mdn is a discouraged practice.";
  private static final String SAME_ALIAS_ERROR_MSG = "Using the same private key for both decrypting the incoming message and signing the mdn is not a fips-compliant practice.";
  private static final String ALGORITHM_NOT_ALLOWED_EXCEPTION_MSG = "The algorithm %s is not FIPS compliant";


  /**
   * Evaluates the decryption and signing keys and validates the compliance to the FIPS standard
   *
   * @param aKey A private key to decrypt
   * @param otherKey Another private key to sign MDN
   * @param httpHeaders to evaluate when try to decrypt. It is necessary to know the content type
   *
   * @throws AS2ExtensionException throws when the same key is used in decryption and signing in fips mode
   */
  public static void validateDifferentKeyCompliance(PrivateKey aKey, PrivateKey otherKey, Map<String, String> httpHeaders)
      throws AS2ExtensionException {
    // Every condition must hold to throw. The checks short-circuit, so outside FIPS mode, or when
    // multi-use is allowed, the headers are never read and httpHeaders may be null. Otherwise it
    // must not be null. A missing header counts as unencrypted or unsigned, so nothing is thrown.
    if (isFipsMode() && !allowMultiUse()
        && isEncryptedMessage(httpHeaders.get("Content-Type"))
        && isMDNSigned(httpHeaders.get("Disposition-Notification-Options")) &&
        aKey != null && otherKey != null &&
        aKey.equals(otherKey)) {

      throw new AS2ExtensionException(EXCEPTION_MSG);
    }
  }

  /**
   * Verify if the keys are the same. If so, log an error/warning. Does not throw any exception
   *
   * @param aKey A private key to decrypt
   * @param otherKey Another private key to sign MDN
   */
  public static void checkAndLogDifferentKeyCompliance(PrivateKey aKey, PrivateKey otherKey) {
    // This is the same key test as validateDifferentKeyCompliance but without the header checks.
    // It only logs: at error level when FIPS mode applies without multi-use, otherwise at warn
    // level.
    if (aKey != null && otherKey != null && aKey.equals(otherKey)) {
      if (isFipsMode() && !allowMultiUse()) {
        LOGGER.error(SAME_ALIAS_ERROR_MSG);
      } else {
        LOGGER.warn(SAME_ALIAS_WARN_MSG);
      }
    }
  }

  /**
   * Evaluates is the Fips boundary is active and that the algorithm is not allowed. In that case it throws the exception {@link FipsComplianceException}
   * The check will only happen if used is FIPS mode OR if the <i>com.garletia.force_alg_fips_validation</i> property is set to true
   * OR if it is forced programmatically
   *
   * @param fipsValidableAlgorithm The algorithm to validate
   * @param forced A boolean representing whether the validation should be forced to happen or not
   * @throws FipsComplianceException in case of an algorithm is not allowed
   */
  public static void validateAlgorithm(FipsValidableAlgorithm fipsValidableAlgorithm, boolean forced)
      throws FipsComplianceException {
    // The algorithm is examined only when a trigger is active. With no trigger, even a null
    // algorithm returns quietly; once one is set, a null algorithm raises a NullPointerException.
    // With a trigger, only a compliant algorithm returns.
    if ((!isFipsMode() && !isAlgorithmFipsValidationForcedBySysProp() && !forced) ||
        fipsValidableAlgorithm.isFipsCompliant()) {
      return;
    }
    throw new FipsComplianceException(String.format(ALGORITHM_NOT_ALLOWED_EXCEPTION_MSG, fipsValidableAlgorithm.getName()));
  }

  /**
   * Evaluates is the Fips boundary is active and that the algorithm is not allowed. In that case it throws the exception {@link FipsComplianceException}
   * The check will only happen if used is FIPS mode OR if the <i>com.garletia.force_alg_fips_validation</i> property is set to true
   *
   * @param fipsValidableAlgorithm The algorithm to validate
   * @throws FipsComplianceException in case of an algorithm is not allowed
   */
  public static void validateAlgorithm(FipsValidableAlgorithm fipsValidableAlgorithm)
      throws FipsComplianceException {
    // With forcing off, only FIPS mode or the system property can trigger the check.
    validateAlgorithm(fipsValidableAlgorithm, false);
  }

  /**
   * Evaluates if the Fips Security Model has been indicated in system properties
   *
   * @return true if FIPS1402_MODEL is enabled in System Property MULE_SECURITY_MODEL
   */
  public static boolean isFipsMode() {
    // This is an exact, case-sensitive match, so "FIPS140-2" or an unset property means not FIPS
    // mode.
    return FIPS1402_MODEL.equals(getProperty(MULE_SECURITY_MODEL));
  }

  /**
   * Evaluates if the system property to force OAEP is activated
   * By default it is OFF
   *
   * @return TRUE if the property is ON. FALSE if not
   */
  public static boolean isOEAPForced() {
    // parseBoolean accepts "true" in any case; an unset property or any other value gives false.
    return parseBoolean(getProperty(FORCE_OAEP));
  }

  /**
   * Evaluates if the system property to force algorithm validation is activated
   * By default it is OFF
   *
   * @return TRUE if the property is ON. FALSE if not
   */
  public static boolean isAlgorithmFipsValidationForcedBySysProp() {
    return parseBoolean(getProperty(FORCE_ALGORITHM_FIPS_VALIDATION));
  }

  /**
   * Evaluates if the ALLOW_MULTI_USE property has been activated
   *
   * @return true When it is enable "org.bouncycastle.rsa.allow_multi_use"
   */
  public static boolean allowMultiUse() {
    // Boolean.getBoolean reads the named system property itself, with the same rules as
    // parseBoolean(getProperty(...)).
    return Boolean.getBoolean(ALLOW_MULTI_USE);
  }


  /**
   * Retrieves the provider registered in the JVM security provider context
   *
   * @return the Bouncy Castle FIPS Provider in case it is present
   */
  public static Provider getFipsProvider() {
    // Returns null when no provider named BCFIPS is registered.
    return Security.getProvider(BC_FIPS_PROVIDER);
  }

  /**
   * Determines if the content type is encrypted
   *
   * @param contentType to evaluate
   *
   * @return true if the content type starts by "application/pkcs7-mime" and has a field smime-type and the value of this is enveloped-data
   */
  private static boolean isEncryptedMessage(String contentType) {
    if (contentType == null) {
      return false;
    }
    String sMimeType = AS2PatternMatchers.findSMimeTypeFrom(contentType);
    // findSMimeTypeFrom strips quotes, so smime-type="enveloped-data" counts too. For example,
    // "application/pkcs7-mime; smime-type=enveloped-data" is encrypted, while "...;
    // smime-type=signed-data" is not. The prefix must start the string.
    if (contentType.toLowerCase().startsWith(APPLICATION_PKCS7_MIME) && sMimeType != null) {
      return sMimeType.equalsIgnoreCase(ENVELOPED_DATA);
    }
    return false;
  }

  /**
   * Determines if the MDN is signed or not
   *
   * @param dispositionNotificationOption a string containing a Mic algorithm in a Disposition-Notification-Option value
   *
   * @return true when {@link AS2PatternMatchers#findMicAlgorithmFrom(String)} retrieves an algorithm. Return false in any other case
   */
  private static boolean isMDNSigned(String dispositionNotificationOption) {
    // Null, empty, unmatched or only-unsupported options all yield UNSIGNED, so each is read as an
    // unsigned MDN.
    return findMicAlgorithmFrom(dispositionNotificationOption) != HashAlgorithm.UNSIGNED;
  }

}
