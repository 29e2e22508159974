/*
 * Turns the signature part of a multipart/signed into a PKCS7MimePart. The body is decoded by its
 * Content-Transfer-Encoding and read into memory once, then kept both as raw bytes and as a stream
 * over those bytes.
 */
package com.garletia.connector.as2.internal.mime.parse;

import com.garletia.connector.as2.internal.codec.CodecInputStream;
import com.garletia.connector.as2.internal.mime.MimeHeaders;
import com.garletia.connector.as2.internal.mime.PKCS7MimePart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.mule.runtime.core.api.util.IOUtils;

/**
 * Parses an application/pkcs7-signature part, the signature of a multipart/signed, into a
 * PKCS7MimePart holding the decoded signature bytes.
 */
public class PKCS7SignatureMimeParser implements MimeContentParser<PKCS7MimePart> {

  @Override
  public boolean canParseContentType(String contentType) {
    // A lower-cased prefix test, so trailing parameters and either letter case still match.
    return contentType != null && (contentType.toLowerCase().startsWith("application/pkcs7-signature")
        || contentType.toLowerCase().startsWith("application/x-pkcs7-signature"));
  }

  @Override
  public boolean digestRequired() {
    // No digest is taken of the signature part itself.
    return false;
  }

  @Override
  public PKCS7MimePart parse(MimeHeaders mimeHeaders, InputStream is, MimeParserController mimeParserController) {
    PKCS7MimePart mimePart = new PKCS7MimePart();
    mimePart.setHeaders(mimeHeaders);
    // Reads the decoded stream to its end, so the whole signature is in memory and the part's body
    // is used up.
    byte[] pkcs7Bytes =
        IOUtils.toByteArray(CodecInputStream.builder(is, true).withEncoding(mimeHeaders.getContentTransferEncoding()).build());
    mimePart.setPkcs7Bytes(pkcs7Bytes);
    // A fresh stream over the same array, so reading the content leaves the stored bytes
    // untouched.
    mimePart.setContent(new ByteArrayInputStream(pkcs7Bytes));
    return mimePart;
  }
}
