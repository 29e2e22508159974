/*
 * Copies a stream once into a form that can be read again. saveToResource builds a
 * CachedInputStreamResource, which reads the whole input and keeps it in memory up to a size
 * threshold, spilling it to a temporary file beyond that. It can also digest the bytes on the way
 * for a signature check. asInputStream then opens a new stream over the stored copy on each call,
 * and clearResource releases the copy. An IOException while caching is rethrown as
 * AS2ExtensionException.
 */
package com.garletia.connector.as2.internal.stream;

import com.garletia.connector.as2.internal.crypto.AS2Digest;
import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.mule.runtime.api.streaming.bytes.ImmutableFileRepeatableInputStream;
import org.mule.runtime.core.api.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class to contain and manage entities linked to InputStream.
 *
 */
public abstract class InputStreamResource {

  private static final Logger LOGGER = LoggerFactory.getLogger(InputStreamResource.class);

  /**
   * Method to store InputStream to rety abilities.
   */
  public static InputStreamResource saveToResource(InputStream inputStream) {
    try {
      LOGGER.trace("Calling saveToResource with only inputStream value");
      return new CachedInputStreamResource(inputStream, false, null);
    } catch (IOException e) {
      LOGGER.error("Failed to Cache an Input Stream.", e);
      throw new AS2ExtensionException("Failed to Cache an Input Stream.", e);
    }
  }

  /**
   * Method to store InputStream to rety abilities, optionally computing its
   * digest for the signature check.
   */
  public static InputStreamResource saveToResource(InputStream inputStream, boolean checkSign, HashAlgorithm hashAlgorithm) {
    try {
      LOGGER.trace("Calling saveToResource(inputStream, checkSign, algorithm)");
      LOGGER.debug(String.format("CheckSign value of is **** and Algorithm value of is '%s'", hashAlgorithm));
      return new CachedInputStreamResource(inputStream, checkSign, hashAlgorithm);
    } catch (IOException e) {
      LOGGER.error("Failed to Cache an Input Stream.", e);
      throw new AS2ExtensionException("Failed to Cache an Input Stream.", e);
    }
  }

  public abstract void clearResource();

  /**
   * Get input stream resource for retry.
   */
  public abstract InputStream asInputStream();

  public abstract InputStream asInputStream(boolean autoDelete);


  /**
   * Util class to contain and manage entities linked to InputStream.
   * Small contents are kept in memory, larger ones in a temporary file.
   */
  public static class CachedInputStreamResource extends InputStreamResource {

    /**
     * Both system properties read in the static block are looked up under this prefix, for example
     * CachedOutputStream.Threshold.
     */
    private static final String PROPERTY_BASE_PATH = "com.garletia.connector.as2.";

    private static File TEMP_FILE_DIR;
    private static final int KB = 1024;
    private static final int DEFAULT_THRESHOLD = 64 * KB;
    /**
     * Size in bytes up to which content stays in memory; -1 keeps everything in memory. It is set
     * once, when the class loads.
     */
    private static int THRESHOLD;

    static {
      String s = System.getProperty(PROPERTY_BASE_PATH + "CachedOutputStream.OutputDirectory");
      if (s != null) {
        File f = new File(s);
        // A configured directory is used only if it already exists and is a directory; otherwise
        // temp files go to the JVM default temp directory.
        if (f.exists() && f.isDirectory()) {
          TEMP_FILE_DIR = f;
        } else {
          TEMP_FILE_DIR = null;
        }
      } else {
        TEMP_FILE_DIR = null;
      }
      String v = System.getProperty(PROPERTY_BASE_PATH + "CachedOutputStream.Threshold");
      if (v == null) {
        THRESHOLD = DEFAULT_THRESHOLD;
      } else {
        // Given in KB: "128" gives 131072 bytes; -1 stays -1. A non-numeric value makes parseInt
        // throw while the class initialises.
        int thresholdInKb = Integer.parseInt(v);
        THRESHOLD = thresholdInKb == -1 ? -1 : thresholdInKb * KB;
      }
      // Clean up leftover temp file
      File tmpDirectory = TEMP_FILE_DIR == null ? new File(System.getProperty("java.io.tmpdir")) : TEMP_FILE_DIR;
      // list() returns null when the directory cannot be listed, hence the null check below.
      String[] tmpFiles = tmpDirectory.list();

      if (tmpFiles != null) {
        for (String tmpFileName : tmpFiles) {
          File tmpFile = new File(tmpDirectory, tmpFileName);
          // Deletes leftover regular files named like those created below, with prefix as2 and
          // suffix tmp. This runs once per class load.
          if (tmpFile.isFile() && tmpFile.getName().matches("^as2.*tmp$")) {
            tmpFile.delete();
          }
        }
      }
    }

    private File fileResource;
    private byte[] arrayResource;
    private AS2Digest as2DigestForSign;

    public CachedInputStreamResource(final InputStream inputstream, boolean checkSign, HashAlgorithm hashAlgorithm)
        throws IOException {
      InputStream is = inputstream;
      LOGGER.trace("Start CachedInputStreamResource.");
      // With checkSign the bytes are read through the digesting stream, so the digest covers
      // exactly the content that gets cached.
      if (checkSign) {
        as2DigestForSign = new AS2Digest().withContent(inputstream)
            .withAlgorithm(hashAlgorithm)
            .initialise();
        is = as2DigestForSign.getDigestingInputStream();
      }
      try {
        if (THRESHOLD == -1) {
          arrayResource = IOUtils.toByteArray(is);
        } else {
          arrayResource = new byte[THRESHOLD];
          int pos = 0;
          int i = is.read();
          // The loop stops at end of input or once the array is full; in the second case i already
          // holds the first byte past the threshold. With the default 65536, a 65536-byte input
          // ends with i == -1 and stays in memory, while a 65537-byte input spills to a file.
          while (i != -1 && pos < THRESHOLD) {
            arrayResource[pos++] = (byte) i;
            i = is.read();
          }
          if (i != -1) {
            File tempFile;
            if (TEMP_FILE_DIR == null) {
              tempFile = File.createTempFile("as2", "tmp");
              LOGGER.trace("Custom Temp file created.");
            } else {
              tempFile = File.createTempFile("as2", "tmp", TEMP_FILE_DIR);
              LOGGER.trace("Default Temp file created.");
            }
            tempFile.deleteOnExit();
            FileOutputStream os = new FileOutputStream(tempFile);
            try {
              IOUtils.copyLarge(new ByteArrayInputStream(arrayResource), os);
              // The loop above already consumed this byte, so it must be written explicitly or the
              // file would miss it.
              os.write(i);
              IOUtils.copyLarge(is, os);
              LOGGER.trace("Input stream writed into tempFile.");
            } finally {
              try {
                os.close();
              } finally {
                // Nulling the array makes asInputStream serve the file instead.
                arrayResource = null;
              }
            }
            fileResource = new As2File(tempFile, this);
          } else {
            // Trims the array to the bytes actually read; an empty input gives a zero-length
            // array, not null.
            arrayResource = Arrays.copyOf(arrayResource, pos);
          }
        }
      } finally {
        //Close the inputStream
        is.close();
      }
    }

    @Override
    public void clearResource() {
      if (fileResource != null && fileResource.exists()) {
        String absolutePath = fileResource.getAbsolutePath();
        if (!fileResource.delete()) {
          LOGGER.warn("Failed to delete the input stream resource: {}", absolutePath);
        } else {
          LOGGER.debug("Cleared the saved input stream resource from disk at: {}", absolutePath);
        }
      }

      // A zero-length array is kept, so asInputStream still returns an empty stream after
      // clearing.
      if (arrayResource != null && arrayResource.length > 0) {
        arrayResource = null;
        LOGGER.debug("Cleared the saved input stream resource from memory.");
      }
    }

    /**
     * Null unless checkSign was true; by then the constructor has already read the whole input
     * through it.
     */
    public AS2Digest getAs2DigestForSign() {
      return this.as2DigestForSign;
    }

    @Override
    public InputStream asInputStream(boolean autoDelete) {
      // Memory takes precedence over the file. When both are null, as after clearing an in-memory
      // copy, null is returned.
      if (arrayResource != null) {
        return new ByteArrayInputStream(arrayResource);
      } else if (fileResource != null) {
        return new ImmutableFileRepeatableInputStream(fileResource, autoDelete);
      } else {
        return null;
      }
    }

    @Override
    public InputStream asInputStream() {
      return asInputStream(true);
    }

  }

}
