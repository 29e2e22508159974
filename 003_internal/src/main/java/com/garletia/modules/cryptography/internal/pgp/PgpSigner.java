/*
 * Produces detached PGP signatures over a stream and checks them against the keystore's public
 * keys. sign rejects symmetric keys up front, builds a pipe and hands the real work to asyncSign
 * on the scheduler, returning the read end at once so the caller reads the signature while it is
 * being written. Errors on the scheduler thread reach the reader through input.fail. validate
 * decodes armored or binary signature data, finds the signer's public key by key ID, feeds the
 * value through loadSignatureToValidate and returns the verify result. Both paths pass
 * ModuleExceptions through unchanged and wrap any other failure with the SIGNATURE or VALIDATION
 * error type.
 */
package com.garletia.modules.cryptography.internal.pgp;

import com.garletia.modules.cryptography.api.pgp.config.PgpKeyInfo;
import com.garletia.modules.cryptography.api.pgp.config.PgpSignatureAlgorithm;
import com.garletia.modules.cryptography.internal.FipsUtils;
import com.garletia.modules.cryptography.internal.WrappedErrorPipedInputStream;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.pgp.config.PgpConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.shaded.bcpg.ArmoredOutputStream;
import org.bouncycastle.shaded.bcpg.BCPGOutputStream;
import org.bouncycastle.shaded.openpgp.PGPCompressedData;
import org.bouncycastle.shaded.openpgp.PGPException;
import org.bouncycastle.shaded.openpgp.PGPObjectFactory;
import org.bouncycastle.shaded.openpgp.PGPPrivateKey;
import org.bouncycastle.shaded.openpgp.PGPPublicKey;
import org.bouncycastle.shaded.openpgp.PGPSignature;
import org.bouncycastle.shaded.openpgp.PGPSignatureGenerator;
import org.bouncycastle.shaded.openpgp.PGPSignatureList;
import org.bouncycastle.shaded.openpgp.PGPUtil;
import org.bouncycastle.shaded.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.shaded.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.shaded.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.extension.api.exception.ModuleException;

public class PgpSigner {

    private PgpConfiguration config;

    private static final String PGP_SIGNATURE_ERROR_MESSAGE = "Could not sign with PGP";
    /**
     * 65536 bytes, the chunk size used both when signing and when verifying.
     */
    private static final int BUFFER_SIZE = 1 << 16;

    public PgpSigner(PgpConfiguration config) {
        this.config = config;
    }

    /**
     * Sign message
     * @param messageStream input stream
     * @param keyInfo private-key selector used for signature operation
     * @param algorithm to be used for the signature creation
     * @param scheduler scheduler that runs the signing in the background
     * @param armoredTransform whether the signature is written ASCII armored
     * @return stream with the generated signature
     */
    public InputStream sign(InputStream messageStream, PgpKeyInfo keyInfo, PgpSignatureAlgorithm algorithm, Scheduler scheduler, Boolean armoredTransform) {
        try {
            // Checked before any pipe or task exists, so a symmetric key fails on the caller's
            // thread with a KEY error instead of through the stream.
            if (keyInfo.isSymmetric()) {
                throw new ModuleException(I18nMessageFactory.createStaticMessage("PGP signing is only possible with asymmetric keys"), CryptoErrors.KEY);
            }

            WrappedErrorPipedInputStream input = new WrappedErrorPipedInputStream();
            PipedOutputStream outputStream = new PipedOutputStream(input);
            // Both sinks are built over the same pipe so asyncSign can write to either one;
            // armoredTransform picks which.
            BCPGOutputStream bcpgOutputStream = new BCPGOutputStream(outputStream);
            OutputStream armoredOutputStream = new ArmoredOutputStream(bcpgOutputStream);

            // The value asyncSign returns is discarded; the task's only output is what it writes
            // into the pipe, and reads on the returned stream block until that data arrives.
            scheduler.submit(() -> asyncSign(messageStream, keyInfo, algorithm, armoredTransform, armoredOutputStream, bcpgOutputStream, input));

            return input;
        } catch (ModuleException e) {
            throw e;
        } catch (Throwable e) {
            throw new ModuleException(I18nMessageFactory.createStaticMessage(PGP_SIGNATURE_ERROR_MESSAGE), CryptoErrors.SIGNATURE, e);
        }
    }

    private InputStream asyncSign(InputStream messageStream, PgpKeyInfo keyInfo, PgpSignatureAlgorithm algorithm, Boolean armoredTransform, OutputStream armoredOutputStream, BCPGOutputStream bcpgOutputStream, WrappedErrorPipedInputStream input) {
        try {
            // The private key is decrypted here on the scheduler thread, so a missing key or
            // passphrase shows up on the reader's side of the pipe, not as an exception from sign.
            PGPPrivateKey pgpPrivateKey = keyInfo.getPrivateKey(config.getKeystore());

            int keyAlgorithm = pgpPrivateKey.getPublicKeyPacket().getAlgorithm();
            // The signer needs the key's own public-key algorithm together with the hash
            // algorithm's numeric ID.
            JcaPGPContentSignerBuilder contentSignerBuilder = new JcaPGPContentSignerBuilder(keyAlgorithm, algorithm.getNumericId());

            // A provider is set only when FipsUtils supplies one; otherwise the builder keeps its
            // default.
            FipsUtils.getBcSecurityProviderIfApplicable().ifPresent(contentSignerBuilder::setProvider);

            PGPSignatureGenerator signatureGenerator = new PGPSignatureGenerator(contentSignerBuilder);
            // BINARY_DOCUMENT signs the exact bytes with no line-ending normalization, so the
            // verifier must feed the same bytes.
            signatureGenerator.init(PGPSignature.BINARY_DOCUMENT, pgpPrivateKey);

            int len;
            byte[] buf = new byte[BUFFER_SIZE];
            // Reads until end of stream; an empty message still yields a valid signature over zero
            // bytes.
            while ((len = messageStream.read(buf)) >= 0) {
                signatureGenerator.update(buf, 0, len);
            }

            // Only the signature packet is written, not the message, so the output is a detached
            // signature.
            signatureGenerator.generate().encode(armoredTransform ? armoredOutputStream : bcpgOutputStream);
        } catch (ModuleException e) {
            // Runs on the scheduler, so the error has to reach the reader through the stream
            input.fail(e);
            return input;
        } catch (Exception e) {
            input.fail(new ModuleException(I18nMessageFactory.createStaticMessage(PGP_SIGNATURE_ERROR_MESSAGE), CryptoErrors.SIGNATURE, e));
            return input;
        } finally {
            // The armored stream is closed before the packet stream so any armor trailer is
            // written before the pipe closes, and closing the pipe is what ends the reader's
            // stream.
            IOUtils.closeQuietly(armoredOutputStream);
            IOUtils.closeQuietly(bcpgOutputStream);
        }

        return input;
    }

    /**
     * Verifies the signature of an message
     *
     * @param valueInputStream value to be verified
     * @param expectedSignatureStream expected signature stream. It can be in ASCII armored format or binary.
     * @return true if the signature is valid
     */
    public boolean validate(InputStream valueInputStream, InputStream expectedSignatureStream) {
        try {
            // The decoder stream detects ASCII armor, so armored and binary signatures both go
            // through the same path.
            InputStream sigInputStream = PGPUtil.getDecoderStream(expectedSignatureStream);
            PGPObjectFactory pgpObjFactory = new JcaPGPObjectFactory(sigInputStream);

            Object obj = pgpObjFactory.nextObject();
            PGPSignatureList pgpSigList;
            // A compressed packet is unwrapped once; if the first object found is not a signature
            // list, the cast fails and the error is reported as a VALIDATION failure.
            if (obj instanceof PGPCompressedData) {
                PGPCompressedData c1 = (PGPCompressedData) obj;
                pgpObjFactory = new PGPObjectFactory(c1.getDataStream(), null);
                pgpSigList = (PGPSignatureList) pgpObjFactory.nextObject();
            } else {
                pgpSigList = (PGPSignatureList) obj;
            }

            // Only the first signature is checked; its key ID selects the public key, and an
            // unknown ID raises the keystore's missing-key error unchanged.
            PGPSignature sig = pgpSigList.get(0);
            PGPPublicKey pubKey = config.getKeystore().getPublicKey(sig.getKeyID());

            try {
                loadSignatureToValidate(sig, pubKey, valueInputStream);
            } catch (ModuleException e) {
                throw e;
            } catch (Exception e) {
                throw new ModuleException(I18nMessageFactory.createStaticMessage("PGP signature verification failed"), CryptoErrors.VALIDATION, e);
            }

            sigInputStream.close();

            // A signature that does not match returns false rather than throwing, so callers
            // decide how to report it.
            return sig.verify();
        } catch (ModuleException e) {
            throw e;
        } catch (Exception e) {
            throw new ModuleException(I18nMessageFactory.createStaticMessage("PGP signature verification failed"), CryptoErrors.VALIDATION, e);
        }
    }

    /**
     * Initializes the signature for verification and feeds it the data to validate.
     *
     * @return the loaded signature
     */
    private PGPSignature loadSignatureToValidate(PGPSignature sig, PGPPublicKey pubKey, InputStream dataStream)
            throws PGPException, IOException {
        JcaPGPContentVerifierBuilderProvider verifierBuilderProvider = new JcaPGPContentVerifierBuilderProvider();
        FipsUtils.getBcSecurityProviderIfApplicable().ifPresent(verifierBuilderProvider::setProvider);

        // init must come before any update, or the data fed below is not tied to this key.
        sig.init(verifierBuilderProvider, pubKey);

        int len;
        byte[] buf = new byte[BUFFER_SIZE];
        while ((len = dataStream.read(buf)) >= 0) {
            sig.update(buf, 0, len);
        }
        return sig;
    }

}
