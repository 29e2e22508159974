/*
 * A File at the temp file's absolute path that also holds the resource that created it.
 */
package com.garletia.connector.as2.internal.stream;

import java.io.File;

public class As2File extends File {

  private InputStreamResource  inputStreamResource;

  public As2File(File tempFile, InputStreamResource inputStreamResource) {
    super(tempFile.getAbsolutePath());
    this.inputStreamResource  = inputStreamResource;
  }

}
