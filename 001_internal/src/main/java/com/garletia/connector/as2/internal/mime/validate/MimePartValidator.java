package com.garletia.connector.as2.internal.mime.validate;

import com.garletia.connector.as2.internal.mime.MimePart;

/**
 * Checks a parsed part of the content types it accepts.
 *
 * @param <T> the part type it validates
 */
public interface MimePartValidator<T extends MimePart> {

  boolean canValidate(String contentType);

  void validate(T mimePart);
}
