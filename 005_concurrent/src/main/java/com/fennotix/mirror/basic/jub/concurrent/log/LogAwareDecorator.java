/*
 * Wraps each Spring async task so that it runs with a sub-log opened at the configured level and
 * tagged "ASYNC". Exceptions from the task go to the ErrorHandler instead of propagating. The log
 * and log4j MDC state are reset afterwards. TtlRunnable.get captures TransmittableThreadLocal
 * values when decorate is called and replays them on the worker thread.
 */
package com.fennotix.mirror.basic.jub.concurrent.log;

import com.alibaba.ttl.TtlRunnable;
import com.fennotix.mirror.basic.log.LogHelper;
import com.fennotix.mirror.basic.log.LogLevelEnum;
import com.fennotix.mirror.basic.log.handler.ErrorHandler;

import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskDecorator;

/**
 * @Description 日志包装
 */
public class LogAwareDecorator implements TaskDecorator {

  private final Logger log = LoggerFactory.getLogger(LogAwareDecorator.class);

  private final LogLevelEnum logLevelEnum;

  private final ErrorHandler errorHandler;

  public LogAwareDecorator(ErrorHandler errorHandler, LogLevelEnum logLevelEnum) {
    this.errorHandler = errorHandler;
    this.logLevelEnum = logLevelEnum;
  }
  
  @Override
  public Runnable decorate(Runnable delegate) {
    return TtlRunnable.get(
      () -> {
        try {
          LogHelper.initSubLog(logLevelEnum, "ASYNC");
          log.debug("====== async task begin ======");
          delegate.run();
          log.debug("====== async task end ======");
        } catch (Exception e) {
          // 错误全局处理
          errorHandler.handle(e);
        } finally {
          LogHelper.endLog(logLevelEnum);
          // Cleared after endLog so that a pooled thread carries no MDC values into its next task.
          MDC.clear();
        }
      }
    );
  }
}
