/*
 * Builds a stream of the content wrapped as CMS enveloped data for one recipient certificate.
 * Options are set first through the with- and force- methods. build() then checks the algorithm
 * against FIPS rules and picks plain or OAEP RSA key transport for the certificate. It sets up a
 * BouncyCastle content encryptor and returns an OutputTransformationInputStream over the content,
 * paired with a function that opens the enveloped-data generator on an output stream.
 */
package com.garletia.connector.as2.internal.crypto;

import com.garletia.connector.as2.internal.enums.EncryptionAlgorithm;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.error.exception.FipsComplianceException;
import com.garletia.connector.as2.internal.stream.OutputTransformationInputStream;
import com.garletia.connector.as2.internal.utils.AS2BouncyCastleProvider;
import com.garletia.connector.as2.internal.utils.AS2FipsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.crypto.spec.OAEPParameterSpec;

import org.bouncycastle.shaded.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.shaded.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.shaded.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.shaded.cms.CMSException;
import org.bouncycastle.shaded.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.shaded.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.shaded.operator.OutputEncryptor;
import org.bouncycastle.shaded.operator.jcajce.JcaAlgorithmParametersConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use this class to encrypt the content into a PKCS7EnvelopedData package using the final recipient's Public Certificate.
 * We handle one recipient Certificate at a time.
 */
public class PKCS7EncryptedEnvelopeStreamBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(PKCS7EncryptedEnvelopeStreamBuilder.class);

  private X509Certificate certificate;
  private EncryptionAlgorithm encryptionAlgorithm;
  private InputStream content;
  /**
   * Each instance starts from the global AS2FipsUtil setting; forceOEAP() can switch OAEP on but
   * nothing here switches it off.
   */
  private boolean forceOEAP = AS2FipsUtil.isOEAPForced();
  /**
   * When set, the algorithm check in build() is forced even outside FIPS mode; it is passed to
   * AS2FipsUtil.validateAlgorithm.
   */
  private boolean forceAlgorithmFipsValidation = false;

  public PKCS7EncryptedEnvelopeStreamBuilder withCertificate(X509Certificate certificate) {
    this.certificate = certificate;
    return this;
  }

  public PKCS7EncryptedEnvelopeStreamBuilder withEncryptionAlgorithm(EncryptionAlgorithm encryptionAlgorithm) {
    this.encryptionAlgorithm = encryptionAlgorithm;
    return this;
  }

  public PKCS7EncryptedEnvelopeStreamBuilder forceOEAP() {
    this.forceOEAP = true;
    return this;
  }

  public PKCS7EncryptedEnvelopeStreamBuilder forceAlgorithmFipsValidation() {
    this.forceAlgorithmFipsValidation = true;
    return this;
  }

  public PKCS7EncryptedEnvelopeStreamBuilder withContent(InputStream content) {
    this.content = content;
    return this;
  }

  public InputStream build() {
    try {

      // Runs before any CMS objects are created, so a rejected algorithm fails fast with a
      // FipsComplianceException, which the catch below wraps.
      AS2FipsUtil.validateAlgorithm(encryptionAlgorithm, forceAlgorithmFipsValidation);

      JceKeyTransRecipientInfoGenerator jceKeyTransRecipientInfoGenerator;

      // OAEP is used when FIPS mode is on or OAEP is forced. Otherwise the generator takes its key
      // transport algorithm from the certificate alone.
      if (!AS2FipsUtil.isFipsMode() && !forceOEAP) {
        jceKeyTransRecipientInfoGenerator = new JceKeyTransRecipientInfoGenerator(certificate);
      } else {
        JcaAlgorithmParametersConverter paramsConverter = new JcaAlgorithmParametersConverter();
        // OAEPParameterSpec.DEFAULT means SHA-1 with MGF1 over SHA-1 and an empty label, converted
        // into the identifier written into the recipient info.
        AlgorithmIdentifier algorithmIdentifier =
            paramsConverter.getAlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, OAEPParameterSpec.DEFAULT);
        jceKeyTransRecipientInfoGenerator = new JceKeyTransRecipientInfoGenerator(certificate, algorithmIdentifier);
      }

      CMSEnvelopedDataStreamGenerator cmsEnvelopedDataGenerator = new CMSEnvelopedDataStreamGenerator();
      cmsEnvelopedDataGenerator.addRecipientInfoGenerator(jceKeyTransRecipientInfoGenerator);
      // EncryptionAlgorithmMapper turns the enum into the content cipher identifier. Setting the
      // BouncyCastle provider makes the cipher come from that provider.
      final JceCMSContentEncryptorBuilder encryptorBuilder =
          new JceCMSContentEncryptorBuilder(EncryptionAlgorithmMapper.map(encryptionAlgorithm))
              .setProvider(AS2BouncyCastleProvider.getBouncyCastleProvider());

      // One encryptor is built here and captured by the function below.
      final OutputEncryptor encryptor = encryptorBuilder.build();
      return new OutputTransformationInputStream(content, out -> {
        try {
          // The generator is opened over whatever output stream the wrapper supplies. An open
          // failure reaches the caller as an IOException wrapping the CMSException.
          return cmsEnvelopedDataGenerator.open(out, encryptor);
        } catch (CMSException e) {
          LOGGER.debug("CMSException while trying to open cmsEnvelopedDataGenerator", e);
          throw new IOException(e);
        }
      });
    } catch (IOException | CertificateEncodingException | CMSException | InvalidAlgorithmParameterException
        | FipsComplianceException e) {
      // Every caught failure, including a FIPS rejection, is logged and rethrown as an
      // AS2ExtensionException naming the algorithm.
      String errorMessage = "Error encrypting content with algorithm " + encryptionAlgorithm.name();
      LOGGER.error(errorMessage, e);
      throw new AS2ExtensionException(errorMessage, e);
    }
  }
}
