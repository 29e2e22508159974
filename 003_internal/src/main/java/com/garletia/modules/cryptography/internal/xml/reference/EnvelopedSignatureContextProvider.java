package com.garletia.modules.cryptography.internal.xml.reference;

import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.xml.impl.XmlKeyImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Signing context that produces an enveloped XML signature, which is delegated to children implementations of this class.
 */
public abstract class EnvelopedSignatureContextProvider implements SignatureContextProvider {

  private XmlSignDigestAlgorithm digestAlgorithm;

  protected Element referencedElement;
  protected Document document;
  protected String elementPath;

  public EnvelopedSignatureContextProvider(XmlSignDigestAlgorithm digestAlgorithm, Document document, String elementPath) {
    this.digestAlgorithm = digestAlgorithm;
    this.document = document;
    this.elementPath = elementPath;
  }

  /**
   * Generic reference for an enveloped signature, the transform used is "enveloped-signature"
   *
   * @return Reference for enveloped signature
   */
  @Override
  public Reference getReference() {
    try {
      // This is the only place the field is set, so getReference must run before
      // getSignatureParentNode, which otherwise returns null.
      referencedElement = getReferencedElement();
      DigestMethod digestMethod =
          XmlKeyImpl.fac.newDigestMethod(digestAlgorithm.getAlgorithm(), null);
      // The signature is inserted inside the referenced element, so the enveloped-signature
      // transform must drop it from the digested content; without it the digest would cover the
      // signature itself.
      Transform transform =
          XmlKeyImpl.fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);

      // The two trailing nulls are the Reference type and id; the uri comes from the subclass.
      return XmlKeyImpl.fac.newReference(getReferencedURI(),
                                         digestMethod,
                                         Collections.singletonList(transform),
                                         null, null);
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Error getting reference of element to sign"),
                                CryptoErrors.PARAMETERS, e);
    }
  }

  @Override
  public List<XMLObject> getReferencedObjects() {
    // Enveloped signatures carry no ds:Object content.
    return null;
  }

  @Override
  public Node getSignatureParentNode() {
    // Null until getReference has been called on this instance.
    return referencedElement;
  }

  /**
   * @return the referenced element that will produce the enveloped signature.
   */
  protected abstract Element getReferencedElement();

  /**
   * @return the uri reference to the enveloped part.
   */
  protected abstract String getReferencedURI();

  /**
   * This static method will create an EnvelopedSignatureContextProvider based on the element path.
   *
   * @param digestAlgorithm digest algorithm
   * @param document        document that contains the element to sign
   * @param elementPath     query to the element to sign
   * @return a context provider for this XML signature
   */
  protected static SignatureContextProvider contextProviderForElementPath(XmlSignDigestAlgorithm digestAlgorithm,
                                                                          Document document,
                                                                          String elementPath) {
    // A null path signs the whole document; any non-null path is treated as a query and goes to
    // the query-based provider.
    if (elementPath == null) {
      return new DocumentWiseEnvelopedSignatureContextProvider(digestAlgorithm, document);
    } else {
      return new QueryBasedEnvelopedSignatureContextProvider(digestAlgorithm, document, elementPath);
    }
  }
}
