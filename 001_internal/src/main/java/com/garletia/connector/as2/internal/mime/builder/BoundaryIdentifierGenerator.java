/*
 * Produces the boundary strings used to separate parts of multipart MIME messages.
 */
package com.garletia.connector.as2.internal.mime.builder;

public interface BoundaryIdentifierGenerator {

  String generateBoundaryIdentifier();
}
