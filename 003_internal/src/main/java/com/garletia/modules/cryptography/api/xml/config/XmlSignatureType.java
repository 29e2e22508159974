package com.garletia.modules.cryptography.api.xml.config;

/**
 * Where an XML signature stands relative to the content it signs.
 */
public enum XmlSignatureType {
  /** Inside the signed element (or document). */
  ENVELOPED,
  /** Around the signed content, which goes into a {@code ds:Object} of the signature. */
  ENVELOPING,
  /** Beside the signed element, referencing it by id. */
  DETACHED
}
