/*
 * Abstract map action that adds nothing to its base class.
 */
package com.selririx.themescape.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public abstract class CachedMapAction<R extends Result> extends AbstractMapAction<R> {

    public CachedMapAction() {}
}
