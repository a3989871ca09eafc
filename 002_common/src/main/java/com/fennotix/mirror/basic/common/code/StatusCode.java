/*
 * Pairs a numeric code with a message template and optional format arguments. Subclasses define
 * the constants, and args makes a formatted copy of one without changing it.
 */
package com.fennotix.mirror.basic.common.code;

import java.text.MessageFormat;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @className: StatusCode
 */
public class StatusCode {
    private static final Logger log = LoggerFactory.getLogger(StatusCode.class);

    protected int code;
    protected String message;
    protected Object[] args;

    public StatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public StatusCode(int code, String message, Object[] args) {
        this.code = code;
        this.message = message;
        this.args = args;
    }

    /**
     * Returns a new object, so the shared constants are never changed and can safely be used by
     * many callers at once.
     */
    public StatusCode args(Object... args) {
        return new StatusCode(this.code, this.message, args);
    }

    public String getMessage() {
        // MessageFormat runs only when arguments exist. For example, INVALID_ARGUMENT.args("name")
        // gives "Illegal parameter: name". Without arguments, the raw template comes back, {0}
        // included.
        return args != null && args.length > 0 ? MessageFormat.format(this.message, args) : this.message;
    }

    public int getCode() {
        return this.code;
    }

    public Object[] getArgs() {
        return this.args;
    }

    @Override
    public String toString() {
        return "StatusCode(code=" + this.getCode() + ", message=" + this.getMessage() + ", args=" + Arrays.deepToString(this.getArgs()) + ")";
    }
}
