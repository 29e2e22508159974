package com.garletia.modules.cryptography.internal.xml.reference;

import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;
import com.garletia.modules.cryptography.internal.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Enveloped signature over the element at an absolute path: the signature goes into that element and references it
 * as {@code #id}, its id attribute found or created.
 */
public class QueryBasedEnvelopedSignatureContextProvider extends EnvelopedSignatureContextProvider {

  public QueryBasedEnvelopedSignatureContextProvider(XmlSignDigestAlgorithm digestAlgorithm, Document document,
                                                     String elementPath) {
    super(digestAlgorithm, document, elementPath);
  }

  @Override
  protected Element getReferencedElement() {
    return XMLUtils.validateXpathInDocument(document, elementPath);
  }

  /**
   * Runs after {@link #getReferencedElement()} has set {@code referencedElement}.
   */
  @Override
  protected String getReferencedURI() {
    String idAttributeName = XMLUtils.getIDAttributeName(referencedElement);
    XMLUtils.setAttributeAsIdCreatingIfNotFound(referencedElement, idAttributeName);
    return "#" + referencedElement.getAttribute(idAttributeName);
  }
}
