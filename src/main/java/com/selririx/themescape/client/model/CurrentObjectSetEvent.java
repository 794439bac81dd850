/*
 * Bus event that carries one DTO and is delivered to CurrentObjectSetHandler.onCurrentObjectSet.
 */
package com.selririx.themescape.client.model;

import com.google.gwt.event.shared.GwtEvent;
import com.selririx.themescape.shared.DTO;

public class CurrentObjectSetEvent <T extends DTO> extends GwtEvent<CurrentObjectSetHandler> {
	/**
	 * One TYPE serves every T, so registered handlers receive events for any DTO type.
	 */
	public static Type<CurrentObjectSetHandler> TYPE = new Type<CurrentObjectSetHandler>();

	private final T object;
	
	public CurrentObjectSetEvent(T object)
	{
		this.object = object;
	}

	@Override
	public Type<CurrentObjectSetHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(CurrentObjectSetHandler handler) {
		handler.onCurrentObjectSet(this);
	}

	public T getObject() {
		return object;
	}

}
