/*
 * A predicate that decides whether a MimePart matches a search, as used by MimePartFinder.
 */
package com.garletia.connector.as2.internal.mime;

public interface MimePartSelector {

  boolean select(MimePart mimePart);
}
