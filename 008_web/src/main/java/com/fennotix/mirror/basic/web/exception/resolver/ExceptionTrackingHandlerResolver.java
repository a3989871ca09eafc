/*
 * Passes each exception that Spring MVC tries to resolve to the injected ErrorHandler, then steps
 * aside so the later resolvers still build the response.
 */
package com.fennotix.mirror.basic.web.exception.resolver;

import com.fennotix.mirror.basic.log.handler.ErrorHandler;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.Ordered;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

/**
 * web项目中追踪异常处理解析器,入侵整个spring mvc配置,跟踪记录所有异常
 */
public class ExceptionTrackingHandlerResolver extends AbstractHandlerExceptionResolver {

    @Resource
    private ErrorHandler errorHandler;

    /**
     * @see
     * org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver
     */
    public ExceptionTrackingHandlerResolver() {
        // Highest precedence puts this resolver first in the chain, so it sees exceptions before
        // any resolver that would consume them.
        setOrder(Ordered.HIGHEST_PRECEDENCE);
    }

    /**
     * Returning null tells Spring the exception is unresolved, so the chain moves on to the next
     * resolver.
     */
    @Override
    protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        //handle
        errorHandler.handle(ex);

        //doNotThing
        return null;
    }

}
