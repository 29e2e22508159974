package com.garletia.modules.cryptography.api.xml.config;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.internal.errors.CryptoErrors;

import java.util.Map;

import org.apache.xml.security.encryption.XMLCipher;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Block ciphers for XML encryption. The key length picks the variant (e.g. AES-128 or AES-256).
 */
public enum XmlEncryptionAlgorithm {
  AES_CBC(new Info("AES", 256, Map.of(16, XMLCipher.AES_128, 24, XMLCipher.AES_192, 32, XMLCipher.AES_256))),
  AES_GCM(new Info("AES", 256, Map.of(16, XMLCipher.AES_128_GCM, 24, XMLCipher.AES_192_GCM, 32, XMLCipher.AES_256_GCM))),
  TRIPLEDES(new Info("DESede", 168, Map.of(24, XMLCipher.TRIPLEDES)));

  private final Info info;

  XmlEncryptionAlgorithm(Info info) {
    this.info = info;
  }

  public Info getInfo() {
    return info;
  }

  /**
   * The JCA key algorithm, the size of a freshly generated key and the XML-Enc URI for each key length.
   */
  public static class Info {

    private final String keyAlgorithm;
    private final int keySize;
    private final Map<Integer, String> algorithmsByKeyLength;

    private Info(String keyAlgorithm, int keySize, Map<Integer, String> algorithmsByKeyLength) {
      this.keyAlgorithm = keyAlgorithm;
      this.keySize = keySize;
      this.algorithmsByKeyLength = algorithmsByKeyLength;
    }

    /**
     * @param keyLengthInBytes length of the encoded key
     * @return the XML-Enc URI of this cipher for a key of that length
     */
    public String getAlgorithm(int keyLengthInBytes) {
      String algorithm = algorithmsByKeyLength.get(keyLengthInBytes);
      if (algorithm == null) {
        throw new ModuleException(createStaticMessage(String.format("No %s cipher for a key of %d bytes", keyAlgorithm,
                                                                    keyLengthInBytes)),
                                  CryptoErrors.KEY);
      }
      return algorithm;
    }

    public String getKeyAlgorithm() {
      return keyAlgorithm;
    }

    /**
     * @return size in bits of a generated key
     */
    public int getKeySize() {
      return keySize;
    }
  }
}
