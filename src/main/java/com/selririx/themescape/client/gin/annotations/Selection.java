/*
 * Guice binding annotation that qualifies an injection point with a SelectionMode, so one type can
 * be bound once per mode.
 */
package com.selririx.themescape.client.gin.annotations;

import com.google.inject.BindingAnnotation;
import com.selririx.themescape.client.selection.SelectionMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Selection {

  public SelectionMode value();
	
}
