/*
 * Specializes the shared error handler so that exceptions Spring MVC raises while mapping, reading
 * or binding a request count as warnings. Every other exception makes this return false.
 */
package com.fennotix.mirror.basic.web.exception.handler;

import com.fennotix.mirror.basic.log.handler.ErrorHandler;

import org.springframework.beans.TypeMismatchException;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.web.HttpMediaTypeException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.multipart.MultipartException;

/**
 * web项目中错误处理器
 */
public class WebErrorHandler extends ErrorHandler {

    @Override
    protected boolean isWarningException(Throwable e) {
        // Because instanceof also matches subclasses, HttpMediaTypeNotSupportedException counts
        // through HttpMediaTypeException and MissingServletRequestParameterException through
        // ServletRequestBindingException.
        if (e instanceof HttpRequestMethodNotSupportedException
                || e instanceof HttpMediaTypeException
                || e instanceof TypeMismatchException
                || e instanceof BindException
                || e instanceof ServletRequestBindingException
                || e instanceof MethodArgumentNotValidException
                || e instanceof HttpMessageNotReadableException
                || e instanceof MultipartException) {
            return true;
        }
        return false;
    }

}
