/*
 * Reports an ElasticJob failure. handleException logs the job name, closes the current log context
 * with level ALL through LogHelper, and then passes the cause to the inherited
 * ErrorHandler.handle. getType returns the fixed name that identifies this handler, and init takes
 * no settings.
 */
package com.fennotix.mirror.basic.job.exception;

import com.fennotix.mirror.basic.log.LogHelper;
import com.fennotix.mirror.basic.log.LogLevelEnum;
import com.fennotix.mirror.basic.log.handler.ErrorHandler;

import java.util.Properties;

import org.apache.shardingsphere.elasticjob.error.handler.JobErrorHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonJobExceptionHandle extends ErrorHandler implements JobErrorHandler {

    /**
     * EGG 框架错误处理
     */
    public static final String EGG_ERROR_HANDLER_TYPE = "EGG-ErrorHandler";

    private final Logger logger = LoggerFactory.getLogger(CommonJobExceptionHandle.class);

    @Override
    public void handleException(String jobName, Throwable cause) {
        logger.error(String.format("Job '%s' exception occur in job processing", jobName));
        // The log is ended before delegating, so it is closed even if handle throws.
        LogHelper.endLog(LogLevelEnum.ALL);
        super.handle(cause);
    }

    @Override
    public String getType() {
        return EGG_ERROR_HANDLER_TYPE;
    }

    @Override
    public void init(Properties properties) {

    }
}
