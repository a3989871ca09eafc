/*
 * A BusinessException that carries only a status code, handed straight to the parent, and adds
 * nothing else.
 */
package com.fennotix.mirror.basic.web.exception;

import com.fennotix.mirror.basic.common.code.StatusCode;

/**
 * web项目中忽略的业务异常处理
 * @see BusinessException
 */
public class IgnoredBusinessException extends BusinessException {

    public IgnoredBusinessException(StatusCode errorCode) {
        super(errorCode);
    }
}
