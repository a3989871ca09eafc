package com.fennotix.mirror.example.config;

import com.fennotix.mirror.basic.web.advice.BaseRestControllerErrorHandler;

import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Turns exceptions into BaseResponse bodies (403, 1004, 9999, ...).
 */
@RestControllerAdvice
public class ErrorAdvice extends BaseRestControllerErrorHandler {
}
