/*
 * Pairs a thrown exception with the servlet request it happened in; this is the value type that
 * the ExceptionSettings consumer accepts.
 */
package com.fennotix.mirror.basic.web.exception.setting;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>ExceptionBusinessEntity</p>
 */
public class ExceptionBusinessEntity {

    private Throwable throwable;
    private HttpServletRequest httpServletRequest;

    /**
     * Neither argument is checked for null, and both fields can be replaced later through the
     * setters.
     */
    public ExceptionBusinessEntity(Throwable throwable, HttpServletRequest httpServletRequest) {
        this.throwable = throwable;
        this.httpServletRequest = httpServletRequest;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }
}
