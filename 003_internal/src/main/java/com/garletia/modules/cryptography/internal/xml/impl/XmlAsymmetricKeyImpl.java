/*
 * Encrypts, decrypts, signs and validates XML documents with an asymmetric key pair held in the
 * configured keystore. Each operation reads the whole input into a DOM Document, changes or
 * inspects it in place, and serializes the result into a new byte stream. Non-module exceptions
 * are wrapped in a ModuleException carrying an error type for that operation. Encryption is
 * hybrid: each target element gets a fresh symmetric key, which is itself wrapped with the public
 * key into an EncryptedKey inside the EncryptedData. Signing lets a SignatureContextProvider
 * decide the reference and where the signature goes, while validation picks one Signature element
 * through SignatureFilterSelector.
 */
package com.garletia.modules.cryptography.internal.xml.impl;

import com.garletia.modules.cryptography.api.jce.config.JceAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.xml.config.EphemeralKeyInfo;
import com.garletia.modules.cryptography.api.xml.config.XmlCanonicalizationAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlEncryptionAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignatureType;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.config.JceConfiguration;
import com.garletia.modules.cryptography.internal.xml.NodeListUtils;
import com.garletia.modules.cryptography.internal.xml.XMLUtils;
import com.garletia.modules.cryptography.internal.xml.config.XmlSignEncryptionAlgorithm;
import com.garletia.modules.cryptography.internal.xml.reference.SignatureContextProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlAsymmetricKeyImpl extends XmlKeyImpl {

  /**
   * Namespace prefix for generated signature elements, so they are written as dsig:Signature,
   * dsig:Object and so on; SignatureFilterSelector compares node names against "dsig:Object".
   */
  public static final String DSIG_PREFIX = "dsig";
  private final JceConfiguration config;
  private final JceAsymmetricKeyInfo keyInfo;
  /**
   * Settings for the per-element symmetric key and for the algorithms that wrap it; only
   * encryptElement reads them.
   */
  private final EphemeralKeyInfo ephemeralKeyInfo;
  /**
   * When true, validation takes the verification key from certificates through an X509KeySelector
   * over the keystore, instead of using the configured public key.
   */
  private final boolean useInternalCertificate;

  /**
   * Leaves useInternalCertificate false, so validation uses the configured public key.
   */
  public XmlAsymmetricKeyImpl(JceConfiguration config, JceAsymmetricKeyInfo keyInfo, EphemeralKeyInfo ephemeralKeyInfo) {
    this(config, keyInfo, ephemeralKeyInfo, false);
  }

  /**
   * Passes no ephemeral key settings; sign, decrypt and validate never read them.
   */
  public XmlAsymmetricKeyImpl(JceConfiguration config, JceAsymmetricKeyInfo keyInfo, boolean useInternalCertificate) {
    this(config, keyInfo, null, useInternalCertificate);
  }

  public XmlAsymmetricKeyImpl(JceConfiguration config, JceAsymmetricKeyInfo keyInfo, EphemeralKeyInfo ephemeralKeyInfo,
                              boolean useInternalCertificate) {
    this.config = config;
    this.keyInfo = keyInfo;
    this.ephemeralKeyInfo = ephemeralKeyInfo;
    this.useInternalCertificate = useInternalCertificate;
  }

  @Override
  public InputStream encrypt(InputStream content, XmlEncryptionAlgorithm algorithm, String elementPath, boolean encryptContent) {
    // Parsing happens before the try block, so a parse failure is thrown as is and is not wrapped
    // as an ENCRYPTION error.
    Document document = XMLUtils.documentBasedOnThe(IOUtils.toByteArray(content));
    try {

      // With a path, each matching element is encrypted separately and gets its own symmetric key;
      // with a blank path the root element is encrypted as a whole.
      if (StringUtils.isNotBlank(elementPath)) {
        NodeList elementsToEncrypt = XMLUtils.getElements(elementPath, document);
        int numberOfElements = elementsToEncrypt.getLength();

        for (int i = 0; i < numberOfElements; i++) {
          encryptElement(algorithm, document, (Element) elementsToEncrypt.item(i), encryptContent);
        }

      } else {
        encryptElement(algorithm, document, document.getDocumentElement(), encryptContent);
      }

      return new ByteArrayInputStream(XMLUtils.createXmlUsing(document));

    } catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not encrypt document"), CryptoErrors.ENCRYPTION,
                                e);
    }

  }

  @Override
  public InputStream decrypt(InputStream content, String elementPath) {
    Document document = XMLUtils.documentBasedOnThe(IOUtils.toByteArray(content));
    // The private key is loaded outside the try block, so a failed key lookup is not reported as a
    // DECRYPTION error.
    Key privateKey = keyInfo.getPrivateKey(config.getKeystore());

    try {
      // A blank path selects every xmlenc EncryptedData element in document order; otherwise the
      // XPath results are used, and each must pass the guard below.
      NodeList elementsToDecrypt =
          org.mule.runtime.core.api.util.StringUtils.isBlank(elementPath)
              ? document.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData")
              : XMLUtils.getElements(elementPath, document);

      // The count is captured once. If getLength() were read in the loop condition, the shrinking
      // live list would stop the loop early: with 4 elements, i=0 sees 4, i=1 sees 3 and i=2 sees
      // 2, so only 2 get decrypted.
      int numberOfElements = elementsToDecrypt.getLength();
      XMLCipher xmlCipher = XMLCipher.getInstance();
      // The private key is the key-encryption key, which unwraps the EncryptedKey in each
      // EncryptedData's KeyInfo; for this reason init below is given no data key.
      xmlCipher.setKEK(privateKey);

      for (int i = 0; i < numberOfElements; i++) {
        // The tag list is live: a decrypted element leaves it, so the next one is at index 0. An XPath list is not.
        Element item = (Element) elementsToDecrypt.item(StringUtils.isBlank(elementPath) ? 0 : i);

        // An XPath can select any element, so anything other than xmlenc EncryptedData is
        // rejected; the RuntimeException is then wrapped as a DECRYPTION error.
        if (!item.getLocalName().equals("EncryptedData")
            || !item.getNamespaceURI().equals("http://www.w3.org/2001/04/xmlenc#")) {
          throw new RuntimeException("Trying to decrypt a non encrypted element. Invalid elementPath");
        }

        xmlCipher.init(XMLCipher.DECRYPT_MODE, null); // IV is not being used. It can be obtained from encryptedData

        xmlCipher.doFinal(document, item); //Decrypt in place!
      }

      return new ByteArrayInputStream(XMLUtils.createXmlUsing(document));

    } catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not decrypt document"), CryptoErrors.DECRYPTION,
                                e);
    }
  }

  @Override
  public InputStream sign(InputStream content, XmlSignDigestAlgorithm digestAlgorithm,
                          XmlCanonicalizationAlgorithm canonicalizationAlgorithm, XmlSignatureType type, String elementPath) {
    Document document = XMLUtils.documentBasedOnThe(IOUtils.toByteArray(content));
    // The provider is chosen by signature type. Its preProcess, getReference,
    // getReferencedObjects, getSignatureParentNode and postProcess calls bracket the signing in
    // the order shown.
    SignatureContextProvider contextProvider =
        SignatureContextProvider.createContextFor(type, digestAlgorithm, document, elementPath);

    try {
      // preProcess may return a different Document, so every later step uses the returned one.
      document = contextProvider.preProcess(document);
      Reference reference = contextProvider.getReference();

      Key key = keyInfo.getPrivateKey(config.getKeystore());
      // The entry must be a PrivateKeyEntry, because its certificate goes into the KeyInfo; any
      // other entry type fails the cast and is reported as a SIGNATURE error.
      KeyStore.Entry keyEntry = keyInfo.getEntry(config.getKeystore());
      // No id and no signature id are set; getSignedInfo chooses the signature method from the
      // key's algorithm.
      XMLSignature signature = fac
          .newXMLSignature(getSignedInfo(reference, canonicalizationAlgorithm, key),
                           getKeyInfo((KeyStore.PrivateKeyEntry) keyEntry),
                           contextProvider.getReferencedObjects(), null, null);

      // The Signature element is marshalled as a child of the node the provider returns, which
      // determines where the signature is placed.
      DOMSignContext signContext = new DOMSignContext(key, contextProvider.getSignatureParentNode());
      signContext.setDefaultNamespacePrefix(DSIG_PREFIX);
      // Computes the reference digests and the signature value, then inserts the Signature element
      // into the DOM before postProcess runs.
      signature.sign(signContext);
      document = contextProvider.postProcess(document);

      return new ByteArrayInputStream(XMLUtils.createXmlUsing(document));

    } catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not sign document"), CryptoErrors.SIGNATURE, e);
    }
  }

  @Override
  public boolean validate(InputStream content, String elementPath) {
    try {
      byte[] xmlBytes = IOUtils.toByteArray(content);
      Document document = XMLUtils.documentBasedOnThe(xmlBytes);

      // The lookup is by namespace, so only XMLDSig Signature elements count, whatever prefix they
      // use.
      NodeList nl = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
      if (nl.getLength() == 0) {
        throw new IllegalStateException("Could not find Signature element");
      }

      // more than one signature but no specific one was targeted
      if (nl.getLength() > 1 && elementPath == null) {
        throw new IllegalStateException(XMLUtils.MORE_THAN_ONE_SIGNATURE_FOUND);
      }

      List<Node> signatures = NodeListUtils.toList(nl);

      // Each Signature node is unmarshalled with its own context. The filter accepts any signature
      // when the path is blank; otherwise it matches the element at the path. findFirst returns
      // the first match in document order, and because streams are lazy, nodes after the match are
      // not unmarshalled.
      Optional<Pair<DOMValidateContext, XMLSignature>> targetedSignaturePair = signatures
          .stream()
          .map(this::nodeToValidationContextAndSignature)
          .filter(SignatureFilterSelector.forDocumentAndElementPath(document, elementPath))
          .findFirst();

      if (!targetedSignaturePair.isPresent()) {
        throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not find the targeted signature"),
                                  CryptoErrors.VALIDATION);
      }

      // A signature that fails the cryptographic check returns false instead of throwing.
      return validateSignaturePair(targetedSignaturePair.get());
    } catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not validate signature"), CryptoErrors.VALIDATION,
                                e);
    }
  }

  protected boolean validateSignaturePair(Pair<DOMValidateContext, XMLSignature> contextAndSignature)
      throws XMLSignatureException {
    // Core validation checks the SignedInfo signature value and each reference digest, using the
    // key chosen by the context's key selector.
    return contextAndSignature.getSecond().validate(contextAndSignature.getFirst());
  }

  protected Pair<DOMValidateContext, XMLSignature> nodeToValidationContextAndSignature(Node node) {
    // The context is rooted at the Signature node itself and gets its own key selector;
    // unmarshalling failures become VALIDATION errors.
    DOMValidateContext context = new DOMValidateContext(getKeySelector(), node);
    try {
      return new Pair<>(context, fac.unmarshalXMLSignature(context));
    } catch (MarshalException e) {
      throw new ModuleException(e.getMessage(), CryptoErrors.VALIDATION);
    }
  }

  private KeySelector getKeySelector() {
    if (useInternalCertificate) {
      return new X509KeySelector(config.getKeystore().getUnderlyingKeyStore(), true);
    } else {
      return KeySelector.singletonKeySelector(keyInfo.getPublicKey(config.getKeystore()));
    }
  }


  /**
   * Picks the signature algorithm from the key type. An RSA key on java.version "17.0.2" gets
   * RSA_SHA256, while on "11.0.1" or "1.8.0_292" it gets RSA_SHA1. DSA and EC keys always map to
   * DSA_SHA1 and ECDSA_SHA256, and any other type raises a PARAMETERS error.
   */
  private SignedInfo getSignedInfo(Reference ref, XmlCanonicalizationAlgorithm canonicalizationAlgorithm, Key key)
      throws Exception {

    final String algorithm;
    if (key.getAlgorithm().equalsIgnoreCase("RSA")) {
      if (isCurrentJavaVersionAtLeast17()) {
        algorithm = XmlSignEncryptionAlgorithm.RSA_SHA256.getAlgorithm();
      } else {
        algorithm = XmlSignEncryptionAlgorithm.RSA_SHA1.getAlgorithm();
      }
    } else if (key.getAlgorithm().equalsIgnoreCase("DSA")) {
      algorithm = XmlSignEncryptionAlgorithm.DSA_SHA1.getAlgorithm();
    } else if (key.getAlgorithm().equalsIgnoreCase("EC")) {
      algorithm = XmlSignEncryptionAlgorithm.ECDSA_SHA256.getAlgorithm();
    } else {
      throw new ModuleException(I18nMessageFactory
          .createStaticMessage("Supported keys are RSA and DSA, but found " + key.getAlgorithm()),
                                CryptoErrors.PARAMETERS);
    }

    CanonicalizationMethod canonicalizationMethod =
        fac.newCanonicalizationMethod(canonicalizationAlgorithm.getAlgorithm(), (C14NMethodParameterSpec) null);
    SignatureMethod signatureMethod = fac.newSignatureMethod(algorithm, null);
    // The SignedInfo holds exactly one Reference; SignatureFilterSelector matches only the first
    // reference URI when it validates.
    return fac.newSignedInfo(canonicalizationMethod, signatureMethod, Collections.singletonList(ref));
  }

  private void encryptElement(XmlEncryptionAlgorithm algorithm, Document document, Element element, boolean encryptContent)
      throws Exception {
    Key publicKey = this.keyInfo.getPublicKey(config.getKeystore());
    // A new symmetric key is made on every call, so no two elements encrypted in one request share
    // a data key.
    Key symmetricKey = ephemeralKeyInfo.createSymmetricKey(algorithm);
    XMLCipher keyCipher =
        XMLCipher.getInstance(ephemeralKeyInfo.getEncryptionAlgorithm().getAlgorithm(),
                              ephemeralKeyInfo.getC14nAlgorithm().getAlgorithm(),
                              ephemeralKeyInfo.getDigestAlgorithm().getAlgorithm());

    // WRAP_MODE with the recipient's public key encrypts the symmetric key itself into an
    // EncryptedKey element owned by this document.
    keyCipher.init(XMLCipher.WRAP_MODE, publicKey);
    EncryptedKey encryptedKey = keyCipher.encryptKey(document, symmetricKey);

    // KeyName and Recipient both hold the configured key id, so the receiver can tell which
    // private key unwraps this key.
    KeyInfo symKeyInfo = new KeyInfo(document);
    symKeyInfo.addKeyName(this.keyInfo.getKeyId());
    encryptedKey.setRecipient(this.keyInfo.getKeyId());
    encryptedKey.setKeyInfo(symKeyInfo);

    // The data cipher URI comes from the chosen algorithm's info and the generated key's encoded
    // length in bytes.
    XMLCipher xmlCipher = XMLCipher.getInstance(algorithm.getInfo().getAlgorithm(symmetricKey.getEncoded().length));
    xmlCipher.init(XMLCipher.ENCRYPT_MODE, symmetricKey);

    // The cipher's EncryptedData template gets the KeyInfo before doFinal, so the wrapped key is
    // written into the output EncryptedData element.
    EncryptedData encryptedData = xmlCipher.getEncryptedData(); // Creating the EncryptedData Object
    KeyInfo keyInfo = new KeyInfo(document);
    keyInfo.add(encryptedKey); // Adding EncryptedKey to the EncryptedData
    encryptedData.setKeyInfo(keyInfo); // Setting the KeyInfo of EncrypedData

    // With encryptContent true only the element's children are replaced by EncryptedData; with
    // false the whole element is replaced.
    xmlCipher.doFinal(document, element, encryptContent);
  }

  /**
   * Builds a KeyInfo with one X509Data that holds the certificate subject's distinguished name and
   * the certificate itself, which is embedded in each produced signature.
   */
  public javax.xml.crypto.dsig.keyinfo.KeyInfo getKeyInfo(KeyStore.PrivateKeyEntry keyEntry) {
    X509Certificate cert = (X509Certificate) keyEntry.getCertificate();
    KeyInfoFactory kif = fac.getKeyInfoFactory();
    List<Object> x509Content = new ArrayList<>();
    x509Content.add(cert.getSubjectX500Principal().getName());
    x509Content.add(cert);
    X509Data xd = kif.newX509Data(x509Content);
    return kif.newKeyInfo(Collections.singletonList(xd));
  }

  /**
   * Takes the text before the first dot of java.version: "17.0.1" gives 17, "21" gives 21, and
   * "1.8.0_292" gives 1, which counts as below 17.
   */
  private boolean isCurrentJavaVersionAtLeast17() {
    var version = System.getProperty("java.version");
    var javaMajorVersion = version.split("\\.")[0];

    return Integer.parseInt(javaMajorVersion) >= 17;
  }
}
