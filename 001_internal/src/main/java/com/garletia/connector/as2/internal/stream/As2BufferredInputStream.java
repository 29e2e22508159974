package com.garletia.connector.as2.internal.stream;

import java.io.IOException;

/**
 * It provides the possibility of keeping consistency into the inputStream value
 * and the checking if the was something left on the buffer.
 */
public interface As2BufferredInputStream {

  /**
   * This method check if the buffer has some value left, if so, restore the value
   * on the wrappedInputstream.
   * 
   * @throws IOException
   */
  void checkBuffer() throws IOException;

}
