/*
 * Resolves controller parameters marked with RequestParamObject by turning all request parameters
 * into one object of the parameter's type. The parameters are gathered into a map, written to JSON
 * and read back as that type, and Spring's data binder then runs any configured validation on the
 * result.
 */
package com.fennotix.mirror.basic.web.resolver;

import com.fennotix.mirror.basic.common.json.JSON;
import com.fennotix.mirror.basic.web.exception.InvalidRequestException;
import com.fennotix.mirror.basic.web.resolver.annotation.RequestParamObject;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.Conventions;
import org.springframework.core.MethodParameter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.mvc.method.annotation.AbstractMessageConverterMethodArgumentResolver;
import org.springframework.web.util.WebUtils;

/**
 * 多形勾数据传递 的对象 解析
 *
 */
public class RequestParameterObjectArgumentResolver extends AbstractMessageConverterMethodArgumentResolver {

    public RequestParameterObjectArgumentResolver(List<HttpMessageConverter<?>> converters) {
        super(converters);
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return (parameter.getParameterAnnotation(RequestParamObject.class) != null);
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        // Unwraps Optional<T> so the JSON is read into T rather than into Optional.
        parameter = parameter.nestedIfOptional();
        String name = Conventions.getVariableNameForParameter(parameter);
        // A null prefix takes every parameter under its full name; a single value is stored as a
        // String and a repeated one as a String[], e.g. ?a=1&b=2&b=3 gives a→"1" and b→["2","3"].
        Map<String, Object> map = WebUtils.getParametersStartingWith(webRequest.getNativeRequest(HttpServletRequest.class), null);
        String params = JSON.toJSON(map);
        Object arg = null;
        try {
            arg = JSON.fromJSON(params, parameter.getParameterType());
        } catch (Exception e) {
            // Any conversion failure, such as non-numeric text for a number field, is raised as
            // InvalidRequestException.
            throw new InvalidRequestException("resolveArgument error.", e);
        }
        if (arg != null) {
            // The binder is used only to validate the already-built object; no request values are
            // bound through it.
            WebDataBinder binder = binderFactory.createBinder(webRequest, arg, name);
            validateIfApplicable(binder, parameter);
            // isBindExceptionRequired is false when the next handler parameter is an Errors, so
            // validation errors then do not throw.
            if (binder.getBindingResult().hasErrors() && isBindExceptionRequired(binder, parameter)) {
                throw new MethodArgumentNotValidException(parameter, binder.getBindingResult());
            }
        }
        return arg;

    }

}
