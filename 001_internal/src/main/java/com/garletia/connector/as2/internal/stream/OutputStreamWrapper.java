package com.garletia.connector.as2.internal.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an OutputStream with a transformation, such as compression or encryption.
 */
public interface OutputStreamWrapper {

  OutputStream wrap(OutputStream outputStream) throws IOException;
}
