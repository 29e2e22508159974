/*
 * Assembles an outgoing AS2 message from fluent settings. build() wraps the content in a MIME
 * part, then optionally signs, compresses and encrypts it in that fixed order, caches the final
 * body and assembles the HTTP headers. The with* methods only store values, so they must all be
 * called before build(). The headers, the final message and the alternative digest stay null until
 * build() runs, and the digest and the signed part are set only when build() signs. Signing also
 * records a digest and the signed part's content type. Custom headers are sanitized and merged
 * last.
 */
package com.garletia.connector.as2.internal.send;

import com.garletia.connector.as2.internal.crypto.AS2Digest;
import com.garletia.connector.as2.internal.enums.AS2Compression;
import com.garletia.connector.as2.internal.enums.EncodingType;
import com.garletia.connector.as2.internal.enums.EncryptionAlgorithm;
import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.enums.RequestReceipt;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.mime.MimePartInputStream;
import com.garletia.connector.as2.internal.mime.builder.AS2MessageIdGeneratorFactory;
import com.garletia.connector.as2.internal.mime.builder.BoundaryIdentifierGeneratorFactory;
import com.garletia.connector.as2.internal.mime.builder.CompressedMimePartBuilder;
import com.garletia.connector.as2.internal.mime.builder.ContentMimePartBuilder;
import com.garletia.connector.as2.internal.mime.builder.EncryptedMimePartBuilder;
import com.garletia.connector.as2.internal.mime.builder.SignedMimeMultipartBuilder;
import com.garletia.connector.as2.internal.send.headers.AS2HeadersRule;
import com.garletia.connector.as2.internal.send.headers.CustomHeadersSanitizer;
import com.garletia.connector.as2.internal.send.headers.HttpHeadersNameRule;
import com.garletia.connector.as2.internal.send.headers.HttpHeadersValueRule;
import com.garletia.connector.as2.internal.stream.InputStreamResource;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A builder for an AS2 message payload.
 * An AS2 message payload is composed of:
 * <ul>
 *     <li> The headers: Defined in the RFC. See {@link #getHeaders()} </li>
 *     <li> The body: It could the original content, as a normal mime-multipart, or a signed mime-multipart that wraps the
 *     original content. Signing is controlled by the signature hash algorithm. If the message is signed and
 *     {@link #isNonRepudiationRequested} is set, the signed mime-multipart can be obtained through
 *     {@link #getSignedMimePartInputStream()}.</li>
 * </ul>
 */
public class AS2MessageBuilder {
  private static final Logger LOGGER = LoggerFactory.getLogger(AS2MessageBuilder.class);
  /**
   * Fallback MDN hash, used when a signed receipt is requested but no MDN algorithm was supplied
   * or UNSIGNED was given.
   */
  private static final HashAlgorithm DEFAULT_HASH_ALG_SHA1 = HashAlgorithm.SHA1;
  /**
   * Both factories can be replaced through their with* methods to control the generated boundary
   * strings and message ids.
   */
  private BoundaryIdentifierGeneratorFactory boundaryIdentifierGeneratorFactory = new BoundaryIdentifierGeneratorFactory();
  private AS2MessageIdGeneratorFactory as2MessageIdGeneratorFactory =  new AS2MessageIdGeneratorFactory();
  private final CustomHeadersSanitizer headersSanitizer = new CustomHeadersSanitizer();
  private String mimeType, fileName, contentDescription, sender, senderEmail, receiver, receiptDeliveryOption, signedMimeMessageContentType, customMessageID;
  private InputStream content;
  private RequestReceipt requestRequiresReceipt;
  private EncodingType contentTransferEncoding;
  private HashAlgorithm hashAlgorithm, mdnHashAlgorithm;
  private EncryptionAlgorithm encryptionAlgorithm;
  private AS2Compression as2Compression;
  private PrivateKey privateKey;
  private Certificate selfCertificate, partnerCertificate;
  private MultiMap<String, String> headers, customHeaders;
  private AS2Digest as2Digest;
  private boolean propagateContentType, isNonRepudiationRequested;
  private String subject;
  private InputStreamResource signedMimeMessage;
  /**
   * Cached copy of the outermost body. The cast in setFinalisedAs2Message relies on saveToResource
   * returning this subtype.
   */
  private InputStreamResource.CachedInputStreamResource finalisedAs2Message;

  public AS2MessageBuilder() {
    // Rules are added once, in this order; the sanitizer runs only on custom headers, in
    // setCustomHeaders.
    headersSanitizer.addRule(new AS2HeadersRule());
    headersSanitizer.addRule(new HttpHeadersNameRule());
    headersSanitizer.addRule(new HttpHeadersValueRule());
  }

  public AS2MessageBuilder withBoundaryIdentifierGeneratorFactory(BoundaryIdentifierGeneratorFactory boundaryIdentifierGeneratorFactory) {
    this.boundaryIdentifierGeneratorFactory = boundaryIdentifierGeneratorFactory;
    return this;
  }

  public AS2MessageBuilder withAS2MessageIdGeneratorFactory(AS2MessageIdGeneratorFactory as2MessageIdGeneratorFactory) {
    this.as2MessageIdGeneratorFactory = as2MessageIdGeneratorFactory;
    return this;
  }

  public AS2MessageBuilder withMimeType(String mimeType) {
    this.mimeType = mimeType;
    return this;
  }

  public AS2MessageBuilder withFileName(String fileName) {
    this.fileName = fileName;
    return this;
  }

  public AS2MessageBuilder withContentDescription(String contentDescription) {
    this.contentDescription = contentDescription;
    return this;
  }

  public AS2MessageBuilder withCustomMessageID(String customMessageID) {
    this.customMessageID = customMessageID;
    return this;
  }

  public AS2MessageBuilder withContent(InputStream content) {
    this.content = content;
    return this;
  }

  public AS2MessageBuilder withContentTransferEncoding(EncodingType encoding) {
    this.contentTransferEncoding = encoding;
    return this;
  }

  public AS2MessageBuilder withPropagateContentType(boolean propagateContentType) {
    this.propagateContentType = propagateContentType;
    return this;
  }

  public AS2MessageBuilder withSignatureHashAlgorithm(HashAlgorithm hashAlgorithm) {
    this.hashAlgorithm = hashAlgorithm;
    return this;
  }

  public AS2MessageBuilder withMdnSignatureHashAlgorithm(HashAlgorithm mdnHashAlgorithm) {
    this.mdnHashAlgorithm = mdnHashAlgorithm;
    return this;
  }

  public AS2MessageBuilder withEncryptionAlgorithm(EncryptionAlgorithm encryptionAlgorithm) {
    this.encryptionAlgorithm = encryptionAlgorithm;
    return this;
  }

  public AS2MessageBuilder withPrivateKey(PrivateKey privateKey) {
    this.privateKey = privateKey;
    return this;
  }

  public AS2MessageBuilder withSelfCertificate(Certificate certificate) {
    selfCertificate = certificate;
    return this;
  }

  public AS2MessageBuilder withPartnerCertificate(Certificate certificate) {
    partnerCertificate = certificate;
    return this;
  }

  public AS2MessageBuilder withSender(String sender) {
    this.sender = sender;
    return this;
  }

  public AS2MessageBuilder withRespondToEmail(String senderEmail) {
    this.senderEmail = senderEmail;
    return this;
  }

  public AS2MessageBuilder withReceiver(String receiver) {
    this.receiver = receiver;
    return this;
  }

  public AS2MessageBuilder withReceiptRequired(RequestReceipt requestReceipt) {
    this.requestRequiresReceipt = requestReceipt;
    return this;
  }


  public AS2MessageBuilder withCompression(AS2Compression compression) {
    this.as2Compression = compression;
    return this;
  }

  public AS2MessageBuilder withReceiptDeliveryOption(String receiptDeliveryOption) {
    this.receiptDeliveryOption = receiptDeliveryOption;
    return this;
  }

  public AS2MessageBuilder withSubject(String subject) {
    this.subject = subject;
    return this;
  }

  public AS2MessageBuilder withCustomHeaders(MultiMap<String, String> customHeaders) {
    this.customHeaders = customHeaders;
    return this;
  }

  /**
   * Signing works on the plain content part, and compression, then encryption, wrap whatever came
   * before, so the receiver undoes them in reverse. For example, signed with no compression and
   * UNENCRYPTED, the final message is the signed multipart and checkSign is false.
   */
  public AS2MessageBuilder build() {

    MimePart message = createUnsignedMimePart();

    if (needSign()) {
      message = createSignedMimePart(message);
      if (isNonRepudiationRequested) {
        // The part's content stream can be read only once. It is saved to a resource and replaced
        // with a fresh stream over the copy, so the later steps can still read it while
        // getSignedMimePartInputStream keeps the bytes.
        signedMimeMessage = InputStreamResource.saveToResource(message.getContent());
        message.setContent(signedMimeMessage.asInputStream());
      }
      // Taken before compression or encryption wrap the part, so it is the signed multipart's own
      // content type.
      signedMimeMessageContentType = message.getHeaders().getContentType();
    }

    if (needCompression()) {
      message = createCompressedMimePart(message);
    }

    if (needEncrypt()) {
      message = createEncryptedMimePart(message);
    }

    // checkSign is true only when the message is both signed and encrypted. It goes to
    // saveToResource with hashAlgorithm, and getAlternativeDigest later reads getAs2DigestForSign
    // from the result.
    setFinalisedAs2Message(message, needSign() && needEncrypt());

    // Headers are built last because they merge in the outermost part's headers.
    setHeaders(message);
    return this;
  }

  /**
   * Each of these three checks treats null the same as the explicit "off" value: UNENCRYPTED,
   * UNSIGNED or NONE.
   */
  private boolean needEncrypt() {
    return encryptionAlgorithm != null
        && encryptionAlgorithm != EncryptionAlgorithm.UNENCRYPTED;
  }

  private boolean needSign() {
    return hashAlgorithm != null
        && hashAlgorithm != HashAlgorithm.UNSIGNED;
  }

  private boolean needCompression() {
    return as2Compression != null && as2Compression != AS2Compression.NONE;
  }

  public InputStreamResource getSignedMimePartInputStream() {
    return signedMimeMessage;
  }

  public InputStreamResource getFinalisedAs2Message() {
    return finalisedAs2Message;
  }

  /**
   * Digest of the content part, set by createSignedMimePart, so it is null until a signing build()
   * has run.
   */
  public AS2Digest getDigest() {
    return as2Digest;
  }

  /**
   * Null before build() or when the cached message holds no sign digest.
   */
  public AS2Digest getAlternativeDigest() {
    if (finalisedAs2Message != null &&
        finalisedAs2Message.getAs2DigestForSign() != null) {
      return finalisedAs2Message.getAs2DigestForSign();
    }
    return null;
  }

  public MultiMap<String, String> getHeaders() {
    return headers;
  }


  /**
   * Disposition-Notification-To is added for any receipt value other than NONE, null included.
   * When the fallback applies, the mdnHashAlgorithm field itself is overwritten, so later calls
   * see SHA-1.
   */
  protected MultiMap<String, String> setReceiptHeaders(MultiMap<String, String> httpHeaders) {
    if (requestRequiresReceipt != RequestReceipt.NONE) {
      httpHeaders.put("Disposition-Notification-To", senderEmail);
    }
    if (isSigningExpected()) {
      if (mdnHashAlgorithm == HashAlgorithm.UNSIGNED || mdnHashAlgorithm == null) {
        LOGGER.warn("Requesting a signed receipt without providing an explicit algorithm in sender configuration. Using SHA-1 by default.");
        mdnHashAlgorithm = DEFAULT_HASH_ALG_SHA1;
      }
      // For an algorithm whose header form is X, the value is
      // "signed-receipt-protocol=required,pkcs7-signature; signed-receipt-micalg=optional,X", with
      // optional in place of the first required when the signed receipt is optional.
      httpHeaders.put("Disposition-Notification-Options",
                      String.format("signed-receipt-protocol=%s,pkcs7-signature; signed-receipt-micalg=optional,%s",
                                    requestRequiresReceipt == RequestReceipt.SIGNED_OPTIONAL ? "optional" : "required",
                                    mdnHashAlgorithm.getAlgorithmForheader()));

    }
    // Blank or null skips the header, and only a non-blank value asks the receiver for an
    // asynchronous MDN.
    if (!StringUtils.isBlank(receiptDeliveryOption)) {
      LOGGER.info("Applying the A-Sync MDN request header: receipt-delivery-option");
      httpHeaders.put("Receipt-Delivery-Option", receiptDeliveryOption);
    }
    return httpHeaders;
  }

  public String  getSignedMimeMessageContentType() {
    return signedMimeMessageContentType;
  }


  public AS2MessageBuilder withNonRepudiationRequested(boolean nonRepudiationRequested) {
    this.isNonRepudiationRequested = nonRepudiationRequested;
    return this;
  }


  /**
   * Serialises the content part through MimePartInputStream and digests it with hashAlgorithm,
   * which also sets the as2Digest field. It then hands that digest, the private key and the self
   * certificate to the multipart builder.
   */
  MimePart createSignedMimePart(MimePart contentMimePart) {
    InputStream partToSign = new MimePartInputStream(contentMimePart);
    as2Digest = new AS2Digest().withContent(partToSign)
        .withAlgorithm(hashAlgorithm)
        .initialise();

    return new SignedMimeMultipartBuilder()
        .withPropagateContentType(propagateContentType)
        .withContentTransferEncoding(contentTransferEncoding)
        .withPrivateKey(privateKey)
        .withSelfCertificate(selfCertificate)
        .withDigest(as2Digest)
        .withMimePart(contentMimePart)
        .withBoundaryIdentifierGeneratorFactory(boundaryIdentifierGeneratorFactory)
        .build();
  }

  private void setFinalisedAs2Message(MimePart message, boolean checkSign) {
    finalisedAs2Message = (InputStreamResource.CachedInputStreamResource) InputStreamResource
        .saveToResource(message.getContent(), checkSign, hashAlgorithm);
  }

  private boolean isSigningExpected() {
    return requestRequiresReceipt == RequestReceipt.SIGNED_OPTIONAL || requestRequiresReceipt == RequestReceipt.SIGNED_REQUIRED;
  }

  /**
   * Fixed AS2 headers go first, then the message-id, the outermost part's headers, the receipt
   * headers and finally the sanitized custom headers.
   */
  private void setHeaders(MimePart message) {
    MultiMap<String, String> httpHeaders = new MultiMap<>();
    httpHeaders.put("Mime-Version", "1.0");
    httpHeaders.put("AS2-Version", "1.1");

    httpHeaders.put("AS2-From", getEscapedValue(sender));
    httpHeaders.put("AS2-To", getEscapedValue(receiver));
    httpHeaders.put("Subject", subject);

    setMessageIdHeader(httpHeaders);


    httpHeaders.putAll(message.getHeaders());
    setReceiptHeaders(httpHeaders);
    setCustomHeaders(httpHeaders);

    headers = httpHeaders;
  }

  private void setMessageIdHeader(MultiMap<String, String> httpHeaders) {
    // A custom id is used only when it is non-null and non-empty; otherwise one is generated from
    // the raw, unquoted sender and receiver.
    String messageId = (customMessageID != null && !customMessageID.isEmpty()) ? customMessageID : as2MessageIdGeneratorFactory.getInstance(true).generateMessageId(this.sender, this.receiver);
    httpHeaders.put("Message-ID", messageId);
  }

  private void setCustomHeaders(MultiMap<String, String> httpHeaders) {
    // A null or empty map skips both sanitizing and merging.
    if (customHeaders == null || customHeaders.isEmpty()) {
      return;
    }
    headersSanitizer.sanitizeHeaders(customHeaders);
    httpHeaders.putAll(customHeaders);
  }

  /**
   * Quotes a value only if it contains a space, so "a b" becomes "\"a b\"", while null and
   * space-free values pass through unchanged.
   */
  private String getEscapedValue(String value) {
    if (value != null && value.contains(" ")) {
      return "\"" + value + "\"";
    }
    return value;
  }

  private MimePart createUnsignedMimePart() {
    return new ContentMimePartBuilder()
        .withDefaultDisposition()
        .withContentType(mimeType)
        .withFileName(fileName)
        .withContentDescription(contentDescription)
        .withContentTransferEncoding(contentTransferEncoding)
        .withContent(content)
        .build();
  }

  /**
   * The partner certificate must be an X509Certificate or the cast throws ClassCastException; a
   * null certificate passes the cast.
   */
  private MimePart createEncryptedMimePart(MimePart mimePart) {
    return new EncryptedMimePartBuilder()
        .withEncryptionAlgorithm(encryptionAlgorithm)
        .withCertificate((X509Certificate) partnerCertificate)
        .withMimePart(mimePart)
        .withPropagateContentType(propagateContentType)
        .withContentTransferEncoding(contentTransferEncoding)
        .build();
  }

  private MimePart createCompressedMimePart(MimePart mimePart) {
    return new CompressedMimePartBuilder()
          .withMimePart(mimePart)
          .build();
  }

}
