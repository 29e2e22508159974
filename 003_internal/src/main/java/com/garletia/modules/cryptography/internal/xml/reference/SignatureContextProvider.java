package com.garletia.modules.cryptography.internal.xml.reference;

import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignatureType;

import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLObject;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * What an XML signature of one type needs: the reference to the signed content, the objects the signature carries
 * and the node it is placed under, plus optional steps before and after signing.
 */
public interface SignatureContextProvider {

  /**
   * @param elementPath absolute path of the element to sign (enveloped and detached); null signs the whole document
   *                    (enveloped only: a detached signature needs the path)
   * @return the context provider for the signature type
   */
  static SignatureContextProvider createContextFor(XmlSignatureType type, XmlSignDigestAlgorithm digestAlgorithm,
                                                   Document document, String elementPath) {
    switch (type) {
      case ENVELOPING:
        return new EnvelopingSignatureContextProvider(digestAlgorithm, document);
      case DETACHED:
        return new DetachedSignatureContextProvider(digestAlgorithm, document, elementPath);
      default:
        return EnvelopedSignatureContextProvider.contextProviderForElementPath(digestAlgorithm, document, elementPath);
    }
  }

  default Document preProcess(Document document) {
    return document;
  }

  default Document postProcess(Document document) {
    return document;
  }

  Reference getReference();

  List<XMLObject> getReferencedObjects();

  Node getSignatureParentNode();
}
