/*
 * Holds the "pgp" configuration shared by the PGP operations: two optional embedded keyring paths
 * and a list of key descriptions. initialise builds the keystore from the keyrings and indexes
 * each key description by its key id. For asymmetric entries it also resolves the key identifier
 * to a fingerprint, failing if that key is absent, and registers any passphrase under the
 * fingerprint. Operations then look up descriptions by id and use the shared keystore, so both
 * lookups depend on initialise having run first.
 */
package com.garletia.modules.cryptography.internal.pgp.config;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.api.pgp.config.PgpAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.pgp.config.PgpKeyInfo;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.pgp.PgpKeystore;
import com.garletia.modules.cryptography.internal.pgp.PgpOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.model.display.PathModel;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Path;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * This class represents an extension configuration, values set in this class are commonly used across multiple
 * operations since they represent something core from the extension.
 */
@Configuration(name = "pgp")
@Operations(PgpOperations.class)
public class PgpConfiguration implements Initialisable
{

    /**
     * May be left unset, in which case null is passed to the keystore constructor.
     */
    @Parameter
    @Optional
    @Path(type = PathModel.Type.FILE, location = PathModel.Location.EMBEDDED)
    String publicKeyring;

    @Parameter
    @Optional
    @Path(type = PathModel.Type.FILE, location = PathModel.Location.EMBEDDED)
    String privateKeyring;

    /**
     * NullSafe gives an empty list when nothing is configured, so initialise can iterate without a
     * null check.
     */
    @Parameter
    @NullSafe
    @Optional
    List<PgpKeyInfo> pgpKeyInfos;

    private PgpKeystore pgpKeystore;

    /**
     * Filled in initialise and keyed by key id. With duplicate ids, the later entry replaces the
     * earlier one in the map, but each entry's passphrase is still registered.
     */
    private Map<String, PgpKeyInfo> keyInfoMap;

    @Override
    public void initialise() throws InitialisationException
    {
        keyInfoMap = new HashMap<>();

        try
        {
            pgpKeystore = new PgpKeystore(publicKeyring, privateKeyring);

            // A RuntimeException from this lambda reaches the outer catch and stops
            // initialisation. Entries processed before it stay in the map.
            pgpKeyInfos.forEach(keyInfo -> {
                keyInfoMap.put(keyInfo.getKeyId(), keyInfo);

                if (keyInfo instanceof PgpAsymmetricKeyInfo) {
                    PgpAsymmetricKeyInfo asymmetricKeyInfo = (PgpAsymmetricKeyInfo) keyInfo;
                    // A null fingerprint means the identified key is not present in the loaded
                    // keyrings.
                    Long fingerprint = pgpKeystore.getFingerprintFromIdentifier(asymmetricKeyInfo.getKeyIdentifier());

                    if (fingerprint == null) {
                        throw new RuntimeException(asymmetricKeyInfo.getKeyIdentifier().toString() + " was not found");
                    }

                    // Keys without a passphrase are left unregistered in the keystore.
                    if (asymmetricKeyInfo.getPassphrase() != null) {
                        pgpKeystore.registerPassphrase(fingerprint, asymmetricKeyInfo.getPassphrase());
                    }
                }
            });
        }
        catch (Exception e)
        {
            throw new InitialisationException(e, this);
        }
    }

    /**
     * Returns the description registered under keyId, or raises a MISSING_KEY error when none
     * exists.
     */
    public PgpKeyInfo getKeyInfoFromId(String keyId)
    {
        PgpKeyInfo keyInfo = keyInfoMap.get(keyId);
        if (keyInfo == null) {
            throw new ModuleException(createStaticMessage(String.format("Key with keyId '%s' was not found", keyId)), CryptoErrors.MISSING_KEY);
        }
        return keyInfo;
    }

    /**
     * Returns null until initialise has run.
     */
    public PgpKeystore getKeystore() {
        return pgpKeystore;
    }
}
