package com.selririx.themescape.client.gin.annotations;

import com.selririx.themescape.client.selection.SelectionMode;

import java.lang.annotation.Annotation;

/**
 * A Selection instance built at run time. Equality and hash follow the Annotation contract, so a
 * binding made with it matches an injection point annotated @Selection of the same mode.
 */
class SelectionImpl implements Selection {

	private final SelectionMode value;

	SelectionImpl(SelectionMode value) {
		this.value = value;
	}

	public SelectionMode value() {
		return value;
	}

	public Class<? extends Annotation> annotationType() {
		return Selection.class;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Selection && ((Selection) o).value().equals(value);
	}

	@Override
	public int hashCode() {
		return (127 * "value".hashCode()) ^ value.hashCode();
	}

	@Override
	public String toString() {
		return "@" + Selection.class.getName() + "(value=" + value + ")";
	}
}
