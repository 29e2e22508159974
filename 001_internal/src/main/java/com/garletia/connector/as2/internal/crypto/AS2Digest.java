/*
 * Computes a message digest over content as it is read. Callers set the content, algorithm and
 * FIPS flag, then call initialise, which resolves the algorithm, validates it and builds a
 * DigestingInputStream over the content that is handed this object. The provider's digest is
 * wrapped in OneShotDigest, an inner class that shares the hash field, so the first doFinal caches
 * the result and later updates and doFinal calls reuse it. getHash forces that doFinal if nothing
 * is cached yet, and a hash given to setHash overrides any further computation.
 */
package com.garletia.connector.as2.internal.crypto;

import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.error.exception.FipsComplianceException;
import com.garletia.connector.as2.internal.utils.AS2FipsUtil;

import java.io.InputStream;

import org.bouncycastle.shaded.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.shaded.crypto.Digest;
import org.bouncycastle.shaded.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.shaded.operator.OperatorCreationException;
import org.bouncycastle.shaded.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.shaded.operator.bc.BcDigestProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AS2Digest is an abstraction to Operator API
 */
public class AS2Digest {

  private static final Logger LOGGER = LoggerFactory.getLogger(AS2Digest.class);

  /**
   * SHA1 is used unless withAlgorithm is called before initialise.
   */
  private HashAlgorithm algorithm = HashAlgorithm.SHA1;

  private InputStream content;
  private Digest digest;
  private byte[] hash;
  private DigestingInputStream digestingInputStream;
  private BcDigestProvider digestProvider = BcDefaultDigestProvider.INSTANCE;
  private boolean forceAlgorithmFipsValidation = false;


  /**
   * Must follow withContent and withAlgorithm, because the identifier, the digest and the
   * DigestingInputStream are all fixed here. Operator or FIPS failures are rethrown as
   * AS2ExtensionException.
   */
  public AS2Digest initialise() {
    LOGGER.trace("Initialising the message digest...");
    DefaultDigestAlgorithmIdentifierFinder finder = new DefaultDigestAlgorithmIdentifierFinder();
    AlgorithmIdentifier id = finder.find(algorithm.algorithm());
    LOGGER.debug(String.format("Algorithm Identifier into AS2Digest is: %s", id));
    try {
      AS2FipsUtil.validateAlgorithm(algorithm, forceAlgorithmFipsValidation);
      digest = new OneShotDigest(digestProvider.get(id));
    } catch (OperatorCreationException | FipsComplianceException e) {
      throw new AS2ExtensionException("An error occurred when initialising the message digest", e);
    }

    digestingInputStream = new DigestingInputStream(content, this);
    LOGGER.trace("Finished initialise the message digest...");
    return this;
  }

  public DigestingInputStream getDigestingInputStream() {
    return digestingInputStream;
  }

  /**
   * Needs initialise first, since digest is null until then. The scratch array is thrown away; the
   * result comes back through the hash field that OneShotDigest.doFinal fills.
   */
  public byte[] getHash() {
    if (hash == null) {
      LOGGER.debug("Calling doFinal method.");
      digest.doFinal(new byte[digest.getDigestSize()], 0);
    }

    LOGGER.debug("Returning hash");
    return hash;
  }

  public String getAlgorithmForheader() {
    return algorithm.getAlgorithmForheader();
  }

  public AS2Digest withContent(InputStream content) {
    this.content = content;
    return this;
  }

  public AS2Digest withAlgorithm(HashAlgorithm algorithm) {
    this.algorithm = algorithm;
    return this;
  }

  public AS2Digest forceAlgorithmFipsValidation(boolean forceAlgorithmFipsValidation) {
    this.forceAlgorithmFipsValidation = forceAlgorithmFipsValidation;
    return this;
  }

  public HashAlgorithm getAlgorithm() {
    return algorithm;
  }

  Digest getDigest() {
    return digest;
  }

  /**
   * Once set, OneShotDigest ignores updates, and doFinal copies this value out instead of
   * computing one.
   */
  public void setHash(byte[] hashToUse) {
    hash = hashToUse;
  }

  /**
   * One shot digest: computes the hash once and returns the cached value afterwards
   */
  private class OneShotDigest implements Digest {

    private final Digest wrappedDigest;

    /**
     * Stays 0 if the hash was supplied through setHash before any doFinal.
     */
    private int doFinalReturnValue;

    public OneShotDigest(Digest wrappedDigest) {
      this.wrappedDigest = wrappedDigest;
    }

    @Override
    public String getAlgorithmName() {
      return wrappedDigest.getAlgorithmName();
    }

    @Override
    public int getDigestSize() {
      if (hash == null) {
        return wrappedDigest.getDigestSize();
      }
      return hash.length;
    }

    @Override
    public void update(byte in) {
      if (hash == null) {
        wrappedDigest.update(in);
      }
    }

    @Override
    public void update(byte[] in, int inOff, int len) {
      if (hash == null) {
        wrappedDigest.update(in, inOff, len);
      }
    }

    @Override
    public int doFinal(byte[] out, int outOff) {
      if (hash == null) {
        LOGGER.debug("Into doFinal process, Hash had null value");
        // Copying stops at the end of out, so if out holds fewer than size bytes after outOff, the
        // rest of hash stays zero.
        hash = new byte[wrappedDigest.getDigestSize()];
        doFinalReturnValue = wrappedDigest.doFinal(out, outOff);
        // Cache the computed digest, read from out starting at outOff
        for (int i = 0, j = outOff; i < hash.length && j < out.length; i++, j++) {
          hash[i] = out[j];
        }
      } else {
        LOGGER.debug("Setting Out parameter with Hash value.");
        for (int i = 0, j = outOff; i < hash.length && j < out.length; i++, j++) {
          out[j] = hash[i];
        }
      }

      LOGGER.debug("Returning doFinal Value.");
      return doFinalReturnValue;
    }

    /**
     * Leaves the wrapped digest and the cached hash untouched, so doFinal keeps returning the
     * cached hash.
     */
    @Override
    public void reset() {
      // Nothing is needed
    }
  }
}
