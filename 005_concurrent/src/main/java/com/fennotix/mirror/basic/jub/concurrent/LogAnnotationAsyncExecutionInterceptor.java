/*
 * Renames the current action log entry when an AsyncBusiness method runs on a thread whose name
 * lacks "http-nio". The new name chains the last segment of the old action to
 * "SimpleClass-method", and the MDC action key is rewritten only if it is already present.
 */
package com.fennotix.mirror.basic.jub.concurrent;

import com.fennotix.mirror.basic.log.ActionLog;
import com.fennotix.mirror.basic.log.ActionLoggerImpl;
import com.fennotix.mirror.basic.log.LogHelper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.MDC;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.BridgeMethodResolver;
import org.springframework.util.ClassUtils;

public class LogAnnotationAsyncExecutionInterceptor implements MethodInterceptor {

    public Object invoke(final MethodInvocation invocation) throws Throwable {
        // Uses the method declared on the real target class, past proxies and bridge methods, so
        // the name shows the implementing class.
        Class<?> targetClass = invocation.getThis() != null ? AopUtils.getTargetClass(invocation.getThis()) : null;
        Method specificMethod = ClassUtils.getMostSpecificMethod(invocation.getMethod(), targetClass);
        final Method userDeclaredMethod = BridgeMethodResolver.findBridgedMethod(specificMethod);

        // 非 http 请求线程时覆盖 action
        if (!Thread.currentThread().getName().contains("http-nio")) {
            override(getActionName(userDeclaredMethod));
        }

        return invocation.proceed();
    }

    private void override(String action) {
        ActionLog actionLog = ActionLoggerImpl.get().currentActionLog();
        String newAction = action;
        if (actionLog != null) {
            // 取原 action 的最后一段作为前缀
            String original = !Optional.ofNullable(actionLog.getAction()).isPresent() ? "Unknown"
                    : Arrays.stream(actionLog.getAction().split("-")).reduce((fir, sec) -> sec).get();
            // Example: action "OrderController-create" and name "OrderService-send" give
            // "create>OrderService-send"; a later hop keeps only "send" from that, and a null
            // action gives "Unknown>OrderService-send".
            newAction = original + ">" + action;
            actionLog.setAction(newAction);
        }

        // With no current ActionLog, newAction is just the method name and only the MDC can
        // change.
        if (MDC.get(LogHelper.MDC_ACTION) != null) {
            MDC.put(LogHelper.MDC_ACTION, newAction);
        }
    }

    private String getActionName(Method userDeclaredMethod) {
        return userDeclaredMethod.getDeclaringClass().getSimpleName()
                + "-"
                + userDeclaredMethod.getName();
    }
}
