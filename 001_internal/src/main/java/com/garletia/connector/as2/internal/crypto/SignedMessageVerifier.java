package com.garletia.connector.as2.internal.crypto;

import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.utils.AS2BouncyCastleProvider;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.shaded.cms.CMSException;
import org.bouncycastle.shaded.cms.CMSSignedData;
import org.bouncycastle.shaded.cms.SignerInformation;
import org.bouncycastle.shaded.cms.SignerInformationStore;
import org.bouncycastle.shaded.cms.SignerInformationVerifier;
import org.bouncycastle.shaded.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.shaded.jcajce.provider.util.DigestFactory;
import org.bouncycastle.shaded.operator.OperatorCreationException;
import org.bouncycastle.shaded.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies that the given hash and the signature from the AS2 partner are valid according to RFC5652.
 */
public class SignedMessageVerifier {

  private static final Logger LOGGER = LoggerFactory.getLogger(SignedMessageVerifier.class);

  private PublicKey publicKey;
  private String digestAlgorithmOid;
  /**
   * Keyed by digest algorithm OID string. Holds only the digest of the most recent call.
   */
  private Map<String, byte[]> hashes = new HashMap<>();

  /**
   * @param publicKey the public key of the certificate that will be used to verify the message.
   */
  public SignedMessageVerifier(PublicKey publicKey) {
    this.publicKey = publicKey;
  }

  /**
   * Verifies a detached PKCS7 signature against the given digest, using the configured public key.
   *
   * @param pkcs7Signature the encoded PKCS7 signature block
   * @param as2Digest the digest of the signed content
   * @return true if any signer was verified, false otherwise
   */

  public boolean validateSignature(byte[] pkcs7Signature, AS2Digest as2Digest) {
    LOGGER.trace("Validating PKCS7 signature against digest");
    // Detached-signature parsing looks up the precomputed digest by the OID of the digest
    // algorithm.
    digestAlgorithmOid = DigestFactory.getOID(as2Digest.getAlgorithm().algorithm()).getId();
    // An earlier message's digest must not stand in for this one's under another algorithm.
    hashes.clear();
    // The signed content is never parsed here. This digest stands in for it, so it must be the
    // digest of the exact signed bytes.
    hashes.put(digestAlgorithmOid, as2Digest.getHash());
    CMSSignedData cmsSignedData;
    try {
      LOGGER.debug("CMSUtils reading ContentInfo from pkcs7Signature");
      // Because the signature is detached, the hashes map supplies the digest that the content
      // would otherwise provide.
      cmsSignedData = new CMSSignedData(hashes, pkcs7Signature);
    } catch (CMSException e) {
      String pkcs7ParsingError = "Unable to parse PKCS7 signature block";
      LOGGER.debug(pkcs7ParsingError, e);
      throw new AS2ExtensionException(DispositionType.PROCESSED_ERROR_AUTHENTICATION_FAILED, pkcs7ParsingError,
                                      AS2ErrorType.SIGNATURE_VERIFY, e);
    }

    LOGGER.debug("finding signers information");
    SignerInformationStore signers = cmsSignedData.getSignerInfos();
    // A block without signers is an authentication error, not a false result.
    if (signers.size() < 1) {
      LOGGER.debug("No signer found for given data");
      throw new AS2ExtensionException(DispositionType.PROCESSED_ERROR_AUTHENTICATION_FAILED,
                                      "Signature had no signer information!", AS2ErrorType.SIGNATURE_VERIFY);
    }

    // Returns true as soon as any signer verifies. A signer that fails verification is skipped. An
    // exception from any signer ends the loop and is thrown without trying the others.
    for (SignerInformation signer : signers.getSigners()) {
      try {
        SignerInformationVerifier signerInformationVerifier;
        // Every signer is checked against the same configured public key, so only the signer
        // matching that key can succeed.
        signerInformationVerifier = new JcaSimpleSignerInfoVerifierBuilder()
            .setProvider(AS2BouncyCastleProvider.getBouncyCastleProvider()).build(publicKey);
        if (signer.verify(signerInformationVerifier)) {
          LOGGER.debug("Signer was verified.");
          return true;
        }
      } catch (OperatorCreationException | CMSException e) {
        LOGGER.debug("There was an error while trying to verify signer");
        throw new AS2ExtensionException(DispositionType.PROCESSED_ERROR_AUTHENTICATION_FAILED, "Error verifying signature",
                                        AS2ErrorType.SIGNATURE_VERIFY,
                                        e);
      }
    }
    LOGGER.debug("The signer could not be verified.");
    return false;
  }

  /**
   * Valid only after validateSignature. It returns the Base64 form of the digest from the most
   * recent call.
   */
  public String getHash() {
    return Base64.toBase64String(hashes.get(digestAlgorithmOid));
  }
}
