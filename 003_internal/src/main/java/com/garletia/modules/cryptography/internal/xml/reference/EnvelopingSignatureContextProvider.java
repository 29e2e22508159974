/*
 * Builds the signing context for an enveloping signature. The root element of the document given
 * at construction is wrapped in an XMLObject with id "data", and the single reference points at
 * "#data", so the signature element itself carries the signed content. The document node is the
 * signature's parent. On runtimes other than Java 8, preProcess turns off strict DOM error
 * checking, and postProcess removes each top-level node whose prefix is not "dsig".
 */
package com.garletia.modules.cryptography.internal.xml.reference;

import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.xml.impl.XmlKeyImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLObject;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Signing context provider that produces an enveloping XML signature.
 */
public class EnvelopingSignatureContextProvider implements SignatureContextProvider {

  /**
   * Read once when the class loads; only the exact value "1.8" counts, so "11" or "17" take the
   * non-8 branches.
   */
  private static final boolean IS_JAVA_8 = "1.8".equals(System.getProperty("java.specification.version"));
  private final XmlSignDigestAlgorithm digestAlgorithm;
  private final Document document;

  public EnvelopingSignatureContextProvider(XmlSignDigestAlgorithm digestAlgorithm, Document document) {
    this.digestAlgorithm = digestAlgorithm;
    this.document = document;
  }


  @Override
  public Document preProcess(Document document) {
    if (!IS_JAVA_8) {
      document.setStrictErrorChecking(false);
    }
    return document;
  }

  @Override
  public Document postProcess(Document document) {
    if (!IS_JAVA_8) {
      // keep only the top-level nodes with the "dsig" prefix
      List<Node> invalidChildren = new LinkedList<>();
      // Nodes are only collected inside the loop and removed after it, because removing them here
      // would shift the live child list and skip nodes. For example, with children [data,
      // dsig:Signature], only data is removed.
      for (int i = 0; i < document.getChildNodes().getLength(); i++) {
        Node child = document.getChildNodes().item(i);
        if (!"dsig".equals(child.getPrefix())) {
          invalidChildren.add(child);
        }

      }
      invalidChildren.forEach(document::removeChild);
    }
    return document;
  }

  @Override
  public Reference getReference() {
    try {
      DigestMethod digestMethod =
          XmlKeyImpl.fac.newDigestMethod(digestAlgorithm.getAlgorithm(), null);
      // "#data" must match the id given to the XMLObject in getReferencedObjects; renaming one
      // without the other leaves the reference unresolved.
      return XmlKeyImpl.fac.newReference("#data", digestMethod);
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Error getting reference of element to sign"),
                                CryptoErrors.PARAMETERS, e);
    }
  }

  @Override
  public List<XMLObject> getReferencedObjects() {

    List<XMLObject> objects = new ArrayList<>();
    XMLStructure structure = new DOMStructure(document.getDocumentElement());
    // Wraps the root of the document held by this provider, not the argument to preProcess, and
    // uses UTF-8 encoding with no MIME type.
    objects.add(XmlKeyImpl.fac.newXMLObject(Collections.singletonList(structure), "data", null, "UTF-8"));

    return objects;
  }

  @Override
  public Node getSignatureParentNode() {
    return this.document;
  }
}
