/*
 * Exercises the PGP operations end to end. Data is encrypted or signed through PgpOperations, then
 * read back through its own decrypt and validate operations or directly through the BouncyCastle
 * classes. Each test gets a fresh PgpOperations, started over a scheduler service that forwards to
 * a cached thread pool, and a configuration initialised over the keyrings in the test resources. A
 * test rebuilds the configuration when it needs a different passphrase or key list. Failures are
 * checked by the type of the ModuleException thrown.
 */
package com.garletia.modules.cryptography.internal.pgp;

import static com.garletia.modules.cryptography.api.pgp.config.PgpEncryptionAlgorithm.AES_256;
import static com.garletia.modules.cryptography.api.pgp.config.PgpEncryptionAlgorithm.CAST5;
import static com.garletia.modules.cryptography.api.pgp.config.PgpSignatureAlgorithm.SHA256;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.modules.cryptography.api.pgp.config.PgpAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.pgp.config.PgpKeyInfo;
import com.garletia.modules.cryptography.api.pgp.config.PgpKeySelection;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.pgp.config.PgpAsymmetricKeyIdentifier;
import com.garletia.modules.cryptography.internal.pgp.config.PgpConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bouncycastle.shaded.bcpg.ArmoredInputStream;
import org.bouncycastle.shaded.bcpg.HashAlgorithmTags;
import org.bouncycastle.shaded.openpgp.PGPCompressedData;
import org.bouncycastle.shaded.openpgp.PGPEncryptedDataList;
import org.bouncycastle.shaded.openpgp.PGPOnePassSignature;
import org.bouncycastle.shaded.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.shaded.openpgp.PGPPrivateKey;
import org.bouncycastle.shaded.openpgp.PGPPublicKey;
import org.bouncycastle.shaded.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.shaded.openpgp.PGPUtil;
import org.bouncycastle.shaded.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.shaded.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * The PGP jobs through {@link PgpOperations}, set up as the host does: configuration fields set by reflection,
 * {@code initialise()}, the scheduler service injected and {@code start()}. Keys: Alice (signing primary key and an
 * encryption subkey, passphrase "alicepass", private keyring) and Bob (public keyring only), made with gpg.
 */
class PgpOperationsTest {

  /**
   * Principal of the signing key. A key info naming it is resolved through
   * getFingerprintFromPrincipal, because its fingerprint field stays null.
   */
  private static final String ALICE = "Alice <alice@example.com>";
  /**
   * Hex key id of the encryption subkey. PgpAsymmetricKeyIdentifier parses it with
   * Long.parseUnsignedLong(..., 16), so an id with the top bit set still fits in a long without
   * overflow.
   */
  private static final String ALICE_ENCRYPTION_SUBKEY = "6498469B9CE13F53";
  /**
   * Two lines, each ending in a newline, so the byte-for-byte comparisons would also catch any
   * change to line endings.
   */
  private static final byte[] DATA = "Attack at dawn.\nRetreat at dusk.\n".getBytes(UTF_8);

  /**
   * Static, so JUnit shares one temporary directory across all tests; config() rewrites
   * secring.gpg in it on every call.
   */
  @TempDir
  static Path dir;

  /**
   * Backs the scheduler handed to PgpOperations. JUnit creates one instance per test method by
   * default, so each test gets its own pool.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private PgpOperations operations;
  private PgpConfiguration config;

  @BeforeEach
  void setUp() throws Exception {
    // SchedulerService is used here as a functional interface whose only abstract method returns a
    // Scheduler. The proxy maps stop to shutdownNow. Every other call is invoked on the executor,
    // which works only for methods declared by an interface the executor implements.
    SchedulerService schedulerService = () -> (Scheduler) Proxy
        .newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Scheduler.class},
                          (proxy, method, args) -> method.getName().equals("stop") ? executor.shutdownNow()
                              : method.invoke(executor, args));
    operations = set(new PgpOperations(), "schedulerService", schedulerService);
    operations.start();
    // Default configuration: the right passphrase and only the three keys that config() appends.
    config = config("alicepass", new ArrayList<>());
  }

  @AfterEach
  void tearDown() throws Exception {
    operations.stop();
  }

  @Test
  void encryptArmoredDecrypts() throws Exception {
    // Each round trip runs with the modification detection code both on and off, and decryption
    // must accept both.
    for (boolean disableMDC : new boolean[] {false, true}) {
      String armored = new String(read(operations.pgpEncrypt(config, in(DATA), AES_256, "f.txt", key("alice-enc"),
                                                             disableMDC)), UTF_8);
      assertTrue(armored.startsWith("-----BEGIN PGP MESSAGE-----"), armored);
      assertArrayEquals(DATA, decrypt(armored.getBytes(UTF_8), false));
    }
  }

  @Test
  void encryptBinaryDecrypts() throws Exception {
    for (boolean disableMDC : new boolean[] {false, true}) {
      byte[] encrypted = read(operations.pgpEncryptBinary(config, in(DATA), CAST5, "f.txt", key("alice-enc"), disableMDC));
      // A binary OpenPGP packet starts with a byte whose top bit is set. Armor starts with the
      // ASCII '-' (0x2D), whose top bit is clear.
      assertTrue((encrypted[0] & 0x80) != 0, "starts with a packet tag, not armor");
      assertArrayEquals(DATA, decrypt(encrypted, false));
    }
  }

  @Test
  void encryptAndSignDecryptsCheckingTheSignature() throws Exception {
    for (boolean disableMDC : new boolean[] {false, true}) {
      byte[] encrypted = read(operations.pgpEncryptAndSign(config, in(DATA), AES_256, "f.txt", key("alice-enc"),
                                                           key("alice"), disableMDC));
      assertArrayEquals(DATA, decrypt(encrypted, true));
      // pgpEncryptAndSign takes no hash algorithm, so this assertion pins the hash of its one-pass
      // signature to SHA-256.
      assertEquals(HashAlgorithmTags.SHA256, onePassSignatureOf(encrypted).getHashAlgorithm());
    }
  }

  @Test
  void decryptKeepsDataPastTheInMemoryLimit() throws Exception {
    // 215515 reads of 1024 bytes: the last one takes the buffered data past its in-memory limit
    byte[] large = new byte[215515 * 1024];
    // The last byte is non-zero, so a lost or zero-filled tail of the output fails the comparison.
    large[large.length - 1] = 1;
    byte[] encrypted = read(operations.pgpEncryptBinary(config, in(large), AES_256, "f", key("alice-enc"), false));
    assertArrayEquals(large, decrypt(encrypted, false));
  }

  @Test
  void decryptRejectsASignatureMadeWithAnotherKey() throws Exception {
    // Signs with the encryption subkey's private key but names Alice's primary key as the signer
    PgpKeyInfo forged = new PgpKeyInfo() {

      // Declared asymmetric with no public key, since this key info is only used to sign.
      @Override
      public boolean isSymmetric() {
        return false;
      }

      @Override
      public PGPPublicKey getPublicKey(PgpKeystore keystore) {
        return null;
      }

      @Override
      public PGPPrivateKey getPrivateKey(PgpKeystore keystore) {
        // Unlocks the private key material of the encryption subkey, using the passphrase of the
        // configured key infos.
        PGPPrivateKey subkey = keystore.decryptPrivateKey(Long.parseUnsignedLong(ALICE_ENCRYPTION_SUBKEY, 16));
        PGPPublicKey primary = keystore.getPublicKey(keystore.getFingerprintFromPrincipal(ALICE));
        // Combines the primary key's id and public key packet with the subkey's secret material.
        // The signature therefore names the primary key but does not verify against it.
        return new PGPPrivateKey(primary.getKeyID(), primary.getPublicKeyPacket(), subkey.getPrivateKeyDataPacket());
      }
    };
    set(forged, "keyId", "forged");
    // The forged key info goes first and config() appends the other three, so the list must be
    // mutable.
    config = config("alicepass", new ArrayList<>(List.of(forged)));
    byte[] encrypted = read(operations.pgpEncryptAndSign(config, in(DATA), AES_256, "f.txt", key("alice-enc"),
                                                         key("forged"), false));

    // Without validation the content still decrypts intact. With validation, the mismatched
    // signature fails as DECRYPTION, not VALIDATION.
    assertArrayEquals(DATA, decrypt(encrypted, false));
    assertError(CryptoErrors.DECRYPTION, () -> decrypt(encrypted, true));
  }

  @Test
  void decryptFailsWithoutThePrivateKeyOrWithAWrongPassphrase() throws Exception {
    // Encrypted to the public-only key, so the private keyring holds no key that can open it.
    byte[] forBob = read(operations.pgpEncryptBinary(config, in(DATA), AES_256, "f", key("bob"), false));
    assertError(CryptoErrors.MISSING_KEY, () -> decrypt(forBob, false));

    byte[] forAlice = read(operations.pgpEncryptBinary(config, in(DATA), AES_256, "f", key("alice-enc"), false));
    // decrypt() reads the config field on each call, so reassigning it here makes the next
    // decryption use the wrong passphrase. The key is found but cannot be unlocked.
    config = config("wrong", new ArrayList<>());
    assertError(CryptoErrors.PASSPHRASE, () -> decrypt(forAlice, false));
  }

  @Test
  void unknownPrincipalFailsInitialisation() {
    // config() calls initialise(), so the unknown principal is rejected while configuring, before
    // any operation runs.
    assertThrows(InitialisationException.class,
                 () -> config("alicepass", new ArrayList<>(List.of(keyInfo("carol", "principal", "Carol", null)))));
  }

  @Test
  void signArmoredValidatesUntilTheContentChanges() throws Exception {
    byte[] signature = read(operations.pgpSign(config, in(DATA), SHA256, key("alice")));
    assertTrue(new String(signature, UTF_8).startsWith("-----BEGIN PGP SIGNATURE-----"));

    // Any return value is ignored: validation passes here by not throwing.
    operations.pgpValidate(config, in(DATA), in(signature));
    byte[] changed = DATA.clone();
    // Flipping the lowest bit of the first byte turns 'A' (0x41) into '@' (0x40).
    changed[0] ^= 1;
    assertError(CryptoErrors.VALIDATION, () -> operations.pgpValidate(config, in(changed), in(signature)));
  }

  @Test
  void signBinaryValidates() throws Exception {
    byte[] signature = read(operations.pgpSignBinary(config, in(DATA), SHA256, key("alice")));
    assertTrue((signature[0] & 0x80) != 0, "starts with a packet tag, not armor");
    operations.pgpValidate(config, in(DATA), in(signature));
  }

  @Test
  void binaryToArmoredDearmorsToTheSameBytes() throws Exception {
    byte[] binary = read(operations.pgpSignBinary(config, in(DATA), SHA256, key("alice")));
    byte[] armored = read(operations.pgpBinaryToArmored(in(binary)));
    assertTrue(new String(armored, UTF_8).startsWith("-----BEGIN PGP"));
    // Dearmoring must return exactly the binary bytes, so armoring adds only the text envelope.
    assertArrayEquals(binary, read(new ArmoredInputStream(in(armored))));
  }

  @Test
  void backgroundFaultReachesTheReader() {
    // Every read throws, so encryption fails on its first read of the input.
    InputStream failing = new InputStream() {

      @Override
      public int read() throws IOException {
        throw new IOException("disk gone");
      }
    };
    // The ENCRYPTION error may come from the call itself or from reading its result.
    // assertTimeoutPreemptively runs the check in another thread and fails it after 10 seconds, so
    // a reader left blocked fails the test instead of hanging it.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertError(CryptoErrors.ENCRYPTION, () -> read(
        operations.pgpEncrypt(config, failing, AES_256, "f", key("alice-enc"), false))));
  }

  /** Public keyring armored, private keyring binary (dearmored here), as gpg exports either. */
  private PgpConfiguration config(String passphrase, List<PgpKeyInfo> keyInfos) throws Exception {
    Path privateKeyring = dir.resolve("secring.gpg");
    // ArmoredInputStream strips the armor, so the file on disk holds the binary keyring. Each call
    // overwrites the same file.
    Files.write(privateKeyring, read(new ArmoredInputStream(getClass().getResourceAsStream("/pgp/secring.asc"))));
    // Appends three keys: the encryption subkey by hex id, the signing key by principal, and the
    // public-only key with no passphrase.
    keyInfos.add(keyInfo("alice-enc", "fingerprint", ALICE_ENCRYPTION_SUBKEY, passphrase));
    keyInfos.add(keyInfo("alice", "principal", ALICE, passphrase));
    keyInfos.add(keyInfo("bob", "principal", "Bob <bob@example.com>", null));
    // The public keyring is named by a resource path, and the private keyring by the absolute path
    // of the temporary file.
    PgpConfiguration configuration = set(new PgpConfiguration(), "publicKeyring", "pgp/pubring.asc",
                                         "privateKeyring", privateKeyring.toString(), "pgpKeyInfos", keyInfos);
    // initialise() resolves the key identifiers, so an unknown one fails here rather than in an
    // operation.
    configuration.initialise();
    return configuration;
  }

  private static PgpKeyInfo keyInfo(String keyId, String by, String identifier, String passphrase) throws Exception {
    // The identifier field is chosen by name: "fingerprint" for a hex key id, "principal" for a
    // user id. getFingerprint falls back to the principal only when fingerprint is null.
    return set(new PgpAsymmetricKeyInfo(), "keyId", keyId, "passphrase", passphrase,
               "keyIdentifier", set(new PgpAsymmetricKeyIdentifier(), by, identifier));
  }

  private static PgpKeySelection key(String keyId) throws Exception {
    // A selection only names the keyId of a configured key info.
    return set(new PgpKeySelection(), "keyId", keyId);
  }

  private byte[] decrypt(byte[] encrypted, boolean validateSignature) throws IOException {
    // Uses whatever config holds at call time and passes null as the third argument.
    return read(operations.pgpDecrypt(config, in(encrypted), null, validateSignature));
  }

  private PGPOnePassSignature onePassSignatureOf(byte[] encrypted) throws Exception {
    // Decodes armor if present, takes the first encrypted-data packet, and unlocks it with the
    // private key whose id that packet names.
    PGPPublicKeyEncryptedData data =
        (PGPPublicKeyEncryptedData) ((PGPEncryptedDataList) new JcaPGPObjectFactory(PGPUtil.getDecoderStream(in(encrypted)))
            .nextObject()).get(0);
    PGPPrivateKey key = config.getKeystore().decryptPrivateKey(data.getKeyID());
    // The decrypted content must be compressed data whose first object is the one-pass signature
    // list; any other packet order fails the test with a ClassCastException.
    Object compressed = new JcaPGPObjectFactory(data.getDataStream(new BcPublicKeyDataDecryptorFactory(key))).nextObject();
    Object signatures = new JcaPGPObjectFactory(((PGPCompressedData) compressed).getDataStream()).nextObject();
    return ((PGPOnePassSignatureList) signatures).get(0);
  }

  private static void assertError(CryptoErrors expected, Executable executable) {
    // assertThrows returns the caught exception, so its getType() can be compared with the
    // expected error.
    assertEquals(expected, assertThrows(ModuleException.class, executable).getType());
  }

  /** Sets fields by name, as the host sets parameters. */
  private static <T> T set(T target, Object... namesAndValues) throws Exception {
    // Arguments alternate name and value. An odd count fails at namesAndValues[i + 1] with an
    // index error.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      Field field = field(target.getClass(), (String) namesAndValues[i]);
      // Lets private fields be written, the way the host injects parameters.
      field.setAccessible(true);
      field.set(target, namesAndValues[i + 1]);
    }
    return target;
  }

  private static Field field(Class<?> type, String name) throws NoSuchFieldException {
    // Looks in the class itself first, then in each superclass in turn.
    try {
      return type.getDeclaredField(name);
    } catch (NoSuchFieldException e) {
      if (type.getSuperclass() == null) {
        // Reached at Object, whose superclass is null, so the name is declared nowhere in the
        // hierarchy.
        throw e;
      }
      return field(type.getSuperclass(), name);
    }
  }

  private static InputStream in(byte[] bytes) {
    return new ByteArrayInputStream(bytes);
  }

  private static byte[] read(InputStream stream) throws IOException {
    // try-with-resources closes the stream even when reading throws.
    try (stream) {
      return stream.readAllBytes();
    }
  }
}
