package com.garletia.connector.as2.internal.mime.parse;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An InputStream that streams the bytes of a single MIME part, stopping at the next boundary marker of the backing stream.
 */
public class MimeBoundaryAwareInputStream extends InputStream {


  private static final Logger LOGGER = LoggerFactory.getLogger(MimeBoundaryAwareInputStream.class);
  /**
   * The CR-only and LF-only variants accept senders that do not use CRLF. The end-marker variants
   * without a trailing line break accept a closing boundary at the very end of the stream.
   */
  private static final String FIRST_BOUNDARY_MARKER_PATTERN = "--%s";
  private static final String BOUNDARY_MARKER_PATTERN = "\r\n--%s\r\n";
  private static final String BOUNDARY_MARKER_PATTERN_CR = "\r--%s\r";
  private static final String BOUNDARY_MARKER_PATTERN_LF = "\n--%s\n";
  private static final String BOUNDARY_END_MARKER_PATTERN = "\r\n--%s--\r\n";
  private static final String BOUNDARY_END_MARKER_PATTERN_WITHOUT_CRLF_1 = "\r\n--%s--";
  private static final String BOUNDARY_END_MARKER_PATTERN_WITHOUT_CRLF_2 = "\r--%s--";
  private static final String BOUNDARY_END_MARKER_PATTERN_WITHOUT_CRLF_3 = "\n--%s--";
  private static final String BOUNDARY_END_MARKER_PATTERN_WITHOUT_CRLF_4 = "\r--%s--\r";
  private static final String BOUNDARY_END_MARKER_PATTERN_WITHOUT_CRLF_5 = "\n--%s--\n";

  private String firstBoundaryMarker;
  private String boundaryMarker;
  private String boundaryMarkerCr;
  private String boundaryMarkerLf;
  private String boundaryEndMarker;
  private Collection<String> boundaryEndMarkerWithoutCrlf;
  private FIFOByteBuffer fifoBuffer;
  private PushbackInputStream originalInputStream;
  private boolean hasMoreParts;

  /**
   * Creates the stream and strips the first boundary marker from the backing stream.
   *
   * @param is The backing {@link InputStream}
   * @param boundaryIdentifier the MIME boundary identifier
   *
   * @throws IOException Exception wrapper in case of an I/O error accessing to the backing stream
   */
  public MimeBoundaryAwareInputStream(PushbackInputStream is, String boundaryIdentifier) throws IOException {
    // Define the boundary markers.
    firstBoundaryMarker = String.format(FIRST_BOUNDARY_MARKER_PATTERN, boundaryIdentifier);
    boundaryMarker = String.format(BOUNDARY_MARKER_PATTERN, boundaryIdentifier);
    boundaryMarkerCr = String.format(BOUNDARY_MARKER_PATTERN_CR, boundaryIdentifier);
    boundaryMarkerLf = String.format(BOUNDARY_MARKER_PATTERN_LF, boundaryIdentifier);
    boundaryEndMarker = String.format(BOUNDARY_END_MARKER_PATTERN, boundaryIdentifier);
    boundaryEndMarkerWithoutCrlf = new ArrayList<>();
    boundaryEndMarkerWithoutCrlf.add(String.format(BOUNDARY_END_MARKER_PATTERN_WITHOUT_CRLF_1, boundaryIdentifier));
    boundaryEndMarkerWithoutCrlf.add(String.format(BOUNDARY_END_MARKER_PATTERN_WITHOUT_CRLF_2, boundaryIdentifier));
    boundaryEndMarkerWithoutCrlf.add(String.format(BOUNDARY_END_MARKER_PATTERN_WITHOUT_CRLF_3, boundaryIdentifier));
    boundaryEndMarkerWithoutCrlf.add(String.format(BOUNDARY_END_MARKER_PATTERN_WITHOUT_CRLF_4, boundaryIdentifier));
    boundaryEndMarkerWithoutCrlf.add(String.format(BOUNDARY_END_MARKER_PATTERN_WITHOUT_CRLF_5, boundaryIdentifier));

    // The window is as long as the longest marker, "\r\n--B--\r\n", which is the boundary length
    // plus 8. For boundary "abc" that is 11 bytes, so any marker fits in the window.
    fifoBuffer = new FIFOByteBuffer(boundaryEndMarker.length());
    originalInputStream = is;
    stripFirstBoundaryMarker(is);
  }

  /* This method is on charge of cutting off the first boundary marker and left everything prepare to start reading the first mime part (this last step will be done automatically given that the next invocation to the delegate read will consume the first part's bytes) After this method the input stream will be ready to start streaming the first mime part's bytes, so that a new MimePartInputStream can be created. @param is The original PushbackInputStream @throws IOException Exception throw in case cannot read the stream */
  private void stripFirstBoundaryMarker(PushbackInputStream is) throws IOException {
    LOGGER.trace("striping First Boundary Marker");
    int nextByte = 0;
    FIFOByteBuffer firstBoundaryBuffer = new FIFOByteBuffer(firstBoundaryMarker.length());
    // read the number of chars represented by the firstBoundaryMarker
    firstBoundaryBuffer.fillFifoBuffer(is);
    String bufferAsString = new String(firstBoundaryBuffer.getBytes());

    while (!bufferAsString.equals(firstBoundaryMarker) && nextByte != -1) {
      nextByte = is.read();
      firstBoundaryBuffer.pushPull(nextByte);
      bufferAsString = new String(firstBoundaryBuffer.getBytes());
    }

    // Check we have found the boundary
    if (nextByte == -1) {
      return;
    }

    nextByte = is.read();

    if (nextByte == -1) {
      return;
    }

    // CRLF, a lone CR or a lone LF is accepted after the first marker. In the lone-CR case the
    // byte that follows is pushed back. Any other byte is rejected.
    if (nextByte == '\r') {
      nextByte = is.read();
      if (nextByte == -1) {
        return;
      }
      if (nextByte != '\n') {
        LOGGER.warn("The line break should be CRLf and it is only CR");
        is.unread(nextByte);
      }
    } else if (nextByte == '\n') {
      LOGGER.warn("The line break should be CRLf and it is only Lf");
    } else {
      // No line break after the boundary marker.
      LOGGER.error("There is no line break after the first boundary marker");
      throw new RuntimeException("No line break after the first boundary marker");
    }

    LOGGER.trace("Finish First Boundary Marker Process");
  }

  @Override
  public int read() throws IOException {
    if (originalInputStream == null) {
      return -1;
    }

    int byteToRead = -1;
    if (fifoBuffer.isBufferEmpty()) {
      int bytesReaded = fifoBuffer.fillFifoBuffer(originalInputStream);
      if (bytesReaded == -1) {
        return -1;
      }
    }
    // The window is checked before any byte is emitted, so marker bytes never reach the caller.
    String bufferAsString = new String(fifoBuffer.getBytes());
    // The full closing marker means no parts remain. The epilogue is drained and every later read
    // returns -1.
    if (bufferAsString.equals(boundaryEndMarker)) {
      // Reached the end of all the parts: drain the rest of the original input stream
      int i = originalInputStream.read();
      while (i >= 0) {
        i = originalInputStream.read();
      }
      originalInputStream = null;
      hasMoreParts = false;
      return -1;
    } else if (bufferAsString.startsWith(boundaryMarker) || bufferAsString.startsWith(boundaryMarkerCr)
        || bufferAsString.startsWith(boundaryMarkerLf)) {
      // Reached the end of this part. Push back the buffer content thus the parser knows a new part is coming
      originalInputStream.unread(fifoBuffer.getBytes());
      originalInputStream = null;

      hasMoreParts = true;
      return -1;
    } else {
      int byteRead = originalInputStream.read();
      // After end of stream, each read shifts in -1, and getBytes drops it. The visible window
      // therefore shrinks by one byte per call until it equals one of these closing variants.
      if (byteRead == -1 && boundaryEndMarkerWithoutCrlf.contains(bufferAsString)) {
        originalInputStream = null;
        hasMoreParts = false;
        return -1;
      }
      byteToRead = fifoBuffer.pushPull(byteRead);
    }
    return byteToRead;
  }

  /**
   * Meaningful only after read has returned -1 at a boundary. It is false before then.
   */
  boolean hasMoreParts() {
    return hasMoreParts;
  }

  String getBoundaryMarker() {
    return boundaryMarker;
  }

  String getBoundaryEndMarker() {
    return boundaryEndMarker;
  }

  FIFOByteBuffer getFifoBuffer() {
    return fifoBuffer;
  }

  /**
   * Valid only while this part is still open, because originalInputStream is nulled once a marker
   * is reached. The backing stream needs room for one more pushed-back byte.
   */
  public void unread(final int b) throws IOException {
    final int byteToUnread = fifoBuffer.unread(b);
    originalInputStream.unread(byteToUnread);
  }
}
