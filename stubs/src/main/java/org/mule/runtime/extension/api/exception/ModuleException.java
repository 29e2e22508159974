/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.extension.api.exception;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class ModuleException extends MuleRuntimeException {

  private final ErrorTypeDefinition<? extends Enum<?>> type;

  public ModuleException(I18nMessage message, ErrorTypeDefinition<? extends Enum<?>> type, Throwable cause) {
    super(message, cause);
    this.type = type;
  }

  public ModuleException(I18nMessage message, ErrorTypeDefinition<? extends Enum<?>> type) {
    super(message);
    this.type = type;
  }

  public ModuleException(String message, ErrorTypeDefinition<? extends Enum<?>> type, Throwable cause) {
    this(I18nMessageFactory.createStaticMessage(message), type, cause);
  }

  public ModuleException(String message, ErrorTypeDefinition<? extends Enum<?>> type) {
    this(I18nMessageFactory.createStaticMessage(message), type);
  }

  public ErrorTypeDefinition<? extends Enum<?>> getType() {
    return type;
  }
}
