package com.selririx.themescape.client.gin.annotations;

import java.lang.annotation.Annotation;

/**
 * A Priority instance built at run time. Equality and hash follow the Annotation contract, so a
 * binding made with it matches an injection point annotated @Priority of the same value.
 */
class PriorityImpl implements Priority {

	private final int value;

	PriorityImpl(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	public Class<? extends Annotation> annotationType() {
		return Priority.class;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Priority && ((Priority) o).value() == value;
	}

	@Override
	public int hashCode() {
		return (127 * "value".hashCode()) ^ Integer.valueOf(value).hashCode();
	}

	@Override
	public String toString() {
		return "@" + Priority.class.getName() + "(value=" + value + ")";
	}
}
