/*
 * Declares an element-free marker annotation for methods, kept at runtime so reflection can detect
 * it.
 */
package retrofit2.x;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documented puts this marker into the generated Javadoc of annotated methods.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RuntimeMethodMarker {

}
