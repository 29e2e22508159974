package com.garletia.connector.as2.internal.crypto;

import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.utils.AS2BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.shaded.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.shaded.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.shaded.openssl.PEMException;
import org.bouncycastle.shaded.openssl.PEMKeyPair;
import org.bouncycastle.shaded.openssl.PEMParser;
import org.bouncycastle.shaded.openssl.bc.BcPEMDecryptorProvider;
import org.bouncycastle.shaded.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.shaded.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.shaded.operator.InputDecryptorProvider;
import org.bouncycastle.shaded.operator.OperatorCreationException;
import org.bouncycastle.shaded.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.shaded.pkcs.PKCSException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fluent holder for one PEM text. Set the content and an optional password, then call build(). The
 * getters return null until build() has run, and also when the matching block is absent.
 */
public class AS2PEMParser {

  private static final Logger LOGGER = LoggerFactory.getLogger(AS2PEMParser.class);
  private static final String TAG_CLOSE = "-----";
  private static final String BEGIN_TAG = TAG_CLOSE + "BEGIN ";
  private static final String END_TAG = TAG_CLOSE + "END ";
  private static final String CERTIFICATE = "CERTIFICATE";
  private static final String ENCRYPTED_PRIVATE_KEY = "ENCRYPTED PRIVATE KEY";
  private static final String RSA_PRIVATE_KEY = "RSA PRIVATE KEY";
  /**
   * The other tag names stay private; this one is public.
   */
  public static final String PRIVATE_KEY = "PRIVATE KEY";
  /**
   * "[^\t]*" is greedy and crosses line breaks. With several CERTIFICATE blocks the match runs
   * from the first BEGIN to the last END, and a block containing a tab does not match at all. Tags
   * match case-insensitively.
   */
  private static final Pattern CERTIFICATE_PATTERN =
      Pattern.compile("(?<certificate>" + BEGIN_TAG + CERTIFICATE + TAG_CLOSE + "[^\t]*" + END_TAG
          + CERTIFICATE + TAG_CLOSE + ")",
                      Pattern.CASE_INSENSITIVE);

  private static final Pattern ENCRYPTED_PRIVATE_KEY_PATTERN = Pattern.compile(
      "(?<encryptedPrivateKey>" + BEGIN_TAG + ENCRYPTED_PRIVATE_KEY + TAG_CLOSE + "[^\t]*" + END_TAG + ENCRYPTED_PRIVATE_KEY
          + TAG_CLOSE
          + ")", Pattern.CASE_INSENSITIVE);
  /**
   * "-----BEGIN " must be followed directly by the type name. So this pattern and
   * PRIVATE_KEY_PATTERN never match the other's tags, nor an ENCRYPTED PRIVATE KEY block.
   */
  private static final Pattern RSA_PRIVATE_KEY_PATTERN = Pattern.compile(
      "(?<privateKey>" + BEGIN_TAG + RSA_PRIVATE_KEY + TAG_CLOSE + "[^\t]*" + END_TAG + RSA_PRIVATE_KEY + TAG_CLOSE
          + ")",
      Pattern.CASE_INSENSITIVE);
  private static final Pattern PRIVATE_KEY_PATTERN = Pattern.compile(
      "(?<privateKey>" + BEGIN_TAG + PRIVATE_KEY + TAG_CLOSE + "[^\t]*" + END_TAG + PRIVATE_KEY + TAG_CLOSE
          + ")", Pattern.CASE_INSENSITIVE);

  static {
    /*
     * Ensure the bouncy-castle provider is available
     */
    AS2BouncyCastleProvider.getBouncyCastleProvider();
  }

  private PublicKey publicKey;
  private Certificate certificate;
  private PrivateKey privateKey;
  private String password;
  private String pemContent;

  public PublicKey getPublicKey() {
    return publicKey;
  }

  /**
   * The cast holds for certificates from getCertificate(String), since an "X509"
   * CertificateFactory yields X509Certificate. Each call wraps the stored certificate in a new
   * ValidCertificate.
   */
  public Certificate getCertificate() {
    Certificate cert = certificate;
    if (cert != null) {
      cert = new ValidCertificate((X509Certificate) cert);
    }
    return cert;
  }

  /**
   * Same wrapping as getCertificate(), with the second constructor argument set to true.
   */
  public Certificate getCertificateWithExpirationValidation() {
    Certificate cert = certificate;
    if (cert != null) {
      cert = new ValidCertificate((X509Certificate) cert, true);
    }
    return cert;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  public AS2PEMParser withPemContent(String pemContent) {
    this.pemContent = pemContent;
    return this;
  }

  public AS2PEMParser withPassword(String password) {
    this.password = password;
    return this;
  }

  /**
   * pemContent must be set first, because Pattern.matcher throws NullPointerException on null. The
   * certificate is parsed twice, once here and again in getPublicKeyFromPem. A certificate parse
   * failure throws before the private key is read.
   */
  public AS2PEMParser build() {
    LOGGER.trace("Building AS2PEMParser.");
    this.certificate = getCertificate(pemContent);
    this.publicKey = getPublicKeyFromPem(pemContent);
    this.privateKey = getPrivateKeyFromPem(pemContent, password);
    LOGGER.trace("Finished Build AS2PEMParser.");
    return this;
  }

  /**
   * Finds and extracts the Certificate found in the pemContent string as a Certificate object.
   * 
   * @param pemContent
   *          the content the PEM file that contains the Certificate to parse.
   * @return a Certificate instance corresponding to the Certificate found, or null if no Certificate block was found.
   * @throws AS2ExtensionException
   *           if any of the Certificate Factory operations fails.
   */
  public Certificate getCertificate(String pemContent) {
    LOGGER.trace("Getting Certificate in the provided pem file.");

    String pemCertificateBlock = this.findCertificateBlock(pemContent);
    if (pemCertificateBlock != null) {
      try {
        CertificateFactory factory = CertificateFactory.getInstance("X509");
        // generateCertificate accepts Base64 PEM text with its BEGIN/END lines. With a greedy
        // multi-block match it reads only the first certificate in the stream.
        return factory.generateCertificate(new ByteArrayInputStream(pemCertificateBlock.getBytes()));
      } catch (CertificateException e) {
        throw new AS2ExtensionException("PEM parse failed to extract certificate from pem file", AS2ErrorType.CONFIGURATION,
                                        e);
      }
    } else {
      LOGGER.debug("Could not find the Certificate block in the provided pem file");
    }

    return null;
  }

  /**
   * Finds and extracts the Certificate block found in the pemContent string.
   *
   * @param pemContent
   *          the string containing the content of a pem file.
   * @return a string containing the Certificate block found or null if nothing was found.
   */
  public String findCertificateBlock(String pemContent) {
    Matcher m = AS2PEMParser.CERTIFICATE_PATTERN.matcher(pemContent);
    if (m.find()) {
      LOGGER.debug("Found Certificate block.");
      return m.group("certificate");
    } else {
      LOGGER.debug("Did not Find Certificate block.");
      return null;
    }
  }

  /**
   * Finds and extracts the encrypted Private Key block found in the pemContent string.
   *
   * @param pemContent
   *          the string containing the content of a pem file.
   * @return a string containing the Private Key block found or null if nothing was found.
   */
  public String findEncryptedPrivateKeyBlock(String pemContent) {
    Matcher m = ENCRYPTED_PRIVATE_KEY_PATTERN.matcher(pemContent);
    if (m.find()) {
      LOGGER.debug("Found Encrypted Private key block.");
      return m.group("encryptedPrivateKey");
    } else {
      LOGGER.debug("Did not Find Encrypted Private key block.");
      return null;
    }
  }

  /**
   * Finds and extracts the RSA Private Key block found in the pemContent string.
   *
   * @param pemContent
   *          the string containing the content of a pem file.
   * @return a string containing the Private Key block found or null if nothing was found.
   */
  public String findRSAPrivateKeyBlock(String pemContent) {
    Matcher m = RSA_PRIVATE_KEY_PATTERN.matcher(pemContent);
    if (m.find()) {
      LOGGER.debug("Found RSA Private key block.");
      return m.group("privateKey");
    } else {
      LOGGER.debug("Didnt Find RSA Private key block.");
      return null;
    }
  }

  /**
   * Finds and extracts the Private Key block found in the pemContent string.
   *
   * @param pemContent
   *          the string containing the content of a pem file.
   * @return a string containing the Private Key block found or null if nothing was found.
   */
  public String findPrivateKeyBlock(String pemContent) {
    Matcher m = PRIVATE_KEY_PATTERN.matcher(pemContent);
    if (m.find()) {
      LOGGER.debug("Found Private key block.");
      return m.group("privateKey");
    } else {
      LOGGER.debug("Did not Find Private key block.");
      return null;
    }
  }

  /**
   * Finds and extracts the Public Key found in the pemContent string.
   *
   * @param pemContent
   *          the content the PEM file that contains the Public Key to parse.
   * @return a PublicKey instance corresponding to the Public Key found, or null if no Certificate block was found.
   */
  private PublicKey getPublicKeyFromPem(String pemContent) {
    // The public key comes only from the certificate. A PEM holding just a private key leaves the
    // public key null.
    Certificate certificate = this.getCertificate(pemContent);
    if (certificate != null) {
      return certificate.getPublicKey();
    } else {
      LOGGER.debug("Could not find the Public key because the Certificate block was not provided.");
    }
    return null;
  }

  /**
   * @param pemContent
   *          the content the PEM file that contains the private key block to parse.
   * @param password
   *          AS2 password which will be used to decrypt the private key necessary for the encryption and decryption process.
   * @return - a Private key instance corresponding to the Private Key found in the PEM, or null if none could be obtained.
   * @throws AS2ExtensionException
   *           if parsing or decrypting the Private Key block failed.
   */
  public PrivateKey getPrivateKeyFromPem(String pemContent, String password) {
    LOGGER.trace("Getting Private Key From Pem.");

    String privateKeyBlock = getPrivateKeyBlock(pemContent);
    if (privateKeyBlock != null) {
      // PEMParser.readObject returns only the first object in the block. PEMKeyPair comes from an
      // unencrypted "RSA PRIVATE KEY" block and PrivateKeyInfo from "PRIVATE KEY".
      // PKCS8EncryptedPrivateKeyInfo comes from "ENCRYPTED PRIVATE KEY". PEMEncryptedKeyPair comes
      // from an RSA block with encryption headers.
      PEMParser pemParser = new PEMParser(new StringReader(privateKeyBlock));
      try {
        Object pemObject = pemParser.readObject();

        if (pemObject instanceof PEMKeyPair) {
          return getPrivateKeyFromPEMKeyPair((PEMKeyPair) pemObject);
        } else if (pemObject instanceof PrivateKeyInfo) {
          return getPrivateKeyFromPrivateKeyInfo((PrivateKeyInfo) pemObject);
        } else {
          // The password is checked only for encrypted objects, and unencrypted keys ignore it. A
          // null or empty password gives null with a warning, not an exception.
          if (password == null || password.equals("")) {
            LOGGER.warn("Password was not provided and could not get the Private key!\r\n"
                + "Did you forget to add a password for your private Key?");
            return null;
          }

          char[] decryptionPassword = password.toCharArray();
          if (pemObject instanceof PKCS8EncryptedPrivateKeyInfo) {
            return getPrivateKeyFromPKCS8EncryptedPrivateKeyInfo((PKCS8EncryptedPrivateKeyInfo) pemObject, decryptionPassword);
          } else if (pemObject instanceof PEMEncryptedKeyPair) {
            return getPrivateKeyFromPEMEncryptedKeyPair((PEMEncryptedKeyPair) pemObject, decryptionPassword);
          } else {
            // Reached for any other object type, or for null when readObject finds nothing. In
            // both cases only when a password was given.
            return null;
          }
        }
      } catch (Exception e) {
        throw new AS2ExtensionException("PEM parse failed to extract encrypted private keyBlock from pem file",
                                        AS2ErrorType.CONFIGURATION, e);
      }
    } else {
      LOGGER.debug("No supported Private Key block was found in the provided PEM file");
    }
    return null;
  }

  /**
   * The search order sets precedence when a file holds several key types: encrypted PKCS#8 first,
   * then RSA, then unencrypted PKCS#8.
   */
  private String getPrivateKeyBlock(String pemContent) {
    String privateKeyBlock;
    LOGGER.debug("Trying to get private key by checking PEM file for encrypted Private Key block.");
    privateKeyBlock = this.findEncryptedPrivateKeyBlock(pemContent);

    if (privateKeyBlock == null) {
      LOGGER.debug("Trying to get private key by parsing RSA Private Key block in provided pem file.");
      privateKeyBlock = this.findRSAPrivateKeyBlock(pemContent);
    }

    if (privateKeyBlock == null) {
      LOGGER.debug("Trying to get private key by parsing Private Key block in provided pem file.");
      privateKeyBlock = this.findPrivateKeyBlock(pemContent);
    }
    return privateKeyBlock;
  }

  private PrivateKey getPrivateKeyFromPrivateKeyInfo(PrivateKeyInfo privateKeyInfo) throws PEMException {
    JcaPEMKeyConverter jcaPEMKeyConverter = new JcaPEMKeyConverter();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("PrivateKeyInfo object found in PEM file. Getting Key pair now.");
    }
    PrivateKey privateKey = jcaPEMKeyConverter.getPrivateKey(privateKeyInfo);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Private key found = {}", foundPrivateKey(privateKey));
    }
    return privateKey;
  }

  private PrivateKey getPrivateKeyFromPEMKeyPair(PEMKeyPair keyPair) throws PEMException {
    JcaPEMKeyConverter jcaPEMKeyConverter = new JcaPEMKeyConverter();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("PEMKeyPair object found in PEM file. Getting Key pair now.");
    }
    PrivateKeyInfo privateKeyInfo = keyPair.getPrivateKeyInfo();
    PrivateKey privateKey = jcaPEMKeyConverter.getPrivateKey(privateKeyInfo);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Private key found = {}", foundPrivateKey(privateKey));
    }
    return privateKey;
  }

  private PrivateKey getPrivateKeyFromPKCS8EncryptedPrivateKeyInfo(PKCS8EncryptedPrivateKeyInfo keyInfo,
                                                                   char[] decryptionPassword)
      throws OperatorCreationException, PKCSException, PEMException {
    JcaPEMKeyConverter jcaPEMKeyConverter = new JcaPEMKeyConverter();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("PKCS8EncryptedPrivateKeyInfo object found in PEM file. Getting Key pair now.");
    }
    // Builds a decryptor for the password-based scheme named inside the block. A wrong password
    // makes decryptPrivateKeyInfo throw PKCSException.
    InputDecryptorProvider decryptionProvider = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(decryptionPassword);
    PrivateKeyInfo privateKeyInfo = keyInfo.decryptPrivateKeyInfo(decryptionProvider);
    PrivateKey privateKey = jcaPEMKeyConverter.getPrivateKey(privateKeyInfo);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Private key found = {}", foundPrivateKey(privateKey));
    }
    return privateKey;
  }

  private PrivateKey getPrivateKeyFromPEMEncryptedKeyPair(PEMEncryptedKeyPair encryptedKeyPair, char[] decryptionPassword)
      throws IOException {
    JcaPEMKeyConverter jcaPEMKeyConverter = new JcaPEMKeyConverter();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("PEMEncryptedKeyPair object found in PEM file. Getting Key pair now.");
    }
    // A wrong password makes decryptKeyPair throw, as an IOException subtype.
    PEMKeyPair keyPair = encryptedKeyPair.decryptKeyPair(new BcPEMDecryptorProvider(decryptionPassword));
    PrivateKeyInfo privateKeyInfo = keyPair.getPrivateKeyInfo();
    PrivateKey privateKey = jcaPEMKeyConverter.getPrivateKey(privateKeyInfo);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Private key found = {}", foundPrivateKey(privateKey));
    }
    return privateKey;
  }

  /**
   * Only the presence of a key is logged, so no key material reaches the log.
   */
  private boolean foundPrivateKey(PrivateKey privateKey) {
    return privateKey != null;
  }
}
