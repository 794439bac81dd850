package com.selririx.themescape.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

/** Represents void actions without a response */
public class VoidResult implements Result {
    /**
     * isSucess starts false here until deserialization fills in the sent value.
     */
    VoidResult() {
        //required for deserialization
    }

    public VoidResult(boolean sucess) {
        isSucess = sucess;
    }

    private boolean isSucess;

    public boolean isSucess() {
        return isSucess;
    }
}
