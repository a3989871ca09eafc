/*
 * Builds business status codes by joining an application id and a zero-padded four-digit sub code
 * into one integer code. The message and any format arguments work as in StatusCode.
 */
package com.fennotix.mirror.basic.common.code;

/**
 * @className: BizStatusCode
 */
public final class BizStatusCode extends StatusCode {
    public static final int MIN_APP_ID = 1000;
    public static final int MAX_NUMBER = 10000;

    private BizStatusCode(int code, String message) {
        super(code, message);
    }

    private BizStatusCode(int code, String message, Object[] args) {
        super(code, message, args);
    }

    /**
     * Both ranges are checked first, so the joined number has at most eight digits and fits in an
     * int. For example, appId 1001 and subCode 23 give "0023" and then the code 10010023.
     */
    public static BizStatusCode newInstance(int appId, int subCode, String message) {
        if (appId < MIN_APP_ID || appId >= MAX_NUMBER) {
            throw new IllegalArgumentException("the range of appId code must be [" + MIN_APP_ID + ", " + MAX_NUMBER + ")");
        }
        if (subCode < 1 || subCode >= MAX_NUMBER) {
            throw new IllegalArgumentException("the range of subCode code must be [1, " + MAX_NUMBER + ")");
        }
        String subCodeStr = String.format("%04d", subCode);
        int code = Integer.parseInt("" + appId + subCodeStr);
        return new BizStatusCode(code, message);
    }

    @Override
    public BizStatusCode args(Object... args) {
        // Returns a new instance and leaves the shared constant unchanged.
        return new BizStatusCode(code, message, args);
    }
}
