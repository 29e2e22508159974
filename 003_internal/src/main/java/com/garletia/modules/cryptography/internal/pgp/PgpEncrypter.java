/*
 * Encrypts, optionally signs, and decrypts OpenPGP data with BouncyCastle, looking up every key
 * through the configuration's keystore. Encryption nests the layers as encrypted data around
 * ZIP-compressed data, which holds an optional one-pass signature packet, then a literal data
 * packet, then the signature. A scheduler task writes this chain into a pipe while the caller
 * reads the other end, and failures on that task are handed to the pipe's input side. Decryption
 * removes armor if present, picks the first recipient entry whose private key is in the keystore,
 * and walks the packets down to the literal data. The plaintext comes back as a live stream, or
 * fully buffered in memory or a temporary file when an integrity or signature check needs the
 * whole message read first.
 */
package com.garletia.modules.cryptography.internal.pgp;

import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.DECRYPTION;
import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.ENCRYPTION;
import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.MISSING_KEY;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.api.pgp.config.PgpEncryptionAlgorithm;
import com.garletia.modules.cryptography.api.pgp.config.PgpKeyInfo;
import com.garletia.modules.cryptography.internal.FipsUtils;
import com.garletia.modules.cryptography.internal.WrappedErrorPipedInputStream;
import com.garletia.modules.cryptography.internal.pgp.config.PgpConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.security.Security;
import java.util.AbstractMap.SimpleEntry;
import java.util.Date;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Optional;

import org.bouncycastle.shaded.bcpg.ArmoredOutputStream;
import org.bouncycastle.shaded.jce.provider.BouncyCastleProvider;
import org.bouncycastle.shaded.openpgp.PGPCompressedData;
import org.bouncycastle.shaded.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.shaded.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.shaded.openpgp.PGPEncryptedDataList;
import org.bouncycastle.shaded.openpgp.PGPException;
import org.bouncycastle.shaded.openpgp.PGPLiteralData;
import org.bouncycastle.shaded.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.shaded.openpgp.PGPOnePassSignature;
import org.bouncycastle.shaded.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.shaded.openpgp.PGPPrivateKey;
import org.bouncycastle.shaded.openpgp.PGPPublicKey;
import org.bouncycastle.shaded.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.shaded.openpgp.PGPSignature;
import org.bouncycastle.shaded.openpgp.PGPSignatureGenerator;
import org.bouncycastle.shaded.openpgp.PGPSignatureList;
import org.bouncycastle.shaded.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.shaded.openpgp.PGPUtil;
import org.bouncycastle.shaded.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.shaded.openpgp.operator.PGPContentSignerBuilder;
import org.bouncycastle.shaded.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.shaded.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.shaded.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.shaded.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.shaded.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.shaded.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.shaded.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.shaded.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.shaded.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.api.streaming.bytes.ImmutableFileRepeatableInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds one configuration whose keystore supplies every key lookup; apart from that,
 * encrypt and decrypt build all their objects per call.
 */
public class PgpEncrypter {

  /**
   * Size of the buffers handed to the generators' open calls and of the plaintext read buffer;
   * with a buffer, the generators write their packets in partial-length chunks, so the input
   * length need not be known beforehand.
   */
  private static final int BUFFER_SIZE = 65536;
  private static final String PGP_ERROR_MESSAGE = "Could not encrypt with PGP";
  private final Logger LOGGER = LoggerFactory.getLogger(PgpEncrypter.class);
  private PgpConfiguration config;

  /**
   * Built once when the class loads and exposed for reuse; the secret-key decryptor builder is
   * wired to the digest provider declared just above.
   */
  public static final BcKeyFingerprintCalculator KEY_FINGERPRINT_CALCULATOR = new BcKeyFingerprintCalculator();
  public static final BcPGPDigestCalculatorProvider PGP_DIGEST_CALCULATOR_PROVIDER = new BcPGPDigestCalculatorProvider();
  public static final BcPBESecretKeyDecryptorBuilder PBE_SECRET_KEY_DECRYPTOR_BUILDER =
      new BcPBESecretKeyDecryptorBuilder(PGP_DIGEST_CALCULATOR_PROVIDER);

  static {
    // The JCA encryptor and decryptor builders look their ciphers up in the registered providers; without MDC that
    // is OpenPGP CFB, which only BouncyCastle provides. A second registration is ignored.
    Security.addProvider(new BouncyCastleProvider());
  }

  /**
   * Renders a key ID as uppercase hexadecimal without leading zeros, for example 3054 becomes BEE;
   * a negative ID comes out as its sixteen-digit two's complement form.
   */
  public static String formatKeyFingerprint(Long fingerprint) {
    return Long.toHexString(fingerprint).toUpperCase();
  }

  public PgpEncrypter(PgpConfiguration config) {
    this.config = config;
  }

  /**
   * Encrypts without signing by passing an empty signer key to the full overload.
   */
  public InputStream encrypt(InputStream inputData,
                             String fileName,
                             PgpKeyInfo encryptKeyInfo,
                             PgpEncryptionAlgorithm algorithm,
                             boolean disableMDC,
                             Scheduler scheduler,
                             Boolean armoredTransform) {
    return encrypt(inputData,
                   fileName,
                   encryptKeyInfo,
                   algorithm,
                   Optional.empty(),
                   disableMDC,
                   scheduler,
                   armoredTransform);
  }

  /**
   * Builds the generators on the calling thread, so setup errors such as a symmetric key or a key
   * the keystore cannot supply are thrown here. It then returns the read end of a pipe at once
   * while the scheduler fills it. The caller must keep reading the returned stream, since the
   * piped writer blocks whenever the pipe is full.
   */
  public InputStream encrypt(InputStream inputData,
                             String fileName,
                             PgpKeyInfo encryptKeyInfo,
                             PgpEncryptionAlgorithm algorithm,
                             Optional<PgpKeyInfo> signKeyInfo,
                             boolean disableMDC,
                             Scheduler scheduler,
                             Boolean armoredTransform) {
    try {
      if (encryptKeyInfo.isSymmetric()) {
        throw new ModuleException(createStaticMessage("Symmetric encryption with PGP is not implemented yet"),
                                  ENCRYPTION);
      }

      PGPPublicKey encryptionKey = encryptKeyInfo.getPublicKey(config.getKeystore());

      PGPEncryptedDataGenerator encryptedDataGenerator;
      // initialize
      JcePGPDataEncryptorBuilder encryptorBuilder = new JcePGPDataEncryptorBuilder(algorithm.getNumericId());
      // With disableMDC false, the encrypted packet carries a modification detection code, which
      // decrypt later checks through verifyIntegrity.
      encryptorBuilder.setWithIntegrityPacket(!disableMDC);
      encryptedDataGenerator = new PGPEncryptedDataGenerator(encryptorBuilder, false);
      // The session key is encrypted for this single recipient key only.
      BcPublicKeyKeyEncryptionMethodGenerator methodGenerator = new BcPublicKeyKeyEncryptionMethodGenerator(encryptionKey);
      encryptedDataGenerator.addMethod(methodGenerator);

      // Initialize compressed data generator
      PGPCompressedDataGenerator compressedDataGenerator =
          new PGPCompressedDataGenerator(PGPCompressedData.ZIP);

      // Initialize literal data generator
      PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();

      // The armored wrapper is always built, but encryptAsync writes through it only when
      // armoredTransform is true; otherwise the binary packets go straight into the pipe.
      final WrappedErrorPipedInputStream input = new WrappedErrorPipedInputStream();
      final PipedOutputStream pipedOutputStream = new PipedOutputStream(input);
      final OutputStream out = new ArmoredOutputStream(pipedOutputStream);

      // The Future returned by submit is discarded, so the returned input is the only link between
      // the caller and the task's output or failure.
      scheduler.submit(() -> encryptAsync(encryptedDataGenerator, compressedDataGenerator, out, input, pipedOutputStream,
                                          signKeyInfo,
                                          literalDataGenerator, fileName, inputData, armoredTransform));
      return input;
    }

    catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new ModuleException(createStaticMessage(PGP_ERROR_MESSAGE), ENCRYPTION, e);
    }
  }

  /**
   * Runs on the scheduler thread. It opens the encrypted, compressed and literal layers inside one
   * another, streams the plaintext through them, and closes them innermost first so each layer can
   * write its trailing data before the enclosing one finishes. Failures are passed to input rather
   * than thrown, so the reader sees them instead of a stream that simply ends early.
   */
  public InputStream encryptAsync(PGPEncryptedDataGenerator encryptedDataGenerator,
                                  PGPCompressedDataGenerator compressedDataGenerator,
                                  OutputStream out,
                                  WrappedErrorPipedInputStream input, PipedOutputStream pipedOutputStream,
                                  Optional<PgpKeyInfo> signKeyInfo,
                                  PGPLiteralDataGenerator literalDataGenerator, String fileName, InputStream inputData,
                                  boolean armoredTransform) {
    byte[] buf;
    int readBytesLength;
    OutputStream encryptorEntryPoint = null, compressorEntryPoint = null;
    SignatureGeneratorClosable signatureGeneratorDeferredTillClose = null;
    OutputStream literalGeneratorEntryPoint = null;
    try {
      // The target chosen here decides whether the caller receives ASCII armor or raw binary
      // packets.
      encryptorEntryPoint = encryptedDataGenerator.open(armoredTransform ? out : pipedOutputStream, new byte[BUFFER_SIZE]);
      compressorEntryPoint = compressedDataGenerator.open(encryptorEntryPoint, new byte[BUFFER_SIZE]);

      // a disabled closable is returned when no signature is required to be made
      signatureGeneratorDeferredTillClose = generateSignatureGeneratorClosable(signKeyInfo, compressorEntryPoint);

      // Opened after the one-pass signature header was written, so the literal packet follows it
      // inside the compressed stream; the packet records fileName and the current time.
      literalGeneratorEntryPoint = literalDataGenerator.open(compressorEntryPoint, PGPLiteralData.BINARY, fileName,
                                                             new Date(), new byte[BUFFER_SIZE]);

      // read the input, making sure we wrote it all
      buf = new byte[BUFFER_SIZE];
      // Each chunk goes both into the literal packet and into the signature hash, so the signature
      // covers exactly the plaintext bytes written.
      while ((readBytesLength = inputData.read(buf)) > 0) {
        literalGeneratorEntryPoint.write(buf, 0, readBytesLength);
        if (signatureGeneratorDeferredTillClose.isEnabled()) {
          signatureGeneratorDeferredTillClose.getSignatureGenerator().update(buf, 0, readBytesLength);
        }
      }
    } catch (ModuleException moduleException) {
      // Reported rather than thrown, because an exception here would end only the scheduler task;
      // a ModuleException keeps its own error type, and everything else becomes ENCRYPTION.
      input.fail(moduleException);
    } catch (IOException ex) {
      input.fail(new ModuleException(createStaticMessage(PGP_ERROR_MESSAGE), ENCRYPTION, ex));
    } catch (Exception e) {
      input.fail(new ModuleException(createStaticMessage(PGP_ERROR_MESSAGE), ENCRYPTION, e));
    } catch (Throwable e){
      input.fail(new ModuleException(createStaticMessage(PGP_ERROR_MESSAGE), ENCRYPTION, e));
    } finally {
      try {
        // Close order matters. The literal packet is finished first, then the signature packet is
        // written after it into the still-open compressed stream, then compression, encryption and
        // armor are finished. Closing the pipe last lets the reader reach end of stream.
        inputData.close();
        IOUtils.closeQuietly(literalGeneratorEntryPoint);
        // Null when the failure came before the signer was set up, in which case no signature
        // packet is written.
        if (signatureGeneratorDeferredTillClose != null)
          signatureGeneratorDeferredTillClose.close();
        IOUtils.closeQuietly(compressorEntryPoint);
        IOUtils.closeQuietly(encryptorEntryPoint);
        IOUtils.closeQuietly(out);
        IOUtils.closeQuietly(pipedOutputStream);
      } catch (Exception e) {
        input.fail(new ModuleException(createStaticMessage(PGP_ERROR_MESSAGE), ENCRYPTION, e));
      }
    }

    return input;
  }

  /**
   * Returns a closable whose close writes the final signature packet; with no signer key it
   * returns a disabled one. When a signer is given, the one-pass signature header is written into
   * compressorEntryPoint as a side effect, so this must run before the literal data generator is
   * opened. The generator is null only when no signer was given, because prepareSignatureGenerator
   * either returns one or throws.
   */
  protected SignatureGeneratorClosable generateSignatureGeneratorClosable(Optional<PgpKeyInfo> signerKeyInfo,
                                                                          OutputStream compressorEntryPoint)
      throws PGPException, IOException {

    boolean enabled = signerKeyInfo.isPresent();

    PGPSignatureGenerator signatureGenerator = null;
    if (enabled) {
      PGPPrivateKey senderPrivateKey = signerKeyInfo.get().getPrivateKey(config.getKeystore());
      signatureGenerator = prepareSignatureGenerator(compressorEntryPoint, senderPrivateKey);
    }

    if (signatureGenerator != null) {
      return new SignatureGeneratorClosable(enabled, signatureGenerator, compressorEntryPoint);
    } else {
      return new NullSignatureGeneratorClosable();
    }
  }

  /**
   * Sets up a SHA-256 signature using the signer key's own public-key algorithm. It signs as a
   * binary document, matching the BINARY literal packet written by encryptAsync, and puts the
   * signer's user ID in the hashed subpackets.
   */
  private PGPSignatureGenerator prepareSignatureGenerator(OutputStream compressedOutputStream,
                                                          PGPPrivateKey senderPrivateKey)
      throws PGPException, IOException {
    PGPContentSignerBuilder signerBuilder = new BcPGPContentSignerBuilder(senderPrivateKey.getPublicKeyPacket().getAlgorithm(),
                                                                          PGPUtil.SHA256);
    PGPSignatureGenerator signatureGenerator = new PGPSignatureGenerator(signerBuilder);
    signatureGenerator.init(PGPSignature.BINARY_DOCUMENT, senderPrivateKey);

    PGPSignatureSubpacketGenerator signatureSubpacketGenerator = new PGPSignatureSubpacketGenerator();
    signatureSubpacketGenerator.addSignerUserID(false, getUserIdFrom(senderPrivateKey.getKeyID()));
    signatureGenerator.setHashedSubpackets(signatureSubpacketGenerator.generate());

    // The one-pass header is written now so a reader can start hashing before the literal data
    // arrives; passing false marks it as not nested.
    signatureGenerator.generateOnePassVersion(false).encode(compressedOutputStream);
    return signatureGenerator;
  }

  /**
   * Returned when no signer key is given: enabled is false, so close writes nothing and
   * encryptAsync never asks for the null generator.
   */
  private class NullSignatureGeneratorClosable extends SignatureGeneratorClosable {

    private NullSignatureGeneratorClosable() {
      super(false, null, null);
    }
  }

  /**
   * Keeps the signature generator until the literal data is finished. encryptAsync feeds it each
   * plaintext chunk and closes it after the literal stream, so the signature packet lands after
   * the literal packet inside the compressed stream.
   */
  private class SignatureGeneratorClosable implements AutoCloseable {

    private final boolean enabled;
    private final PGPSignatureGenerator signatureGenerator;
    private final OutputStream compressorEntryPoint;

    private SignatureGeneratorClosable(boolean enabled, PGPSignatureGenerator signatureGenerator,
                                       OutputStream compressorEntryPoint) {
      this.enabled = enabled;
      this.signatureGenerator = signatureGenerator;
      this.compressorEntryPoint = compressorEntryPoint;
    }

    @Override
    public void close() throws Exception {
      if (enabled) {
        // generate finalizes the hash over everything passed to update and emits the signature
        // packet.
        signatureGenerator.generate().encode(compressorEntryPoint);
      }
    }

    public boolean isEnabled() {
      return enabled;
    }

    public PGPSignatureGenerator getSignatureGenerator() {
      return signatureGenerator;
    }
  }

  private String getUserIdFrom(long keyId) {
    // Prefer the principal mapped to the fingerprint, otherwise use the key's first user ID
    String retrievedFromFingerprintMapping = config.getKeystore().getPrincipalFromFingerprint(keyId);

    if (retrievedFromFingerprintMapping != null) {
      return retrievedFromFingerprintMapping;
    }

    // Relies on the keystore holding the public key for the signing key's ID, with at least one
    // user ID.
    return config.getKeystore().getPublicKey(keyId).getUserIDs().next();
  }

  /**
   * Accepts armored or binary input, since PGPUtil.getDecoderStream detects armor and removes it.
   * If the first packet is not the recipient list, the next packet is taken as the list. Any other
   * packet type there fails the cast, which decrypt reports as a DECRYPTION error.
   */
  private PGPEncryptedDataList getEncryptedDataListFromInput(InputStream inputData)
      throws IOException, PGPException {
    InputStream decodedInputStream = PGPUtil.getDecoderStream(inputData);
    JcaPGPObjectFactory pgpF = new JcaPGPObjectFactory(decodedInputStream);
    Object pgpObject = pgpF.nextObject();

    // Empty input yields no object at all.
    if (pgpObject == null) {
      throw new PGPException("Invalid PGP message");
    }

    PGPEncryptedDataList enc;
    if (pgpObject instanceof PGPEncryptedDataList) {
      enc = (PGPEncryptedDataList) pgpObject;
    } else {
      enc = (PGPEncryptedDataList) pgpF.nextObject();
    }
    return enc;
  }

  /**
   * Picks the first recipient entry, in message order, whose key ID has a private key in the
   * keystore, and pairs it with that decrypted private key. Each entry is cast to public-key
   * encrypted data. An empty list, or one with no matching key, gives MISSING_KEY.
   */
  private Entry<PGPPublicKeyEncryptedData, PGPPrivateKey> getPublicAndPrivateKeyTuple(PGPEncryptedDataList encryptedDataList) {
    PGPPublicKeyEncryptedData pbe = null;
    PGPPrivateKey privateKey = null;
    Iterator<?> it = encryptedDataList.getEncryptedDataObjects();
    while (it.hasNext()) {
      pbe = (PGPPublicKeyEncryptedData) it.next();

      if (config.getKeystore().hasPrivateKey(pbe.getKeyID())) {
        privateKey = config.getKeystore().decryptPrivateKey(pbe.getKeyID());
        break;
      }
    }

    if (privateKey == null) {
      throw new ModuleException("No valid private key found", MISSING_KEY);
    }

    // pbe is the entry the loop stopped on, so it always matches privateKey here.
    return new SimpleEntry<>(pbe, privateKey);
  }

  /**
   * Recovers the session key with the private key and returns the decrypted packet stream. The
   * BouncyCastle provider is set explicitly only when FipsUtils supplies one; otherwise the
   * builder's default provider lookup applies.
   */
  private InputStream decodeInputDataWithKeys(PGPPublicKeyEncryptedData pbe, PGPPrivateKey privateKey) throws PGPException {
    JcePublicKeyDataDecryptorFactoryBuilder jcePublicKeyDataDecryptorFactoryBuilder =
        new JcePublicKeyDataDecryptorFactoryBuilder();
    FipsUtils.getBcSecurityProviderIfApplicable().ifPresent(jcePublicKeyDataDecryptorFactoryBuilder::setProvider);
    return pbe.getDataStream(jcePublicKeyDataDecryptorFactoryBuilder
        .build(privateKey));
  }

  /**
   * Returns the plaintext in one of three ways. With no integrity packet and no signature check,
   * it returns a live stream. With an integrity packet, it buffers the data and then checks it.
   * With a one-pass signature and validateIfSignatureFound true, it buffers the data and checks
   * both the signature and integrity. When validateIfSignatureFound is false, a present signature
   * is ignored.
   */
  public InputStream decrypt(InputStream inputData, String fileName, boolean validateIfSignatureFound) {
    try {
      DecryptedData decryptedData = getDecryptedInputStream(inputData, fileName);

      final PGPOnePassSignature onePassSignature = decryptedData.getOnePassSignature();
      JcaPGPObjectFactory pgpObjectFactory = decryptedData.getJcaPGPObjectFactory();
      final InputStream literalDataStream = decryptedData.getDecryptedInputStream();
      final PGPPublicKeyEncryptedData encryptedData = decryptedData.getPublicKeyEncryptedData();

      // check integrity
      boolean shouldValidateSignature = (onePassSignature != null && validateIfSignatureFound);

      if (!shouldValidateSignature) {
        if (!encryptedData.isIntegrityProtected()) {
          return literalDataStream;
        }
        // The modification detection code follows the data, so the whole plaintext must be read
        // before verify can check it; buffering keeps that data for the caller.
        InputStream bufferedData = bufferLiteralData(literalDataStream);
        verifyIntegrity(encryptedData);
        return bufferedData;
      } else {
        InputStream verifiedData = verifySignature(onePassSignature, pgpObjectFactory, literalDataStream);
        // Runs after verifySignature has drained the literal stream, which verify needs.
        verifyIntegrity(encryptedData);
        return verifiedData;
      }
    } catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new ModuleException(createStaticMessage("Could not decrypt PGP data"), DECRYPTION, e);
    }
  }

  /**
   * Drains the stream into a TemporarySaverDataUtil and returns a fresh stream over the saved
   * bytes, read from memory or from a temporary file depending on size.
   */
  private InputStream bufferLiteralData(InputStream literalDataStream) throws IOException {
    TemporarySaverDataUtil temporarySaverDataUtil = new TemporarySaverDataUtil();
    byte[] buffer = new byte[1024];
    int len;
    while ((len = literalDataStream.read(buffer)) > -1) {
      temporarySaverDataUtil.write(buffer, 0, len);
    }
    return temporarySaverDataUtil.getDecryptedData();
  }

  /**
   * Messages without an integrity packet pass. Otherwise verify needs the fully read data stream,
   * which both callers in decrypt ensure.
   */
  private void verifyIntegrity(PGPPublicKeyEncryptedData encryptedData) throws PGPException, IOException {
    if (encryptedData.isIntegrityProtected() && !encryptedData.verify()) {
      throw new ModuleException(createStaticMessage("Could not verify integrity of decrypted message"),
                                DECRYPTION);
    }
  }

  /**
   * Hashes the plaintext through the one-pass signature while saving it, then reads the trailing
   * signature packet and checks it against that hash. The signature list can be read only after
   * the literal stream is exhausted, because pgpObjectFactory reads packets in order. It is the
   * innermost factory saved by getDecryptedInputStream, at the same level as the literal packet.
   */
  private InputStream verifySignature(PGPOnePassSignature onePassSignature, JcaPGPObjectFactory pgpObjectFactory,
                                      InputStream literalDataStream)
      throws PGPException, IOException {
    LOGGER.debug("One pass signature found, and validation was requested. Starting validation procedure");
    // The verifying key is looked up by the one-pass key ID, so the keystore must hold the
    // sender's public key.
    onePassSignature.init(new BcPGPContentVerifierBuilderProvider(),
                          config.getKeystore().getPublicKey(onePassSignature.getKeyID()));

    int len;
    byte[] buffer = new byte[1024];
    LOGGER.debug("About to do a pass over the literal decrypted data");

    TemporarySaverDataUtil temporarySaverDataUtil = new TemporarySaverDataUtil();
    while ((len = literalDataStream.read(buffer)) > -1) {
      temporarySaverDataUtil.write(buffer, 0, len);
      onePassSignature.update(buffer, 0, len);
    }

    PGPSignatureList signatureList = (PGPSignatureList) pgpObjectFactory.nextObject();
    // Only the first signature is checked, matching the single one-pass signature kept in
    // getDecryptedInputStream.
    PGPSignature signature = signatureList.get(0);

    // Load sender's public key
    PGPPublicKey publicKey = config.getKeystore().getPublicKey(signature.getKeyID());

    JcaPGPContentVerifierBuilderProvider verifierBuilderProvider = new JcaPGPContentVerifierBuilderProvider();
    FipsUtils.getBcSecurityProviderIfApplicable().ifPresent(verifierBuilderProvider::setProvider);

    // Initialize signature
    signature.init(verifierBuilderProvider, publicKey);
    // The one-pass signature holds the hash built in the loop above and compares it with the
    // trailing signature; a mismatch fails the whole decryption, and no data is returned.
    if (!onePassSignature.verify(signature)) {
      LOGGER.error("Discovered signature verification failed!");
      throw new ModuleException(createStaticMessage("Could not verify signature of decrypted message"),
                                DECRYPTION);
    }
    return temporarySaverDataUtil.getDecryptedData();
  }

  /**
   * Decrypts the message and descends through its packets to the literal data, recording the
   * one-pass signature and the factory for the innermost level. For output from encrypt with a
   * signer, the trace is compressed data, then a one-pass signature list, then literal data.
   * Without a signer, it is compressed data, then literal data.
   */
  private DecryptedData getDecryptedInputStream(InputStream inputData, String fileName)
      throws PGPException, IOException {
    DecryptedData decryptedData = new DecryptedData();

    PGPEncryptedDataList encryptedDataList = getEncryptedDataListFromInput(inputData);
    final Entry<PGPPublicKeyEncryptedData, PGPPrivateKey> publicAndPrivateKeyTuple =
        getPublicAndPrivateKeyTuple(encryptedDataList);
    PGPPublicKeyEncryptedData pbe = publicAndPrivateKeyTuple.getKey();
    PGPPrivateKey privateKey = publicAndPrivateKeyTuple.getValue();
    decryptedData.setPublicKeyEncryptedData(pbe);
    final InputStream decodedInputStream = decodeInputDataWithKeys(pbe, privateKey);

    JcaPGPObjectFactory pgpObjectFactory = new JcaPGPObjectFactory(decodedInputStream);
    Object pgpObject = pgpObjectFactory.nextObject();

    decryptedData.setJcaPGPObjectFactory(pgpObjectFactory);

    PGPOnePassSignature onePassSignature = null;

    // since it is a compressed message and signed, we might need to iterate further
    PGPLiteralData pgpLiteralData;
    // A null from nextObject at end of stream, or any other packet type, lands in the final branch
    // and fails with a PGPException.
    while (!(pgpObject instanceof PGPLiteralData)) {
      if (pgpObject instanceof PGPOnePassSignatureList) {
        // Only the first one-pass signature is kept.
        onePassSignature = ((PGPOnePassSignatureList) pgpObject).get(0);
        decryptedData.setOnePassSignature(onePassSignature);
        pgpObject = pgpObjectFactory.nextObject();
      } else if (pgpObject instanceof PGPCompressedData) {
        PGPCompressedData cData = (PGPCompressedData) pgpObject;
        // Descending replaces the factory, and the stored one is updated too, so verifySignature
        // later reads the signature list from inside the compressed data.
        pgpObjectFactory = new JcaPGPObjectFactory(cData.getDataStream());
        decryptedData.setJcaPGPObjectFactory(pgpObjectFactory);
        pgpObject = pgpObjectFactory.nextObject();

        if (!StringUtils.isBlank(fileName) && pgpObject instanceof PGPLiteralData) {
          pgpLiteralData = (PGPLiteralData) pgpObject;
          if (!pgpLiteralData.getFileName().equals(fileName)) {
            // File names do not match
          }
        }
      } else {
        throw new PGPException("input is not PGPLiteralData - type unknown.");
      }
    }
    pgpLiteralData = (PGPLiteralData) pgpObject;
    // The literal stream is returned unread; decrypt decides whether to pass it on directly or
    // buffer it.
    InputStream literalDataStream = pgpLiteralData.getInputStream();
    decryptedData.setDecryptedInputStream(literalDataStream);
    return decryptedData;
  }

  /**
   * Collects decrypted bytes in memory up to AMOUNT_OF_BYTES_AROUND_220MB, then moves them all to
   * a temporary file and appends the rest there, keeping byte order. Each instance serves one
   * buffering pass, with getDecryptedData called once at the end.
   */
  private class TemporarySaverDataUtil {

    private static final int AMOUNT_OF_BYTES_AROUND_220MB = 220686720;
    /**
     * Counts only bytes held in memory, and stops growing once writes go to the file.
     */
    private int amountOfBytesLoaded = 0;
    private File temp = null;
    private OutputStream tempFileOutputStream = null;
    private ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    public void write(byte[] b, int off, int len) throws IOException {
      // The limit is checked before adding, so memory can exceed it by up to one chunk. For
      // example, with the count at the limit minus one and a 1024-byte write, all 1024 bytes stay
      // in memory and the next write spills.
      if (amountOfBytesLoaded < AMOUNT_OF_BYTES_AROUND_220MB) {
        amountOfBytesLoaded += len;
        byteArrayOutputStream.write(b, off, len);
      } else {
        // Past the in-memory limit, spill to a temporary file
        initializeTemporaryFileIfNull();
        tempFileOutputStream.write(b, off, len);
      }
    }

    public InputStream getDecryptedData() throws IOException {
      // The count reaches the limit either when the last in-memory write crossed it or when
      // earlier writes already spilled to the file.
      if (amountOfBytesLoaded < AMOUNT_OF_BYTES_AROUND_220MB) {
        byteArrayOutputStream.flush();
        return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
      } else {
        // The write that reached the limit may have been the last, so the file may not exist yet
        initializeTemporaryFileIfNull();
        // Closing flushes the file before it is reopened for reading.
        tempFileOutputStream.close();
        byteArrayOutputStream = null;
        return new ImmutableFileRepeatableInputStream(temp, true);
      }
    }

    /**
     * Creates the file in the default temporary directory on first use and copies the memory
     * buffer into it first, so later writes append after the earlier bytes.
     */
    private void initializeTemporaryFileIfNull() throws IOException {
      if (temp == null) {
        temp = File.createTempFile("com.garletia.modules.cryptography", ".tmp");
        LOGGER.debug("200 MB size reached while decrypting and verifying signature, to avoid OOM, writing " +
            "TEMP file to: {}", temp.getAbsolutePath());
        tempFileOutputStream = new FileOutputStream(temp);
        // write the prev data
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());

        byte[] buffer = new byte[1024];
        int len;
        while ((len = byteArrayInputStream.read(buffer)) > -1) {
          tempFileOutputStream.write(buffer, 0, len);
        }
      }
    }
  }

  /**
   * Carries the results of getDecryptedInputStream to decrypt: the chosen recipient entry for the
   * integrity check, the literal stream, the one-pass signature (null when the message is
   * unsigned), and the innermost packet factory.
   */
  private class DecryptedData {

    private InputStream decryptedInputStream;
    private PGPOnePassSignature onePassSignature;
    private JcaPGPObjectFactory jcaPGPObjectFactory;
    private PGPPublicKeyEncryptedData publicKeyEncryptedData;

    public void setPublicKeyEncryptedData(PGPPublicKeyEncryptedData publicKeyEncryptedData) {
      this.publicKeyEncryptedData = publicKeyEncryptedData;
    }

    public PGPPublicKeyEncryptedData getPublicKeyEncryptedData() {
      return publicKeyEncryptedData;
    }

    public void setDecryptedInputStream(InputStream decryptedInputStream) {
      this.decryptedInputStream = decryptedInputStream;
    }

    public void setOnePassSignature(PGPOnePassSignature onePassSignature) {
      this.onePassSignature = onePassSignature;
    }

    public void setJcaPGPObjectFactory(JcaPGPObjectFactory jcaPGPObjectFactory) {
      this.jcaPGPObjectFactory = jcaPGPObjectFactory;
    }

    public InputStream getDecryptedInputStream() {
      return decryptedInputStream;
    }

    public PGPOnePassSignature getOnePassSignature() {
      return onePassSignature;
    }

    public JcaPGPObjectFactory getJcaPGPObjectFactory() {
      return jcaPGPObjectFactory;
    }
  }
}
