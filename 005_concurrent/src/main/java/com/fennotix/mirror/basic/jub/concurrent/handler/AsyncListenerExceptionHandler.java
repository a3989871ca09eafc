/*
 * Handles exceptions thrown by Spring async methods that nobody else catches. Each exception first
 * goes to the global ErrorHandler. The handler then reads AsyncBusiness on the method to decide
 * whether to forward the exception to the pluggable AsyncExceptionHandler, and under which
 * business name. Methods without the annotation are always forwarded, named after the method with
 * an async-failure suffix.
 */
package com.fennotix.mirror.basic.jub.concurrent.handler;

import com.fennotix.mirror.basic.jub.concurrent.annotation.AsyncBusiness;
import com.fennotix.mirror.basic.log.handler.ErrorHandler;

import java.lang.reflect.Method;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * @Description 异步事件异常处理
 */
public class AsyncListenerExceptionHandler implements AsyncUncaughtExceptionHandler {

	/**
	 * No-op handler used by the one-argument constructor, so forwarding still happens but has no
	 * effect.
	 */
	public static final AsyncExceptionHandler EMPTY_EXCEPTION_HANDLER = (ex, methodName, businessName) -> {};
	
	private final ErrorHandler errorHandler;
	
	private final AsyncExceptionHandler asyncExceptionHandler;
	
	public AsyncListenerExceptionHandler(ErrorHandler errorHandler) {
		this(errorHandler, EMPTY_EXCEPTION_HANDLER);
	}

	public AsyncListenerExceptionHandler(
		ErrorHandler errorHandler, AsyncExceptionHandler asyncExceptionHandler
	) {
		this.errorHandler = errorHandler;
		this.asyncExceptionHandler = asyncExceptionHandler;
	}

	@Override
	public void handleUncaughtException(Throwable throwable, Method method, Object... objects) {
		// 错误全局处理
		errorHandler.handle(throwable);
		
		// AnnotationUtils.findAnnotation also searches overridden declarations in superclasses and
		// interfaces, not just the concrete method.
		AsyncBusiness asyncBusiness = AnnotationUtils.findAnnotation(method, AsyncBusiness.class);
		String businessName;
		boolean sendError;
		if (asyncBusiness != null) {
			businessName = asyncBusiness.businessName();
			sendError = asyncBusiness.sendError();
		} else {
			// 默认异步异常均需要进行通知
			businessName = method.getName() + "-异步调用异常";
			sendError = true;
		}
		if (sendError && asyncExceptionHandler != null) {
			// The method name is the declaring class's fully qualified name, '#', and the method
			// name, e.g. "com.x.OrderService#notify".
			asyncExceptionHandler.process(throwable, method.getDeclaringClass().getName() + "#" + method.getName(), businessName);
		}
	}
	
	/**
	 * 异步异常处理器
	 */
	public interface AsyncExceptionHandler {
		void process(Throwable throwable, String methodName, String businessName);
	}
}
