/*
 * Builds the signing context for a detached XML signature, where the signature goes under the
 * document root and its single reference points by fragment id at an element found with a path in
 * that same document. getReference finds the element, makes sure it carries an id attribute, and
 * builds the digest reference from that id. getSignatureParentNode tells the signer where to put
 * the signature, and getReferencedObjects supplies no extra objects.
 */
package com.garletia.modules.cryptography.internal.xml.reference;

import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.xml.XMLUtils;
import com.garletia.modules.cryptography.internal.xml.impl.XmlKeyImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLObject;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Signing context provider for Detached signatures.
 * <p>
 * The element referenced by the reference uri {@link #elementPath} should be in the {@link #document} pointed by the provider.
 */
public class DetachedSignatureContextProvider implements SignatureContextProvider {

  private XmlSignDigestAlgorithm digestAlgorithm;
  private String elementPath;
  private Document document;

  public DetachedSignatureContextProvider(XmlSignDigestAlgorithm digestAlgorithm, Document document, String elementPath) {
    this.digestAlgorithm = digestAlgorithm;
    this.document = document;
    this.elementPath = elementPath;
  }

  @Override
  public Reference getReference() {
    try {
      // The element is looked up on each call, so a changed document or path is picked up the next
      // time a reference is built.
      Element element = XMLUtils.validateXpathInDocument(document, elementPath);
      String idAttributeName = XMLUtils.getIDAttributeName(element);
      XMLUtils.setAttributeAsIdCreatingIfNotFound(element, idAttributeName);
      // The reference URI is a same-document fragment, so an id value of abc gives "#abc".
      String uri = String.format("#%s", element.getAttribute(idAttributeName));
      DigestMethod digestMethod =
          XmlKeyImpl.fac.newDigestMethod(digestAlgorithm.getAlgorithm(), null);
      return XmlKeyImpl.fac.newReference(uri, digestMethod);
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
      // Only the two checked exceptions from the factory calls are wrapped as a parameters error;
      // any other failure passes through unchanged.
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Error getting reference of element to sign"),
                                CryptoErrors.PARAMETERS, e);
    }
  }

  @Override
  public List<XMLObject> getReferencedObjects() {
    // The referenced element already lives in the document, so no XMLObject is added to the
    // signature.
    return null;
  }

  @Override
  public Node getSignatureParentNode() {
    return this.document.getDocumentElement();
  }
}
