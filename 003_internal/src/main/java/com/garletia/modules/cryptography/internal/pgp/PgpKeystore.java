package com.garletia.modules.cryptography.internal.pgp;

import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.pgp.config.PgpAsymmetricKeyIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bouncycastle.shaded.openpgp.PGPException;
import org.bouncycastle.shaded.openpgp.PGPObjectFactory;
import org.bouncycastle.shaded.openpgp.PGPPrivateKey;
import org.bouncycastle.shaded.openpgp.PGPPublicKey;
import org.bouncycastle.shaded.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.shaded.openpgp.PGPSecretKey;
import org.bouncycastle.shaded.openpgp.PGPSecretKeyRing;
import org.bouncycastle.shaded.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.shaded.openpgp.PGPUtil;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Keystore for storing PGP keys and passphrases.
 */
public class PgpKeystore {

    /**
     * All maps are keyed by the 64-bit key ID from getKeyID(), which this class calls a
     * fingerprint. publicKeyMap, privateKeyMap and principalMap are filled only by the
     * constructor, and passPhrasesMap is the only map changed afterwards.
     */
    private Map<Long, PGPPublicKey> publicKeyMap = new HashMap<>();
    private Map<Long, PGPSecretKey> privateKeyMap = new HashMap<>();
    private Map<String, Long> principalMap = new HashMap<>();
    private Map<Long, String> fingerprintToPrincipalMap;
    private Map<Long, String> passPhrasesMap = new HashMap<>();

    /**
     * Create a keystore instance with certain public and private keyrings. Both keyrings are optional.
     *
     * Keyrings are identified by a resource path.
     *
     * @param publicKeyring public keyring path
     * @param privateKeyring private keyring path
     */
    public PgpKeystore(String publicKeyring, String privateKeyring) {
        fingerprintToPrincipalMap = new HashMap<>();

        // Either keyring may be null. With both null the keystore is empty, and every key lookup
        // fails with MISSING_KEY.
        if (publicKeyring != null) {
            readPublicKeys(publicKeyring);
        }
        if (privateKeyring != null) {
            readPrivateKeys(privateKeyring);
        }
        // This must run after both keyrings are read so that principals from either ring are
        // reversed. When several principals share one key ID, only one survives in
        // fingerprintToPrincipalMap, and which one depends on HashMap iteration order.
        reversePrincipalMap();
    }

    /**
     * Populate the {@code fingerprintToPrincipalMap} - should be invoked once {@code publicKeyMap} and {@code privateKeyMap} are loaded.
     */
    private void reversePrincipalMap() {
        principalMap.forEach((principal, fingerprint) -> fingerprintToPrincipalMap.put(fingerprint, principal));
    }

    /**
     * Register a passphrase for a certain key. If there is an existing passphrase for the key, it is overwritten with the supplied one.
     * Invocation of this method requires that there is a private key for the supplied fingerprint.
     *
     * @param fingerprint fingerprint of the key
     * @param passPhrase passphrase to register
     */
    public void registerPassphrase(Long fingerprint, String passPhrase) {
        // Validate that there is a private key for that fingerprint
        getPrivateKey(fingerprint);

        // The passphrase is stored without being tried against the key. A wrong one fails only
        // later, in decryptPrivateKey.
        passPhrasesMap.put(fingerprint, passPhrase);
    }

    /**
     * Returns the principal associated to the given fingerprint
     */
    public String getPrincipalFromFingerprint(Long fingerprint) {
        return fingerprintToPrincipalMap.get(fingerprint);
    }

    /**
     * Returns the fingerprint associated to the given principal
     */
    public Long getFingerprintFromPrincipal(String principal) {
        return principalMap.get(principal);
    }

    /**
     * Returns the fingerprint for the given identifier
     */
    public Long getFingerprintFromIdentifier(PgpAsymmetricKeyIdentifier keyIdentifier) {
        return keyIdentifier.getFingerprint(this);
    }

    /**
     * Get public key from the keystore for a given fingerprint.
     * @param keyFingerprint key fingerprint
     *
     * @throws ModuleException if the key is not found
     */
    public PGPPublicKey getPublicKey(Long keyFingerprint) {
        PGPPublicKey key = publicKeyMap.get(keyFingerprint);
        if (key == null) {
            I18nMessage message = I18nMessageFactory.createStaticMessage(
                    String.format("Public key with fingerprint '%s' was not found", PgpEncrypter.formatKeyFingerprint(keyFingerprint)));
            throw new ModuleException(message, CryptoErrors.MISSING_KEY);
        }
        return key;
    }

    /**
     * Returns true if there is a private key stored for a given a fingerprint
     */
    public boolean hasPrivateKey(Long fingerprint) {
        // This is the non-throwing counterpart of getPrivateKey, for callers that branch on
        // whether a key is present.
        return privateKeyMap.get(fingerprint) != null;
    }

    /**
     * Get private key from the keystore for a given keyId. This method is internal and
     * should only be used locally to access the key for certain operations that require
     * it.
     *
     * @param keyFingerprint key fingerprint
     *
     * @throws ModuleException if the key is not found
     */
    public PGPSecretKey getPrivateKey(Long keyFingerprint) {
        PGPSecretKey key = privateKeyMap.get(keyFingerprint);
        if (key == null) {
            I18nMessage message = I18nMessageFactory.createStaticMessage(
                    String.format("Private key with fingerprint '%s' was not found", PgpEncrypter.formatKeyFingerprint(keyFingerprint)));
            throw new ModuleException(message, CryptoErrors.MISSING_KEY);
        }
        return key;
    }

    /**
     * Get decrypted private key from the keystore for a given fingerprint. The private key is stored encrypted
     * by passphrase, so if the user passphrase is not provided, then the module
     * searches for a pre-registered one.
     *
     * @param fingerprint key fingerprint
     * @param passphrase user provided passphrase
     *
     * @throws ModuleException if the key is not found or if provided passphrase is not valid
     */
    public PGPPrivateKey decryptPrivateKey(Long fingerprint, Optional<String> passphrase) {
        // The key is looked up first, so a missing key is reported as MISSING_KEY before any
        // passphrase check.
        PGPSecretKey encryptedKey = getPrivateKey(fingerprint);

        // An explicit passphrase always wins, and the registered one is used only when the
        // Optional is empty. If neither source gives one, the call fails with PASSPHRASE without
        // attempting decryption.
        String passphraseText = passphrase.orElseGet(() -> passPhrasesMap.get(fingerprint));
        if (passphraseText == null) {
            I18nMessage message = I18nMessageFactory.createStaticMessage("Passphrase not available for key " + PgpEncrypter.formatKeyFingerprint(fingerprint));
            throw new ModuleException(message, CryptoErrors.PASSPHRASE);
        }
        try {
            // This is the only point where a passphrase is checked against the key, so a wrong one
            // surfaces here as PASSPHRASE.
            return encryptedKey.extractPrivateKey(PgpEncrypter.PBE_SECRET_KEY_DECRYPTOR_BUILDER.build(passphraseText.toCharArray()));
        } catch (PGPException e) {
            I18nMessage message = I18nMessageFactory.createStaticMessage("Passphrase is not valid for key " + PgpEncrypter.formatKeyFingerprint(fingerprint));
            throw new ModuleException(message, CryptoErrors.PASSPHRASE, e);
        }
    }

    /**
     * Get the decrypted private key from the keystore for a given fingerprint.
     * This method looks for a pre-registered password to decrypt the private key,
     * which means that if there is no pre-registered password, it will throw an exception.
     *
     * @param fingerprint key fingerprint
     * @throws ModuleException if the key is not found or a valid passphrase has not been pre-registered
     */
    public PGPPrivateKey decryptPrivateKey(Long fingerprint) {
        return decryptPrivateKey(fingerprint, Optional.empty());
    }

    /**
     * Read public keys from keyring and store them in {@code publicKeyMap}.
     * Read failures are rethrown as {@link MuleRuntimeException}.
     */
    private void readPublicKeys(String publicKeyring) {
        try (InputStream inputStream = IOUtils.getResourceAsStream(publicKeyring, getClass())) {
            // A resource path that cannot be found fails construction with this message instead of
            // failing later on a null stream.
            Preconditions.checkArgument(inputStream != null, () -> String.format("Public PGP keyring '%s' does not exist", publicKeyring));
            PGPPublicKeyRingCollection publicKeys = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(inputStream),
                                                                                   PgpEncrypter.KEY_FINGERPRINT_CALCULATOR);
            inputStream.close();

            publicKeys.getKeyRings().forEachRemaining(keyRing -> // PGPPublicKeyRing
                    keyRing.getPublicKeys().forEachRemaining(key -> { // PGPPublicKey
                        publicKeyMap.put(key.getKeyID(), key);

                        key.getUserIDs().forEachRemaining(principal -> {
                            // A principal already bound to the same key ID is accepted again, and
                            // only a different key ID fails. The stored Long is unboxed, so values
                            // are compared, not references. This IllegalArgumentException is not
                            // caught below and leaves the constructor unwrapped.
                            if (principalMap.containsKey(principal) && key.getKeyID() != principalMap.get(principal)) {
                                throw new IllegalArgumentException(String.format("Principal '%s' appears more than once "
                                                                         + "in different keys (%s and %s)", principal,
                                                                         key.getKeyID(),
                                                                         principalMap.get(principal)));
                            }

                            principalMap.put(principal, key.getKeyID());
                        });
                    }));

        } catch (IOException | PGPException e) {
            // I/O and parse errors both leave the constructor wrapped as MuleRuntimeException.
            throw new MuleRuntimeException(e);
        }
    }

    /**
     * Read private keys from keyring and store them in {@code privateKeyMap}.
     */
    private void readPrivateKeys(String privateKeyring) {
        PGPSecretKeyRingCollection privateKeys = readPGPSecretKeyRingCollection(privateKeyring);

        privateKeys.getKeyRings().forEachRemaining(keyRing -> // PGPSecretKeyRing
                keyRing.getSecretKeys().forEachRemaining(key -> { // PGPSecretKey
                    // A key ID seen twice silently overwrites the earlier entry. Only principals
                    // are checked for clashes.
                    privateKeyMap.put(key.getKeyID(), key);
                    key.getUserIDs().forEachRemaining(principal -> {
                        // This runs after readPublicKeys. A principal already seen in the public
                        // ring must resolve to the same key ID here, as with one key pair present
                        // in both rings, and a different ID aborts construction.
                        if (principalMap.containsKey(principal) && key.getKeyID() != principalMap.get(principal)) {
                            throw new IllegalArgumentException(String.format("Principal '%s' appears more than once "
                                                                      + "in different keys (%s and %s)", principal,
                                                                      key.getKeyID(),
                                                                      principalMap.get(principal)));
                        }

                        principalMap.put(principal, key.getKeyID());
                    });
                }));
    }

    /**
     * Uses a {@link PGPObjectFactory} instead of the built-in stream constructor for {@link PGPSecretKeyRingCollection},
     * keeping only the secret key rings found in the keyring.
     */
    private PGPSecretKeyRingCollection readPGPSecretKeyRingCollection(String privateKeyringPath) {
        try (InputStream inputStream = IOUtils.getResourceAsStream(privateKeyringPath, getClass())) {
            Preconditions.checkArgument(inputStream != null,
                          () -> String.format("Private PGP keyring '%s' does not exist", privateKeyringPath));
            PGPObjectFactory pgpFact = new PGPObjectFactory(PGPUtil.getDecoderStream(inputStream),
                                                            PgpEncrypter.KEY_FINGERPRINT_CALCULATOR);

            List<PGPSecretKeyRing> secretRings = new ArrayList<>();

            // Skipping every object that is not a secret key ring lets a file that also holds
            // public rings or other packets still load. A file with no secret rings yields an
            // empty collection and no private keys, not an error.
            for (Object obj : pgpFact) {
                if (!(obj instanceof PGPSecretKeyRing)) {
                    continue;
                }
                secretRings.add((PGPSecretKeyRing) obj);
            }
            return new PGPSecretKeyRingCollection(secretRings);
        } catch (IOException e) {
            throw new MuleRuntimeException(e);
        }

    }

}
