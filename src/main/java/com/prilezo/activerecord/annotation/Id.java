/*
 * Marks a field, readable at runtime through reflection; increase is false unless set.
 */
package com.prilezo.activerecord.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Id annotation
 *
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
	 boolean increase() default false;
}
