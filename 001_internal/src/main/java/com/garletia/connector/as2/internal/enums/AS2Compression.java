/*
 * Maps each compression option to its lowercase canonical name, and resolves a configured string
 * back to a constant.
 */
package com.garletia.connector.as2.internal.enums;

import java.util.stream.Stream;

public enum AS2Compression {
  NONE("none"), ZLIB("zlib");

  private String canonicalName;

  AS2Compression(String canonicalName) {
    this.canonicalName = canonicalName;
  }

  public String getCanonicalName() {
    return canonicalName;
  }

  public static AS2Compression findByCanonicalName(String canonicalName) {
    return Stream.of(values())
        .filter(as2Compression -> matches(canonicalName, as2Compression))
        .findFirst()
        .orElse(null);
  }

  /**
   * Matches either the canonical name or the constant name, ignoring case, so "zlib" and "Zlib"
   * both give ZLIB. A null input matches neither, so findByCanonicalName returns null.
   */
  private static boolean matches(String canonicalName, AS2Compression as2Compression) {
    return as2Compression.canonicalName.equalsIgnoreCase(canonicalName) ||
        as2Compression.name().equalsIgnoreCase(canonicalName);
  }
}
