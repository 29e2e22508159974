/*
 * Decrypts an application/pkcs7-mime part with smime-type enveloped-data and returns the MIME part
 * found inside it. The body is first unwrapped from base64 or quoted-printable when the part
 * declares one of them. It is then opened as CMS enveloped data, and its content-encryption
 * algorithm is checked for FIPS compliance when that algorithm is known. The content is decrypted
 * for the first recipient using the private key set through withPrivateKey, which must be called
 * before parse. The plaintext stream goes back to the controller, so the caller receives the
 * nested part rather than the envelope.
 */
package com.garletia.connector.as2.internal.mime.parse;

import com.garletia.connector.as2.internal.codec.CodecInputStream;
import com.garletia.connector.as2.internal.crypto.EncryptionAlgorithmMapper;
import com.garletia.connector.as2.internal.enums.EncodingType;
import com.garletia.connector.as2.internal.enums.EncryptionAlgorithm;
import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.error.exception.FipsComplianceException;
import com.garletia.connector.as2.internal.mime.MimeHeaders;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.utils.AS2BouncyCastleProvider;
import com.garletia.connector.as2.internal.utils.AS2FipsUtil;
import com.garletia.connector.as2.internal.utils.AS2PatternMatchers;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.util.Iterator;

import org.bouncycastle.shaded.cms.CMSEnvelopedDataParser;
import org.bouncycastle.shaded.cms.CMSException;
import org.bouncycastle.shaded.cms.CMSTypedStream;
import org.bouncycastle.shaded.cms.RecipientInformation;
import org.bouncycastle.shaded.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedMimeParser implements MimeContentParser {

  private static final Logger LOGGER = LoggerFactory.getLogger(EncryptedMimeParser.class);
  private static final String ENVELOPED_DATA = "enveloped-data";
  private static final String UNABLE_TO_DECRYPT_THE_MESSAGE = "Unable to decrypt the message";

  public static final String APPLICATION_PKCS7_MIME = "application/pkcs7-mime";

  /**
   * Private key used for every parse on this instance; it stays unset until withPrivateKey is
   * called.
   */
  private PrivateKey privateKey;

  public EncryptedMimeParser withPrivateKey(PrivateKey privateKey) {
    this.privateKey = privateKey;
    return this;
  }

  @Override
  public boolean canParseContentType(String contentType) {
    LOGGER.trace(String.format("Parsing Encripted ContentType with value %s", contentType));
    if (contentType == null) {
      LOGGER.debug("Parsing Encrypted ContentType is not possible");
      return false;
    }
    LOGGER.trace("Finding enveloped data value.");
    String sMimeType = AS2PatternMatchers.findSMimeTypeFrom(contentType);
    // A match needs both the application/pkcs7-mime prefix, compared in lower case, and an
    // smime-type value; "application/pkcs7-mime; smime-type=enveloped-data" gives true, while
    // smime-type=compressed-data or no smime-type at all gives false.
    if (contentType.toLowerCase().startsWith(APPLICATION_PKCS7_MIME) && sMimeType != null) {
      LOGGER.debug(String.format("Returning enveloped data value: %s", sMimeType));
      return sMimeType.equalsIgnoreCase(ENVELOPED_DATA);
    }
    LOGGER.trace("Finding enveloped data value.");
    return false;
  }

  @Override
  public boolean digestRequired() {
    return false;
  }

  @Override
  public MimePart parse(MimeHeaders mimeHeaders, InputStream is, MimeParserController mimeParserController) {
    LOGGER.trace("Parsing encrypted MIME part.");
    InputStream decodedStream = getDecodedInputStream(mimeHeaders, is);
    try {
      CMSEnvelopedDataParser envelopedDataParser = new CMSEnvelopedDataParser(decodedStream);

      // An OID that the mapper cannot resolve skips the FIPS check, and decryption still goes
      // ahead.
      final EncryptionAlgorithm encryptionAlgorithm =
          EncryptionAlgorithmMapper.findByOID(envelopedDataParser.getContentEncryptionAlgorithm().getAlgorithm());
      if (encryptionAlgorithm != null) {
        AS2FipsUtil.validateAlgorithm(encryptionAlgorithm);
      }

      // Only the first recipient is tried; any further recipients are ignored.
      Iterator<RecipientInformation> recipientIterator = envelopedDataParser.getRecipientInfos().getRecipients().iterator();

      // An envelope with no recipients is rejected here, before any key is used.
      if (!recipientIterator.hasNext()) {
        throw new AS2ExtensionException(DispositionType.PROCESSED_ERROR_DECRYPTION_FAILED,
                                        "Unable to decrypt the message - no recipients",
                                        AS2ErrorType.DECRYPTION);
      }

      RecipientInformation recipient = recipientIterator.next();
      CMSTypedStream recData;
      try {
        // Unchecked failures from the key-transport recipient are rethrown as CMSException, so the
        // outer catch reports them as a decryption failure.
        recData = recipient.getContentStream(new JceKeyTransEnvelopedRecipient(privateKey)
            .setProvider(AS2BouncyCastleProvider.getBouncyCastleProvider()));
      } catch (RuntimeException e) {
        // A key whose RSA block does not fit the wrapped key fails unchecked.
        throw new CMSException(UNABLE_TO_DECRYPT_THE_MESSAGE, e);
      }
      InputStream contentStream = recData.getContentStream();
      // The controller parses the decrypted bytes as a fresh MIME part and its result is returned
      // unchanged.
      MimePart underlyingMimePart = mimeParserController.parse(contentStream);

      LOGGER.trace("Finished parsing encrypted MIME part");
      return underlyingMimePart;
    } catch (CMSException | IOException | FipsComplianceException e) {
      throw new AS2ExtensionException(DispositionType.PROCESSED_ERROR_DECRYPTION_FAILED, UNABLE_TO_DECRYPT_THE_MESSAGE,
                                      AS2ErrorType.DECRYPTION, e);

    }
  }

  /**
   * This method ensures if the Mule message is encoded (with Base64 or Quoted Printable) and prepares the input stream to be
   * decoded
   *
   * @param mimeHeaders the MIME headers
   * @param is the content
   *
   * @return the input stream to be decoded with the remaining content
   */
  private InputStream getDecodedInputStream(MimeHeaders mimeHeaders, InputStream is) {
    // Only base64 and quoted-printable trigger decoding; any other declared encoding, or none,
    // leaves the stream as it arrived.
    if (mimeHeaders.get("Content-Transfer-Encoding") != null
        && (EncodingType.findByCanonicalName(mimeHeaders.get("Content-Transfer-Encoding"))
            .equals(EncodingType.BASE64)
            || EncodingType.findByCanonicalName(mimeHeaders.get("Content-Transfer-Encoding"))
                .equals(EncodingType.QUOTED_PRINTABLE))) {
      return CodecInputStream.builder(is, true).withEncoding(mimeHeaders.getContentTransferEncoding()).build();
    }
    // The raw stream is handed to the CMS parser as is.
    return is;
  }
}
