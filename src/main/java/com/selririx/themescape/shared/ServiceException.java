/*
 * A checked, GWT-serializable exception that can carry a stack trace as text alongside the usual
 * message and cause.
 */
package com.selririx.themescape.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ServiceException extends Exception implements IsSerializable{
    private String stackTraceString;

    public ServiceException() {
    }

    public ServiceException(String msg) {
        super(msg);
    }

    public ServiceException(String msg, Throwable cause, String stackTraceString) {
        // The message is taken from the innermost cause: an IOException("disk") wrapped in two
        // RuntimeExceptions still yields "disk". A null cause makes getRootCause throw
        // NullPointerException.
        super(getRootCause(cause).getMessage(), cause);
        this.stackTraceString = stackTraceString;
    }

    public ServiceException(Throwable cause, String stackTraceString) {
        super(getRootCause(cause).getMessage(), cause);
        this.stackTraceString = stackTraceString;
    }

    public String getStackTraceString() {
        return stackTraceString;
    }

    private static Throwable getRootCause(Throwable cause){
        Throwable rootCause = cause;
        while (rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }
}
