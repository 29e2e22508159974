package com.garletia.connector.as2.internal.codec;

import com.garletia.connector.as2.internal.enums.EncodingType;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Encoding declaration interface.
 */
public abstract class Encoding {

  /**
   * Filled once at class load, and each instance is shared by every stream of its type, so
   * implementations must keep no per-stream state.
   */
  private static final Map<EncodingType, Encoding> encodingMap = new HashMap<>();

  static {
    encodingMap.put(EncodingType.BASE64, new MimeBase64Encoding(false));
    encodingMap.put(EncodingType.QUOTED_PRINTABLE, new QuotedPrintableEncoding());
  }

  /**
   * Returns null for unregistered types and for null, which the builder treats as no encoding.
   */
  public static Encoding getEncodingForType(EncodingType type) {
    return encodingMap.get(type);
  }

  /**
   * Encodes the requested stream
   *
   * @param fromStream Parameter to assign on the property stream
   */
  public abstract byte[] encode(PushbackInputStream fromStream) throws IOException;

  /**
   * Decodes the requested stream
   *
   * @param fromStream Parameter to assign on the property stream
   */
  public abstract byte[] decode(PushbackInputStream fromStream) throws IOException;

  /**
   * Decodes the requested string
   *
   * @param fromString Parameter to assign on the property string
   */
  public abstract byte[] decode(String fromString);
}
