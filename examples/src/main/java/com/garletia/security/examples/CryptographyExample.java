package com.garletia.security.examples;

import com.garletia.modules.cryptography.api.pgp.config.PgpAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.pgp.config.PgpEncryptionAlgorithm;
import com.garletia.modules.cryptography.api.pgp.config.PgpKeyInfo;
import com.garletia.modules.cryptography.api.pgp.config.PgpKeySelection;
import com.garletia.modules.cryptography.api.pgp.config.PgpSignatureAlgorithm;
import com.garletia.modules.cryptography.internal.pgp.PgpOperations;
import com.garletia.modules.cryptography.internal.pgp.config.PgpAsymmetricKeyIdentifier;
import com.garletia.modules.cryptography.internal.pgp.config.PgpConfiguration;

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

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;

/**
 * Runs the cryptography module as its host does: sets the configuration's parameter fields, initialises it, gives
 * the operations a scheduler service and starts them; then calls the operations.
 * <p>
 * {@code pgp <publicKeyring> <privateKeyring> <fingerprint or principal> <passphrase> <file>}: encrypts, decrypts,
 * signs, validates and armors the file with the one key, printing each result.
 */
public class CryptographyExample {

  public static void main(String[] args) throws Exception {
    switch (args.length > 0 ? args[0] : "") {
      case "pgp":
        if (args.length != 6) {
          usage();
        }
        pgp(args[1], args[2], args[3], args[4], Files.readAllBytes(Paths.get(args[5])));
        break;
      default:
        usage();
    }
  }

  private static void usage() {
    System.err.println("usage: CryptographyExample pgp <publicKeyring> <privateKeyring> <fingerprint or principal> "
        + "<passphrase> <file>");
    System.exit(2);
  }

  private static void pgp(String publicKeyring, String privateKeyring, String keyIdentifier, String passphrase,
                          byte[] file)
      throws Exception {
    // The host's part: parameters set on the fields, initialise, scheduler service injected, start
    PgpAsymmetricKeyIdentifier identifier = new PgpAsymmetricKeyIdentifier();
    // A key id in hex (as gpg --keyid-format long prints it) selects by fingerprint, anything else by principal
    set(identifier, keyIdentifier.matches("(0x)?[0-9A-Fa-f]{8,16}") ? "fingerprint" : "principal",
        keyIdentifier.replaceFirst("^0x", ""));
    PgpAsymmetricKeyInfo keyInfo = new PgpAsymmetricKeyInfo();
    set(keyInfo, "keyId", "key");
    set(keyInfo, "keyIdentifier", identifier);
    set(keyInfo, "passphrase", passphrase);
    PgpConfiguration config = new PgpConfiguration();
    set(config, "publicKeyring", publicKeyring);
    set(config, "privateKeyring", privateKeyring);
    set(config, "pgpKeyInfos", List.<PgpKeyInfo>of(keyInfo));
    config.initialise();

    PgpOperations operations = new PgpOperations();
    SchedulerService schedulerService = ExecutorScheduler::new;
    set(operations, "schedulerService", schedulerService);
    operations.start();
    try {
      PgpKeySelection key = new PgpKeySelection();
      set(key, "keyId", "key");

      byte[] encrypted = operations.pgpEncrypt(config, in(file), PgpEncryptionAlgorithm.AES_256, "file", key, false)
          .readAllBytes();
      System.out.println("== pgpEncrypt (AES_256, armored)");
      System.out.println(text(encrypted));

      byte[] decrypted = operations.pgpDecrypt(config, in(encrypted), null, false).readAllBytes();
      System.out.println("== pgpDecrypt: " + decrypted.length + " bytes, same as the file: " + Arrays.equals(file, decrypted));
      System.out.println(text(decrypted));

      byte[] signature = operations.pgpSign(config, in(file), PgpSignatureAlgorithm.SHA256, key).readAllBytes();
      System.out.println("== pgpSign (SHA256, armored detached signature)");
      System.out.println(text(signature));

      operations.pgpValidate(config, in(file), in(signature));
      System.out.println("== pgpValidate: the signature matches the file");

      byte[] armored = operations.pgpBinaryToArmored(in(file)).readAllBytes();
      System.out.println("== pgpBinaryToArmored");
      System.out.println(text(armored));
    } finally {
      operations.stop();
    }
  }

  private static InputStream in(byte[] bytes) {
    return new ByteArrayInputStream(bytes);
  }

  private static String text(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /** Sets a (private) field as the host sets parameters and injects services. */
  private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
        return;
      } catch (NoSuchFieldException e) {
        // declared higher up
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** The host's scheduler, here backed by a plain executor. */
  private static class ExecutorScheduler extends AbstractExecutorService implements Scheduler {

    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public void execute(Runnable command) {
      executor.execute(command);
    }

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
