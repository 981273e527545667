/*
 * Annotation for a type that, through @Import, adds OSSAutoConfiguration to the Spring context; it
 * is retained at runtime and documented.
 */
package com.ellerix.start.oss;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(OSSAutoConfiguration.class)
public @interface EnableOSSAutoConfiguration {
}
