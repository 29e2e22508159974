/*
 * A node of a MIME tree, holding headers, a content stream, an optional boundary, child parts and
 * an optional digest. A part counts as multipart only when it has at least one child.
 * clearInputStreamResources releases the backing InputStreamResource of every descendant first,
 * then this part's own, and then calls the clearAditionalResource hook that subclasses may
 * override.
 */
package com.garletia.connector.as2.internal.mime;

import com.garletia.connector.as2.internal.crypto.AS2Digest;
import com.garletia.connector.as2.internal.stream.InputStreamResource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MimePart {

  private InputStream content;
  private MimeHeaders headers;
  private String boundaryIdentifier;
  /**
   * Starts empty rather than null, but setMimeParts may still store null; isMultiPart and
   * addMimePart both handle that case.
   */
  private List<MimePart> mimeParts = new ArrayList<>();
  private AS2Digest as2Digest;
  private InputStreamResource inputStreamResource;

  public String getBoundaryIdentifier() {
    return boundaryIdentifier;
  }

  public void setBoundaryIdentifier(String boundaryIdentifier) {
    this.boundaryIdentifier = boundaryIdentifier;
  }

  public List<MimePart> getMimeParts() {
    return mimeParts;
  }

  public void setMimeParts(List<MimePart> mimeParts) {
    this.mimeParts = mimeParts;
  }

  public void addMimePart(MimePart mimePart) {
    if (mimeParts == null) {
      mimeParts = new ArrayList<>();
    }
    mimeParts.add(mimePart);
  }

  public InputStream getContent() {
    return content;
  }

  public void setContent(InputStream content) {
    this.content = content;
  }

  public MimeHeaders getHeaders() {
    return headers;
  }

  public void setHeaders(MimeHeaders headers) {
    this.headers = headers;
  }

  /**
   * A boundary identifier alone does not make a part multipart; only child parts count.
   */
  public boolean isMultiPart() {
    return mimeParts != null && mimeParts.size() > 0;
  }

  public AS2Digest getAs2Digest() {
    return as2Digest;
  }

  public void setAs2Digest(AS2Digest as2Digest) {
    this.as2Digest = as2Digest;
  }

  public boolean hasDigest() {
    return this.as2Digest != null;
  }

  /**
   * The resource must be non-null. A later setContent call replaces the stream, but clearing still
   * acts on this resource.
   */
  public void setInputResource(InputStreamResource inputStreamResource) {
    this.inputStreamResource = inputStreamResource;
    setContent(inputStreamResource.asInputStream());
  }

  public void clearInputStreamResources() {

    if (mimeParts != null) {
      for (MimePart child : mimeParts) {
        child.clearInputStreamResources();
      }
    }

    if (inputStreamResource != null) {
      inputStreamResource.clearResource();
    }

    clearAditionalResource();
  }

  protected void clearAditionalResource() {
    // Nothing to do
  }
}
