/*
 * Per-request holder for the local private key and certificate, a separate key and certificate for
 * MDNs, and the partner's certificate. It also carries a flag, fixed at construction, saying
 * whether certificate expiry should be validated. Keys are set after construction and may stay
 * null. The class only stores them and derives the partner public key, so any validation is left
 * to its users. ReceiveSyncMDNHandler passes the whole store to the MDN builder.
 */
package com.garletia.connector.as2.internal.receive;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Optional;

/**
 * Holds keys (self and partner authentication) and certificate required to process a {@link Partner} request on an
 * {@link AS2Listener} Servlet
 *
 */
public class RequestKeyStore {

  private PrivateKey selfPrivateKey = null;
  /**
   * These MDN fields are kept apart from the general self key and certificate, so MDN signing can
   * use a different pair. This class does not fall back from one pair to the other.
   */
  private PrivateKey selfPrivateKeyForMDN = null;
  private Certificate selfCertificateForMDN = null;
  private Certificate selfCertificate = null;
  private Certificate partnerCertificate = null;
  /**
   * Final, and set only by the constructors; the no-argument constructor makes it false.
   */
  private final boolean validateCertificateExpiration;

  public RequestKeyStore() {
    this(false);
  }

  public RequestKeyStore(boolean validateCertificateExpiration) {
    this.validateCertificateExpiration = validateCertificateExpiration;
  }

  public boolean isValidateCertificateExpiration() {
    return validateCertificateExpiration;
  }

  public PrivateKey getSelfPrivateKey() {
    return selfPrivateKey;
  }

  public void setSelfPrivateKey(PrivateKey selfPrivateKey) {
    this.selfPrivateKey = selfPrivateKey;
  }

  public Certificate getSelfCertificate() {
    return selfCertificate;
  }

  public void setSelfCertificate(Certificate selfCertificate) {
    this.selfCertificate = selfCertificate;
  }

  /**
   * Derived on each call from the partner certificate, and returns null rather than throwing when
   * no partner certificate has been set.
   */
  public PublicKey getPartnerPublicKey() {
    return Optional.ofNullable(partnerCertificate).map(Certificate::getPublicKey).orElse(null);
  }

  public Certificate getPartnerCertificate() {
    return partnerCertificate;
  }

  public void setPartnerCertificate(Certificate partnerCertificate) {
    this.partnerCertificate = partnerCertificate;
  }

  public PrivateKey getSelfPrivateKeyForMDN() {
    return selfPrivateKeyForMDN;
  }

  public void setSelfPrivateKeyForMDN(PrivateKey selfPrivateKeyForMDN) {
    this.selfPrivateKeyForMDN = selfPrivateKeyForMDN;
  }

  public Certificate getSelfCertificateForMDN() {
    return selfCertificateForMDN;
  }

  public void setSelfCertificateForMDN(Certificate selfCertificateForMDN) {
    this.selfCertificateForMDN = selfCertificateForMDN;
  }


}
