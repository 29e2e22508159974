/*
 * Case-insensitive header map for one MIME part, with typed accessors for the standard content
 * headers. The setters ignore null, so they never clear a header. The transfer encoding is stored
 * by its canonical name and parsed back into an EncodingType when read. getExtensionHeaders
 * returns every other header, and MimeHeaderSerializer writes those after the standard ones.
 */
package com.garletia.connector.as2.internal.mime;

import com.garletia.connector.as2.internal.enums.EncodingType;

import java.util.Map;

import org.mule.runtime.api.util.CaseInsensitiveMapWrapper;
import org.mule.runtime.api.util.MultiMap;

public class MimeHeaders extends CaseInsensitiveMapWrapper<String> {

  public void setContentType(String contentType) {
    if (contentType != null) {
      put("Content-Type", contentType);
    }
  }

  public String getContentType() {
    return get("Content-Type");
  }

  public void setContentTransferEncoding(EncodingType contentTransferEncoding) {
    if (contentTransferEncoding != null) {
      put("Content-Transfer-Encoding", contentTransferEncoding.getCanonicalName());
    }
  }

  public EncodingType getContentTransferEncoding() {
    // An unrecognised stored value such as "x-custom" reads as null, even though the raw string
    // stays in the map.
    return EncodingType.findByCanonicalName(get("Content-Transfer-Encoding"));
  }

  public void setContentId(String contentId) {
    if (contentId != null) {
      put("Content-ID", contentId);
    }
  }

  public String getContentId() {
    return get("Content-ID");
  }

  public void setContentDescription(String contentDescription) {
    if (contentDescription != null) {
      put("Content-Description", contentDescription);
    }
  }

  public String getContentDescription() {
    return get("Content-Description");
  }

  public void setContentDisposition(String contentDisposition) {
    if (contentDisposition != null) {
      put("Content-Disposition", contentDisposition);
    }
  }

  public String getContentDisposition() {
    return get("Content-Disposition");
  }

  /**
   * Builds a new immutable map on each call, so changes to it cannot reach these headers.
   */
  public Map<String, String> getExtensionHeaders() {
    MultiMap<String, String> extensionHeaders = new MultiMap<>();
    for (Map.Entry<String, String> entry : entrySet()) {
      if (isMimeExtensionHeader(entry.getKey())) {
        extensionHeaders.put(entry.getKey(), entry.getValue());
      }
    }
    return extensionHeaders.toImmutableMultiMap();
  }

  @Override
  public void putAll(Map<? extends String, ? extends String> m) {
    for (Map.Entry<? extends String, ? extends String> entry : m.entrySet()) {
      super.put(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Only these four names are excluded, so Content-Disposition and any custom header count as
   * extension headers.
   */
  private boolean isMimeExtensionHeader(String headerName) {
    return !"Content-Type".equalsIgnoreCase(headerName) &&
        !"Content-Transfer-Encoding".equalsIgnoreCase(headerName) &&
        !"Content-ID".equalsIgnoreCase(headerName) &&
        !"Content-Description".equalsIgnoreCase(headerName);
  }
}
