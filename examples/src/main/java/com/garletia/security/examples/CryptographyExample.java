/*
 * Drives two parts of the cryptography module without its host. main dispatches on the first
 * argument to pgp or xml. Each path builds its configuration objects by writing their private
 * fields through set, and calls initialise before any operation. The pgp path must also give
 * PgpOperations a scheduler service and start it, and it stops the operations in a finally block.
 * Every input comes from in, every result is printed through text, and the xml path compares
 * round-tripped documents with sameXml.
 */
package com.garletia.security.examples;

import static com.garletia.modules.cryptography.api.xml.config.XmlCanonicalizationAlgorithm.INCLUSIVE;
import static com.garletia.modules.cryptography.api.xml.config.XmlEncryptionAlgorithm.AES_GCM;
import static com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm.SHA256;
import static com.garletia.modules.cryptography.api.xml.config.XmlSignatureType.ENVELOPED;

import com.garletia.modules.cryptography.api.jce.config.JceAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.jce.config.JceSymmetricKeyInfo;
import com.garletia.modules.cryptography.api.pgp.config.PgpAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.pgp.config.PgpEncryptionAlgorithm;
import com.garletia.modules.cryptography.api.pgp.config.PgpKeyInfo;
import com.garletia.modules.cryptography.api.pgp.config.PgpKeySelection;
import com.garletia.modules.cryptography.api.pgp.config.PgpSignatureAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.EphemeralKeyInfo;
import com.garletia.modules.cryptography.api.xml.config.XmlKeyEncryptionAlgorithm;
import com.garletia.modules.cryptography.internal.jce.config.JceConfiguration;
import com.garletia.modules.cryptography.internal.pgp.PgpOperations;
import com.garletia.modules.cryptography.internal.pgp.config.PgpAsymmetricKeyIdentifier;
import com.garletia.modules.cryptography.internal.pgp.config.PgpConfiguration;
import com.garletia.modules.cryptography.internal.xml.impl.XmlAsymmetricKeyImpl;
import com.garletia.modules.cryptography.internal.xml.impl.XmlSymmetricKeyImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;

/**
 * Runs the cryptography module as its host does: sets the configuration's parameter fields, initialises it, gives
 * the operations a scheduler service and starts them; then calls the operations.
 * <p>
 * {@code pgp <publicKeyring> <privateKeyring> <fingerprint or principal> <passphrase> <file>}: encrypts, decrypts,
 * signs, validates and armors the file with the one key, printing each result.
 * <p>
 * {@code xml <keystore> <type> <password> <rsaAlias> <aesAlias> <file.xml>}: signs the file (enveloped) with the RSA
 * key and validates it, then encrypts and decrypts it with the RSA key (wrapping an ephemeral AES key) and with the
 * AES key, printing each document and result. The keys' passwords are the keystore's.
 */
public class CryptographyExample {

  public static void main(String[] args) throws Exception {
    // A missing first argument becomes the empty string, so the switch falls through to default
    // and prints the usage.
    switch (args.length > 0 ? args[0] : "") {
      case "pgp":
        // usage exits the JVM, so a wrong argument count never reaches pgp or xml.
        if (args.length != 6) {
          usage();
        }
        pgp(args[1], args[2], args[3], args[4], Files.readAllBytes(Paths.get(args[5])));
        break;
      case "xml":
        if (args.length != 7) {
          usage();
        }
        xml(args[1], args[2], args[3], args[4], args[5], Files.readAllBytes(Paths.get(args[6])));
        break;
      default:
        usage();
    }
  }

  /**
   * Prints both command forms and exits with status 2.
   */
  private static void usage() {
    System.err.println("usage: CryptographyExample pgp <publicKeyring> <privateKeyring> <fingerprint or principal> "
        + "<passphrase> <file>\n       CryptographyExample xml <keystore> <type> <password> <rsaAlias> <aesAlias> "
        + "<file.xml>");
    System.exit(2);
  }

  /**
   * The identifier test accepts 8 to 16 hex digits with an optional 0x. For example, 0x1A2B3C4D is
   * stored as 1A2B3C4D under fingerprint, while a name such as an email address is stored under
   * principal.
   */
  private static void pgp(String publicKeyring, String privateKeyring, String keyIdentifier, String passphrase,
                          byte[] file)
      throws Exception {
    // The host's part: parameters set on the fields, initialise, scheduler service injected, start
    PgpAsymmetricKeyIdentifier identifier = new PgpAsymmetricKeyIdentifier();
    // A key id in hex (as gpg --keyid-format long prints it) selects by fingerprint, anything else by principal
    set(identifier, keyIdentifier.matches("(0x)?[0-9A-Fa-f]{8,16}") ? "fingerprint" : "principal",
        keyIdentifier.replaceFirst("^0x", ""));
    // The same keyId, "key", is set on the PgpKeySelection below, which is how the operations are
    // pointed at this key info.
    PgpAsymmetricKeyInfo keyInfo = new PgpAsymmetricKeyInfo();
    set(keyInfo, "keyId", "key");
    set(keyInfo, "keyIdentifier", identifier);
    set(keyInfo, "passphrase", passphrase);
    // pgpKeyInfos holds an immutable list with just the one key.
    PgpConfiguration config = new PgpConfiguration();
    set(config, "publicKeyring", publicKeyring);
    set(config, "privateKeyring", privateKeyring);
    set(config, "pgpKeyInfos", List.<PgpKeyInfo>of(keyInfo));
    // initialise is called only after every parameter field has been set, as the host does it.
    config.initialise();

    PgpOperations operations = new PgpOperations();
    // The service's single method is the ExecutorScheduler constructor, so each call hands out a
    // new scheduler with its own pool.
    SchedulerService schedulerService = ExecutorScheduler::new;
    set(operations, "schedulerService", schedulerService);
    // start runs after the service field has been injected, and stop in the finally block runs
    // even if an operation throws.
    operations.start();
    try {
      PgpKeySelection key = new PgpKeySelection();
      set(key, "keyId", "key");

      // Each result stream is read fully into bytes so that it can be printed and fed to the next
      // step.
      byte[] encrypted = operations.pgpEncrypt(config, in(file), PgpEncryptionAlgorithm.AES_256, "file", key, false)
          .readAllBytes();
      System.out.println("== pgpEncrypt (AES_256, armored)");
      System.out.println(text(encrypted));

      // Decrypts the output of the previous step; the printed comparison with the file shows
      // whether the round trip held.
      byte[] decrypted = operations.pgpDecrypt(config, in(encrypted), null, false).readAllBytes();
      System.out.println("== pgpDecrypt: " + decrypted.length + " bytes, same as the file: " + Arrays.equals(file, decrypted));
      System.out.println(text(decrypted));

      // The signature covers the original file, so pgpValidate below gets the file and the
      // signature as two streams.
      byte[] signature = operations.pgpSign(config, in(file), PgpSignatureAlgorithm.SHA256, key).readAllBytes();
      System.out.println("== pgpSign (SHA256, armored detached signature)");
      System.out.println(text(signature));

      // The success line is printed only if pgpValidate returns without throwing.
      operations.pgpValidate(config, in(file), in(signature));
      System.out.println("== pgpValidate: the signature matches the file");

      // Takes no configuration and no key, only the file's bytes.
      byte[] armored = operations.pgpBinaryToArmored(in(file)).readAllBytes();
      System.out.println("== pgpBinaryToArmored");
      System.out.println(text(armored));
    } finally {
      operations.stop();
    }
  }

  /**
   * Unlike pgp, this path starts no operations object: the key implementations are built straight
   * from the initialised configuration.
   */
  private static void xml(String keystore, String type, String password, String rsaAlias, String aesAlias, byte[] file)
      throws Exception {
    // The host's part: parameters set on the fields (optional ones with their defaults), initialise
    JceConfiguration config = new JceConfiguration();
    set(config, "keystore", keystore);
    set(config, "type", type);
    set(config, "password", password);
    // initialise runs before the key infos are built, and the one password opens both the keystore
    // and the two keys.
    config.initialise();
    JceAsymmetricKeyInfo rsaKey = new JceAsymmetricKeyInfo();
    set(rsaKey, "keyId", rsaAlias);
    set(rsaKey, "alias", rsaAlias);
    set(rsaKey, "password", password);
    JceSymmetricKeyInfo aesKey = new JceSymmetricKeyInfo();
    set(aesKey, "keyId", aesAlias);
    set(aesKey, "alias", aesAlias);
    set(aesKey, "password", password);
    // These settings are what the RSA implementation uses to wrap an ephemeral key with RSA_OAEP
    // when it encrypts.
    EphemeralKeyInfo ephemeralKey = new EphemeralKeyInfo();
    set(ephemeralKey, "encryptionAlgorithm", XmlKeyEncryptionAlgorithm.RSA_OAEP);
    set(ephemeralKey, "c14nAlgorithm", INCLUSIVE);
    set(ephemeralKey, "digestAlgorithm", SHA256);

    // This one instance signs, validates, encrypts and decrypts. The second instance, built
    // without the ephemeral key and with true, validates from the certificate inside the
    // signature.
    XmlAsymmetricKeyImpl rsa = new XmlAsymmetricKeyImpl(config, rsaKey, ephemeralKey, false);
    // null is passed as the last sign argument, and the heading describes the signature as
    // enveloped over the whole document.
    byte[] signed = rsa.sign(in(file), SHA256, INCLUSIVE, ENVELOPED, null).readAllBytes();
    System.out.println("== sign (enveloped over the whole document, SHA256, key " + rsaAlias + ")");
    System.out.println(text(signed));
    System.out.println("== validate with the configured key: " + rsa.validate(in(signed), null));
    System.out.println("== validate with the certificate inside the signature: "
        + new XmlAsymmetricKeyImpl(config, rsaKey, true).validate(in(signed), null));

    byte[] encrypted = rsa.encrypt(in(file), AES_GCM, null, false).readAllBytes();
    System.out.println("== encrypt (AES_GCM, ephemeral key wrapped with RSA_OAEP for key " + rsaAlias + ")");
    System.out.println(text(encrypted));
    byte[] decrypted = rsa.decrypt(in(encrypted), null).readAllBytes();
    // The decryption is checked by comparing parsed documents, not raw bytes.
    System.out.println("== decrypt with key " + rsaAlias + ", same XML as the file: " + sameXml(file, decrypted));
    System.out.println(text(decrypted));

    // The AES key encrypts directly, with no ephemeral key to wrap.
    XmlSymmetricKeyImpl aes = new XmlSymmetricKeyImpl(config, aesKey);
    encrypted = aes.encrypt(in(file), AES_GCM, null, false).readAllBytes();
    System.out.println("== encrypt (AES_GCM, key " + aesAlias + ")");
    System.out.println(text(encrypted));
    decrypted = aes.decrypt(in(encrypted), null).readAllBytes();
    System.out.println("== decrypt with key " + aesAlias + ", same XML as the file: " + sameXml(file, decrypted));
    System.out.println(text(decrypted));
    // Signing with the AES key is tried last, and a ModuleException from it is printed rather than
    // ending the run.
    try {
      aes.sign(in(file), SHA256, INCLUSIVE, ENVELOPED, null);
    } catch (ModuleException e) {
      System.out.println("== sign with key " + aesAlias + ": " + e.getType() + ": " + e.getMessage());
    }
  }

  /**
   * Both documents are parsed namespace-aware and compared with isEqualNode, so the result is true
   * only for equal node trees, whatever their byte form.
   */
  private static boolean sameXml(byte[] expected, byte[] actual) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document expectedDocument = factory.newDocumentBuilder().parse(in(expected));
    return expectedDocument.isEqualNode(factory.newDocumentBuilder().parse(in(actual)));
  }

  private static InputStream in(byte[] bytes) {
    return new ByteArrayInputStream(bytes);
  }

  /**
   * Every result, whether armored PGP text, XML or decrypted content, is printed as UTF-8.
   */
  private static String text(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /** Sets a (private) field as the host sets parameters and injects services. */
  private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
    // Walks from the object's class up through its superclasses, so a field declared in a parent
    // is also found; the lowest class that declares the name wins.
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        // setAccessible is what lets private fields be written.
        field.setAccessible(true);
        field.set(target, value);
        return;
      } catch (NoSuchFieldException e) {
        // declared higher up
      }
    }
    // Reached only when no class in the chain declares the name, so a misspelled parameter fails
    // instead of being silently skipped.
    throw new NoSuchFieldException(name);
  }

  /** The host's scheduler, here backed by a plain executor. */
  private static class ExecutorScheduler extends AbstractExecutorService implements Scheduler {

    /**
     * A cached pool creates threads as tasks need them and reuses idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * AbstractExecutorService builds submit and invokeAll on top of execute, so every task ends up
     * in the pool.
     */
    @Override
    public void execute(Runnable command) {
      executor.execute(command);
    }

    /**
     * stop and shutdown both shut the pool down in order: tasks already given still run, and new
     * ones are refused.
     */
    @Override
    public void stop() {
      executor.shutdown();
    }

    @Override
    public void shutdown() {
      executor.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
      return executor.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
      return executor.isShutdown();
    }

    @Override
    public boolean isTerminated() {
      return executor.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
      return executor.awaitTermination(timeout, unit);
    }
  }
}
