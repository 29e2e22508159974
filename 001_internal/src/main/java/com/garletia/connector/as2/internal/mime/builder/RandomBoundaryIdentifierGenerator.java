package com.garletia.connector.as2.internal.mime.builder;

import java.util.Base64;
import java.util.Random;

/**
 * Class responsible for generating an unique boundary identifier for a new MimePart
 *
 */
public class RandomBoundaryIdentifierGenerator implements BoundaryIdentifierGenerator {

  @Override
  public String generateBoundaryIdentifier() {
    // 45 bytes encode to exactly 60 Base64 characters with no '=' padding. That stays under the
    // MIME encoder's 76-character line length, so no line break enters the identifier.
    byte randomBytes[] = new byte[45];
    new Random().nextBytes(randomBytes);
    byte randomChars[] = Base64.getMimeEncoder().encode(randomBytes);
    return "Part-" + new String(randomChars);
  }
}
