/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.extension.api.annotation.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface Optional {

  String defaultValue() default "";
}
