package com.garletia.connector.as2.internal.mime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class perform a depth first search looking for some {@link MimePart} that meet an specific criteria specify by
 * a {@link MimePartSelector}.
 *
 * @param <T> a MimePartSubClass
 */
public class MimePartFinder<T extends MimePart> {

  private final MimePartSelector selector;
  private static final Logger logger = LoggerFactory.getLogger(MimePartFinder.class);

  public MimePartFinder(MimePartSelector selector) {
    this.selector = selector;
  }

  /**
   * Pre-order search that returns the first match. The cast is unchecked, so the selector must
   * accept only instances of T, or the caller gets a ClassCastException.
   */
  public T find(MimePart mimePart) {
    logger.trace("Entering the MimePartFinder.find(mimePart) method.\nValidating mimePart by MimePartSelector criteria.");
    if (selector.select(mimePart)) {
      logger.trace("mimePart selected. Returning mimePart.");
      return (T) mimePart;
    }

    logger.trace("Checking condition 'mimePart.isMultiPart()'.");
    if (mimePart.isMultiPart()) {
      logger.trace("The mimePart is multi-part, so looking for each chunk.");
      for (MimePart childMimePart : mimePart.getMimeParts()) {
        T foundMimePart = find(childMimePart);
        if (foundMimePart != null) {
          logger.trace("childMimePart found. Returning childMimePart.");
          return foundMimePart;
        }
      }
    }

    return null;
  }
}
