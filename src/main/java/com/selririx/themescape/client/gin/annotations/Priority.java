/*
 * Guice binding annotation that tags a field, parameter or method with an integer, so several
 * bindings of one type can be distinguished by priority.
 */
package com.selririx.themescape.client.gin.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Priority {

  public int value();
	
}
