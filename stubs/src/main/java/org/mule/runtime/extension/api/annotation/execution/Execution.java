/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.extension.api.annotation.execution;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.mule.runtime.api.meta.model.operation.ExecutionType;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Execution {

  ExecutionType value();
}
