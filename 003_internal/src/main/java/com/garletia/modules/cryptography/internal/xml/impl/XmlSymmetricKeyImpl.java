/*
 * Encrypts and decrypts XML elements with one symmetric key taken from the keystore, while sign
 * and validate always throw a PARAMETERS error. Encryption sets up a single cipher whose
 * EncryptedData template names the key by id, and reuses it for every selected element. Decryption
 * initializes the cipher directly with the same key and replaces each EncryptedData in place. The
 * document is parsed from the full input and reserialized, and non-module exceptions become
 * ENCRYPTION or DECRYPTION errors.
 */
package com.garletia.modules.cryptography.internal.xml.impl;

import com.garletia.modules.cryptography.api.jce.config.JceSymmetricKeyInfo;
import com.garletia.modules.cryptography.api.xml.config.XmlCanonicalizationAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlEncryptionAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignatureType;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.config.JceConfiguration;
import com.garletia.modules.cryptography.internal.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;

import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlSymmetricKeyImpl extends XmlKeyImpl {

  private final JceConfiguration config;
  private final JceSymmetricKeyInfo keyInfo;

  public XmlSymmetricKeyImpl(JceConfiguration config, JceSymmetricKeyInfo keyInfo) {
    this.config = config;
    this.keyInfo = keyInfo;
  }

  @Override
  public InputStream encrypt(InputStream content, XmlEncryptionAlgorithm algorithm, String elementPath, boolean encryptContent) {

    try {

      byte[] xmlBytes = IOUtils.toByteArray(content);
      Document document = XMLUtils.documentBasedOnThe(xmlBytes);

      Key symmetricKey = keyInfo.getSymmetricKey(config.getKeystore());

      // The cipher URI comes from the chosen algorithm's info and the stored key's encoded length
      // in bytes.
      XMLCipher xmlCipher = XMLCipher.getInstance(algorithm.getInfo().getAlgorithm(symmetricKey.getEncoded().length));

      xmlCipher.init(XMLCipher.ENCRYPT_MODE, symmetricKey);

      // The KeyInfo carries only a KeyName, not the key itself, so the decrypting side must
      // already hold the same key under that id.
      EncryptedData encryptedDataElement = xmlCipher.getEncryptedData();

      KeyInfo xmlKeyInfo = new KeyInfo(document);
      xmlKeyInfo.addKeyName(keyInfo.getKeyId());

      encryptedDataElement.setKeyInfo(xmlKeyInfo);

      // Every matching element is encrypted with the same key and cipher instance, in the order
      // the XPath returns them.
      NodeList elementsToEncrypt = XMLUtils.getElements(elementPath, document);
      for (int i = 0; i < elementsToEncrypt.getLength(); i++) {
        Element item = (Element) elementsToEncrypt.item(i);
        xmlCipher.doFinal(document, item, encryptContent);
      }

      return new ByteArrayInputStream(XMLUtils.createXmlUsing(document));

    } catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not encrypt data"), CryptoErrors.ENCRYPTION, e);
    }
  }

  @Override
  public InputStream decrypt(InputStream content, String elementPath) {
    try {

      byte[] xmlBytes = IOUtils.toByteArray(content);
      Document document = XMLUtils.documentBasedOnThe(xmlBytes);
      Key symmetricKey = keyInfo.getSymmetricKey(config.getKeystore());
      XMLCipher xmlCipher = XMLCipher.getInstance();
      // The cipher is initialized once with the data key itself, since no wrapped key is present,
      // and is reused for every element.
      xmlCipher.init(XMLCipher.DECRYPT_MODE, symmetricKey);

      NodeList elementsToDecrypt =
          StringUtils.isBlank(elementPath)
              ? document.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData")
              : XMLUtils.getElements(elementPath, document);

      // The count is fixed before the loop because the tag list is live and shrinks as elements
      // are decrypted; re-reading it in the condition would stop after 2 of 4 elements.
      int numberOfElements = elementsToDecrypt.getLength();

      for (int i = 0; i < numberOfElements; i++) {
        // The tag list is live: a decrypted element leaves it, so the next one is at index 0. An XPath list is not.
        Element item = (Element) elementsToDecrypt.item(StringUtils.isBlank(elementPath) ? 0 : i);

        // An XPath can select any element, so anything other than xmlenc EncryptedData is
        // rejected; the RuntimeException is then wrapped as a DECRYPTION error.
        if (!item.getLocalName().equals("EncryptedData")
            || !item.getNamespaceURI().equals("http://www.w3.org/2001/04/xmlenc#")) {
          throw new RuntimeException("Trying to decrypt a non encrypted element. Invalid elementPath");
        }

        xmlCipher.doFinal(document, item); //Decrypt in place!
      }

      return new ByteArrayInputStream(XMLUtils.createXmlUsing(document));

    } catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not decrypt data"), CryptoErrors.DECRYPTION, e);
    }
  }

  @Override
  public InputStream sign(InputStream content, XmlSignDigestAlgorithm digestAlgorithm,
                          XmlCanonicalizationAlgorithm canonicalizationAlgorithm, XmlSignatureType type,
                          String elementPath) {
    // Always throws, whatever the arguments: signing here needs a private key with a certificate,
    // which only XmlAsymmetricKeyImpl provides.
    throw new ModuleException(I18nMessageFactory
        .createStaticMessage("XML signature is not available for symmetric keys, use an asymmetric one instead."),
                              CryptoErrors.PARAMETERS);
  }

  @Override
  public boolean validate(InputStream content, String elementPath) {
    // Always throws, like sign, so a symmetric key configuration cannot reach signature
    // validation.
    throw new ModuleException(I18nMessageFactory
        .createStaticMessage("XML signature validation is not available for symmetric keys, use an asymmetric one instead."),
                              CryptoErrors.PARAMETERS);
  }
}
