package com.garletia.modules.cryptography.internal.pgp;

import com.garletia.modules.cryptography.api.pgp.config.PgpEncryptionAlgorithm;
import com.garletia.modules.cryptography.api.pgp.config.PgpKeySelection;
import com.garletia.modules.cryptography.api.pgp.config.PgpSignatureAlgorithm;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.errors.DecryptionErrorTypeProvider;
import com.garletia.modules.cryptography.internal.errors.EncryptionErrorTypeProvider;
import com.garletia.modules.cryptography.internal.errors.ParametersErrorTypeProvider;
import com.garletia.modules.cryptography.internal.errors.SignatureErrorTypeProvider;
import com.garletia.modules.cryptography.internal.errors.ValidationErrorTypeProvider;
import com.garletia.modules.cryptography.internal.pgp.config.PgpConfiguration;

import java.io.InputStream;

import javax.inject.Inject;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.execution.Execution;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.param.stereotype.Validator;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Apart from the scheduler, this class holds no state between calls. Each operation builds a new
 * PgpEncrypter or PgpSigner from the given configuration.
 */
public class PgpOperations implements Startable, Stoppable {

  @Inject
  private SchedulerService schedulerService;

  private Scheduler scheduler;

  /**
   * This is used as an annotation value, so it must stay final with a literal initializer. Only
   * constant expressions are allowed there, even for a non-static field.
   */
  private final String DISABLE_MDC_SUMMARY = "If set, MDC (modification detection code) will not be used during encryption";

  /**
   * Encrypt with PGP.
   *
   * @param config            Module configuration
   * @param content           Original content to be encrypted
   * @param algorithm         Symmetric algorithm to use for the encryption. AES_256 is used if not specified.
   * @param fileName          Filename to add as name hint to the encryption data. If not specified, "stream" is used.
   * @param keySelection      Key of the recipient
   * @param disableMDC        If set, MDC (modification detection code) will not be used during encryption.
   *                          By default, if disableMDC is not set, it will be used.
   * @return                  Encrypted output stream
   */
  @MediaType("text/plain")
  @Throws(EncryptionErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_INTENSIVE)
  public InputStream pgpEncrypt(@Config PgpConfiguration config,
                                @Content InputStream content,
                                @Optional(defaultValue = "AES_256") PgpEncryptionAlgorithm algorithm,
                                @Optional(defaultValue = "stream") String fileName,
                                @ParameterGroup(name = "Key selection") PgpKeySelection keySelection,
                                @Summary(DISABLE_MDC_SUMMARY) @Optional(defaultValue = "false") boolean disableMDC) {
    // The key selection is resolved here on the caller's thread, so a bad selection fails
    // immediately. The final true requests ASCII armored output, which matches the text/plain
    // media type.
    return new PgpEncrypter(config).encrypt(content, fileName, keySelection.getKeyInfo(config), algorithm, disableMDC, scheduler, true);
  }

  /**
   * Atomically sign and encrypt a given payload with PGP.
   *
   * @param config             Module configuration
   * @param content            Original content to be encrypted
   * @param algorithm          Symmetric algorithm to use for the encryption. AES_256 is used if not specified.
   * @param fileName           Filename to add as name hint to the encryption data. If not specified, "stream" is used.
   * @param encryptionKeySelection  Key of the recipient
   * @param signKeySelection   Signing key selection
   * @param disableMDC         If set, MDC (modification detection code) will not be used during encryption.
   *                           By default, if disableMDC is not set, it will be used.
   *
   * @return                   Encrypted output stream
   */
  @Summary("Performs an atomic encrypt and sign over a given payload. This lets an encrypted message carry a integrity check (the signature) over its contents.")
  @MediaType("text/plain")
  @Throws(EncryptionErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_INTENSIVE)
  public InputStream pgpEncryptAndSign(@Config PgpConfiguration config,
                                       @Content InputStream content,
                                       @Optional(defaultValue = "AES_256") PgpEncryptionAlgorithm algorithm,
                                       @Optional(defaultValue = "stream") String fileName,
                                       @Summary("The recipients public key that will be used to encrypt the message") PgpKeySelection encryptionKeySelection,
                                       @Summary("The senders private key that will be used to sign the message") PgpKeySelection signKeySelection,
                                       @Summary(DISABLE_MDC_SUMMARY) @Optional(defaultValue = "false") boolean disableMDC) {
    // java.util.Optional is spelled out because the imported Optional is the Mule parameter
    // annotation. Both key selections are resolved on the caller's thread before encryption
    // starts.
    return new PgpEncrypter(config).encrypt(content, fileName, encryptionKeySelection.getKeyInfo(config), algorithm, java.util.Optional.of(signKeySelection.getKeyInfo(config)), disableMDC, scheduler, true);
  }

  /**
   * Encrypt with PGP, returning binary data, which means it will not be ASCII armored.
   *
   * @param config            Module configuration.
   * @param content           Original content to be encrypted.
   * @param algorithm         Symmetric algorithm to use for the encryption. AES_256 is used if not specified.
   * @param fileName          Filename to add as name hint to the encryption data. If not specified, "stream" is used.
   * @param keySelection      Key of the recipient.
   * @param disableMDC        If set, MDC (modification detection code) will not be used during encryption.
   *                          By default, if disableMDC is not set, it will be used.
   * @return                  Encrypted output stream.
   */
  @MediaType(value = "application/octet-stream", strict = false)
  @Throws(EncryptionErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_INTENSIVE)
  public InputStream pgpEncryptBinary(@Config PgpConfiguration config,
                                      @Content InputStream content,
                                      @Optional(defaultValue = "AES_256") PgpEncryptionAlgorithm algorithm,
                                      @Optional(defaultValue = "stream") String fileName,
                                      @ParameterGroup(name = "Key selection") PgpKeySelection keySelection,
                                      @Summary(DISABLE_MDC_SUMMARY) @Optional(defaultValue = "false") boolean disableMDC) {
    // Passing false for binary output is the only difference from pgpEncrypt.
    return new PgpEncrypter(config).encrypt(content, fileName, keySelection.getKeyInfo(config), algorithm, disableMDC, scheduler, false);
  }

  /**
   * Decrypt with PGP
   *
   * @param config                   Module configuration.
   * @param content                  Message in ASCII armored format or binary.
   * @param fileName                 Filename hint for the decrypted data.
   * @param validateIfSignatureFound Optional parameter to enable validation of the decrypted message if it contains a signature.
   * @return                         The decrypted content
   */
  @MediaType(value = "application/octet-stream", strict = false)
  @Throws(DecryptionErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_INTENSIVE)
  public InputStream pgpDecrypt(@Config PgpConfiguration config,
                                @Content @Optional(defaultValue = "#[payload]") InputStream content,
                                @Optional String fileName,
                                @Optional(defaultValue = "false") @Summary("If the message being decrypted contains a signature, choose whether or not to validate the decrypted message against it") boolean validateIfSignatureFound) {
    // Decryption gets no scheduler. fileName is null when the parameter is not set.
    return new PgpEncrypter(config).decrypt(content, fileName, validateIfSignatureFound);
  }

  /**
   * Sign a PGP message.
   *
   * @param config            Module configuration.
   * @param content           Original content to be signed.
   * @param algorithm         Signature algorithm.
   * @param keySelection      Key to sign with.
   * @return                  Signed output stream.
   */
  @MediaType("text/plain")
  @Throws(SignatureErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_INTENSIVE)
  public InputStream pgpSign(@Config PgpConfiguration config,
                             @Content InputStream content,
                             @Optional(defaultValue = "SHA256") PgpSignatureAlgorithm algorithm,
                             @ParameterGroup(name = "Key selection") PgpKeySelection keySelection) {
    // Passing true produces an armored detached signature, while pgpSignBinary passes false for
    // raw packets.
    return new PgpSigner(config).sign(content, keySelection.getKeyInfo(config), algorithm, scheduler, true);
  }

  /**
   * Sign a PGP binary message.
   *
   * @param config            Module configuration.
   * @param content           Original content to be signed.
   * @param algorithm         Signature algorithm.
   * @param keySelection      Key to sign with.
   * @return                  Signed output stream.
   */
  @MediaType(value = "application/octet-stream", strict = false)
  @Throws(SignatureErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_INTENSIVE)
  public InputStream pgpSignBinary(@Config PgpConfiguration config,
                                   @Content InputStream content,
                                   @Optional(defaultValue = "SHA256") PgpSignatureAlgorithm algorithm,
                                   @ParameterGroup(name = "Key selection") PgpKeySelection keySelection) {
    return new PgpSigner(config).sign(content, keySelection.getKeyInfo(config), algorithm, scheduler, false);
  }

  /**
   * Verify the signature of a message. Fails if the signature is not valid.
   *
   * @param config            Module configuration.
   * @param value             Value with the signature to be validated.
   * @param expected          Expected signature. It can be in ASCII armored format or binary.
   */
  @Validator
  @Throws(ValidationErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_INTENSIVE)
  public void pgpValidate(@Config PgpConfiguration config,
                          @Optional(defaultValue = "#[payload]") InputStream value,
                          InputStream expected) {

    // Only a false result, meaning the signature does not match, is turned into VALIDATION here.
    // Lookup and parse failures are thrown by validate itself, for example MISSING_KEY when the
    // signer's public key is not in the keystore.
    boolean isVerified = new PgpSigner(config).validate(value, expected);
    if (!isVerified) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("PGP signature verification failed"),
                                CryptoErrors.VALIDATION);
    }
  }

  /**
   * Transforms a binary payload onto ASCII armored format
   *
   * @return Armored output stream
   */
  @MediaType("text/plain")
  @Throws(ParametersErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_INTENSIVE)
  public InputStream pgpBinaryToArmored(@Content InputStream content) {
    // This also hands over the scheduler, so it depends on start having run.
    return PgpTransformer.binaryToArmored(content, scheduler);
  }
  
  @Override
  public void start() throws MuleException {
    // Operations that pass the scheduler (encryption, signing and binary-to-armored) need start to
    // have run. Decrypt and validate never use it.
    scheduler = schedulerService.cpuIntensiveScheduler();
  }

  @Override
  public void stop() throws MuleException {
    // After stop the field stays null until the next start creates a fresh scheduler.
    scheduler.stop();
    scheduler = null;
  }

}
