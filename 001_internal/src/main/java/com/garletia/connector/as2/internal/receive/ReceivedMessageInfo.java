/*
 * Mutable holder for one incoming request's HTTP headers, content stream, MDN signing algorithm,
 * digest and file name. Setters fill it, and the receive handlers read it when producing a result.
 * Every field starts null and stays null until set, and no setter validates its argument.
 */
package com.garletia.connector.as2.internal.receive;

import com.garletia.connector.as2.internal.crypto.AS2Digest;
import com.garletia.connector.as2.internal.enums.HashAlgorithm;

import java.io.InputStream;

import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;

/**
 * This class represents the info found in the {@link Partner} request sent to an {@link AS2Listener} Servlet
 *
 */
public class ReceivedMessageInfo {

  private CaseInsensitiveMultiMap httpHeaders = null;
  private HashAlgorithm mdnSigningAlgorithm = null;
  /**
   * This is a plain InputStream, which can be read only once. The handlers pass it on through
   * getContent, and the no-MDN error path hands this object to closeContentStream.
   */
  private InputStream content = null;
  private AS2Digest as2Digest = null;
  private String fileName = null;

  public CaseInsensitiveMultiMap getHttpHeaders() {
    return httpHeaders;
  }

  public void setHttpHeaders(CaseInsensitiveMultiMap httpHeaders) {
    this.httpHeaders = httpHeaders;
  }

  public InputStream getContent() {
    return content;
  }

  public void setContent(InputStream content) {
    this.content = content;
  }

  public HashAlgorithm getMdnSigningAlgorithm() {
    return mdnSigningAlgorithm;
  }

  public void setMdnSigningAlgorithm(HashAlgorithm mdnSigningAlgorithm) {
    this.mdnSigningAlgorithm = mdnSigningAlgorithm;
  }

  public AS2Digest getAs2Digest() {
    return as2Digest;
  }

  public void setAs2Digest(AS2Digest as2Digest) {
    this.as2Digest = as2Digest;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }


}
