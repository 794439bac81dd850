/*
 * Base DTO holding one remote set of related T items.
 */
package com.selririx.themescape.shared;

public abstract class AbstractHasRemoteMany<T extends DTO> extends AbstractDTO implements HasRemoteMany<T>{
	
	private RemoteSet<T> many;

	public RemoteSet<T> getMany() {
		return many;
	}

	public void setMany(RemoteSet<T> many) {
		this.many = many;
	}

}
