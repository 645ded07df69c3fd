/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventMethod {

    Threading value() default Threading.Sync;
}
