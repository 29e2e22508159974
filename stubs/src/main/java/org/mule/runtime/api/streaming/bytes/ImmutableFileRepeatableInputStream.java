/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.api.streaming.bytes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** Reads a file; deletes it on close when asked to. */
public class ImmutableFileRepeatableInputStream extends FilterInputStream {

  private final File file;
  private final boolean autoDelete;

  public ImmutableFileRepeatableInputStream(File file, boolean autoDelete) {
    super(open(file));
    this.file = file;
    this.autoDelete = autoDelete;
  }

  private static FileInputStream open(File file) {
    try {
      return new FileInputStream(file);
    } catch (FileNotFoundException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void close() throws IOException {
    super.close();
    if (autoDelete) {
      file.delete();
    }
  }
}
