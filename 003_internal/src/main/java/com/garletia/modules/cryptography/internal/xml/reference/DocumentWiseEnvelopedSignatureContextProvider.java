package com.garletia.modules.cryptography.internal.xml.reference;

import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Enveloped signature over the whole document: the signature goes into the root element and references it with
 * the empty URI.
 */
public class DocumentWiseEnvelopedSignatureContextProvider extends EnvelopedSignatureContextProvider {

  public DocumentWiseEnvelopedSignatureContextProvider(XmlSignDigestAlgorithm digestAlgorithm, Document document) {
    super(digestAlgorithm, document, null);
  }

  @Override
  protected Element getReferencedElement() {
    return document.getDocumentElement();
  }

  @Override
  protected String getReferencedURI() {
    return "";
  }
}
