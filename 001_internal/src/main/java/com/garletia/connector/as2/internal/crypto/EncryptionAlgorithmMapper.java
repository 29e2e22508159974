package com.garletia.connector.as2.internal.crypto;

import com.garletia.connector.as2.internal.enums.EncryptionAlgorithm;

import java.util.EnumMap;
import java.util.Map;

import org.bouncycastle.shaded.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.shaded.cms.CMSAlgorithm;

/**
 * Maps each EncryptionAlgorithm to the CMS content-encryption OID and back.
 */
public class EncryptionAlgorithmMapper {

  private static final Map<EncryptionAlgorithm, ASN1ObjectIdentifier> OIDS = new EnumMap<>(EncryptionAlgorithm.class);

  static {
    OIDS.put(EncryptionAlgorithm.DES_EDE3_CBC, CMSAlgorithm.DES_EDE3_CBC);
    OIDS.put(EncryptionAlgorithm.RC2_CBC, CMSAlgorithm.RC2_CBC);
    OIDS.put(EncryptionAlgorithm.AES128_CBC, CMSAlgorithm.AES128_CBC);
    OIDS.put(EncryptionAlgorithm.AES192_CBC, CMSAlgorithm.AES192_CBC);
    OIDS.put(EncryptionAlgorithm.AES256_CBC, CMSAlgorithm.AES256_CBC);
  }

  private EncryptionAlgorithmMapper() {}

  /**
   * Null for UNENCRYPTED, which has no cipher.
   */
  public static ASN1ObjectIdentifier map(EncryptionAlgorithm encryptionAlgorithm) {
    return OIDS.get(encryptionAlgorithm);
  }

  /**
   * Null when the OID is none of the mapped ciphers.
   */
  public static EncryptionAlgorithm findByOID(ASN1ObjectIdentifier oid) {
    for (Map.Entry<EncryptionAlgorithm, ASN1ObjectIdentifier> entry : OIDS.entrySet()) {
      if (entry.getValue().equals(oid)) {
        return entry.getKey();
      }
    }
    return null;
  }
}
