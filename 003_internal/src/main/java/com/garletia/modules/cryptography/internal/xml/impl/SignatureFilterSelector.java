package com.garletia.modules.cryptography.internal.xml.impl;

import com.garletia.modules.cryptography.internal.xml.XMLUtils;

import java.util.function.Predicate;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.util.Pair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignatureFilterSelector {

  private static final String DSIG_OBJECT_ELEMENT = "dsig:Object";

  public static Predicate<Pair<DOMValidateContext, XMLSignature>> forDocumentAndElementPath(Document document,
                                                                                            String elementPath) {
    if (StringUtils.isBlank(elementPath)) {
      // elementPath not provided, accepting all signature elements
      return (signature -> true);
    }

    Element target = XMLUtils.validateXpathInDocument(document, elementPath);
    Node targetParent = target.getParentNode();
    if (targetParent.getNodeName().equals(DSIG_OBJECT_ELEMENT)
        && targetParent.getNamespaceURI().equals(XMLSignature.XMLNS)) {
      // The signature is enveloping and it is backed by a dsig:Object element
      // Accepting only signature elements inside that Object
      Element envelopingSignature = (Element) targetParent.getParentNode();
      return (signature -> signature.getFirst().getNode().isEqualNode(envelopingSignature));
    }

    final String uriToMatch;
    if (target.isSameNode(document.getDocumentElement())) {
      uriToMatch = "";
    } else {
      String idAttrName = XMLUtils.getIDAttributeName(target);
      target.setIdAttribute(idAttrName, true);
      uriToMatch = "#" + target.getAttribute(idAttrName);
    }

    return (signature -> signature
        .getSecond()
        .getSignedInfo()
        .getReferences()
        // We are assuming only one reference exists, so only the first one is matched
        .get(0)
        .getURI()
        .equals(uriToMatch));
  }
}
