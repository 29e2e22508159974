package com.garletia.connector.as2.internal.mime.parse;

import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.mime.MimeHeaders;
import com.garletia.connector.as2.internal.stream.InputStreamAs2Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeHeaderDeserializer {

  private static final String SPACE = " ";
  private static final String TAB = "\t";

  private static final Logger LOGGER = LoggerFactory.getLogger(MimeHeaderDeserializer.class);
  private static final byte[] CRLF = "\r\n".getBytes();

  public MimeHeaders deserializeEntityHeaders(InputStream is) throws IOException {
    List<String> headerLines = readHeaderLines(is);
    return parseHeaderLines(headerLines);
  }

  MimeHeaders parseHeaderLines(List<String> headerLines) {
    MimeHeaders headerMap = new MimeHeaders();
    for (String line : headerLines) {
      String[] headerEntry = line.split(":", 2);
      if (headerEntry.length < 2) {
        throw new AS2ExtensionException(String.format("Unable to parse headers; could not split line \"%s\"", line),
                                        AS2ErrorType.MIME_PARSE);
      }

      headerMap.put(headerEntry[0].trim(), headerEntry[1].trim());
    }

    return headerMap;
  }

  List<String> readHeaderLines(InputStream is) throws IOException {
    List<String> headerLines = new ArrayList<>();
    String line;
    do {
      line = readLine(is);
      if (!isEmpty(line)) {
        if (line.startsWith(TAB) || line.startsWith(SPACE)) {
          if (headerLines.isEmpty()) {
            throw new AS2ExtensionException(String.format("Unable to parse headers; no header to continue with line \"%s\"", line),
                                            AS2ErrorType.MIME_PARSE);
          }
          int lastIndex = headerLines.size() - 1;
          String fullAppendedHeader = headerLines.get(lastIndex) + line.trim();
          headerLines.set(lastIndex, fullAppendedHeader);
        } else {
          headerLines.add(line);
        }
      }
    } while (!line.isEmpty()); // an empty line denotes the end of the headers

    InputStreamAs2Util.checkBufferNotEmpty(is);
    return headerLines;
  }

  private boolean isEmpty(String line) {
    boolean allNull = true;
    int i = 0;
    while (allNull && i < line.length()) {
      allNull = line.charAt(i) == '\u0000';
      i++;
    }

    return allNull || line.isEmpty();
  }

  /**
   * Gets the HTTP Headers as a MimeHeaders object exposing all HTTP Headers as a Map
   * 
   * @param httpHeaders as an input source
   * @return the HTTP Headers as a MimeHeaders object exposing all HTTP Headers as a Map
   */
  public MimeHeaders fromHttpHeaders(Map<String, String> httpHeaders) {
    LOGGER.trace("Deserializing headers");
    MimeHeaders mimeHeaders = new MimeHeaders();
    if (httpHeaders != null) {
      mimeHeaders.putAll(httpHeaders);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Returning:");
        for (String key : mimeHeaders.keySet()) {
          LOGGER.trace("{},{}", key, mimeHeaders.get(key));
        }
      }
    } else {
      LOGGER.debug("Null HTTP Headers");
    }
    return mimeHeaders;
  }

  /**
   * Reads a single header line, up to the next CRLF or the end of the stream.
   * 
   * @param inputStream input source containing header lines (at least one Header for a valid AS2 Message).
   * @return the header line for consumers to parse
   * @throws IOException if reading from the stream fails
   */
  String readLine(InputStream inputStream) throws IOException {
    StringBuffer loggerLine = new StringBuffer();
    FIFOByteBuffer fifoByteBuffer = new FIFOByteBuffer(CRLF.length);
    int count = fifoByteBuffer.fillFifoBuffer(inputStream);
    if (LOGGER.isTraceEnabled()) {
      for (int i = 0; i < count; i++) {
        loggerLine.append((char) fifoByteBuffer.getBytes()[i]);
      }
    }
    StringBuilder stringBuilder = new StringBuilder();

    // need to fill the entire buffer
    if (count == fifoByteBuffer.size()) {
      while (!(fifoByteBuffer.getBytes()[0] == CRLF[0] && fifoByteBuffer.getBytes()[1] == CRLF[1])) {

        int nextByte = inputStream.read();
        if (nextByte != -1) {
          if (LOGGER.isTraceEnabled()) {
            loggerLine.append((char) nextByte);
          }
          stringBuilder.append((char) fifoByteBuffer.pushPull(nextByte));
        } else {
          // empty whats left in buffer and return (EOF)
          for (byte buffByte : fifoByteBuffer.getBytes()) {
            stringBuilder.append((char) buffByte);
          }
          return stringBuilder.toString();
        }
      }
      // else (count < size) i.e. EOF or count == 0 = an empty line
    } else if (count < fifoByteBuffer.size()) {
      for (int i = 0; i < count; i++) {
        // add last items
        stringBuilder.append((char) fifoByteBuffer.getBytes()[i]);
      }
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Header line: " + loggerLine.toString());
    }
    return stringBuilder.toString();
  }
}
