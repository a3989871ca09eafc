/*
 * Holds the shared status codes used across the program as constants. Each code has a fixed
 * message, and some messages contain MessageFormat placeholders such as {0} and {1}. Callers fill
 * these through args on StatusCode, which this class does not override, so the result is a plain
 * StatusCode.
 */
package com.fennotix.mirror.basic.common.code;

/**
 * @className: CommonStatusCode
 */
public final class CommonStatusCode extends StatusCode {
    /**
     * This is the only success code here. Every other constant is an error code.
     */
    public static final CommonStatusCode OK = new CommonStatusCode(200, "success");
    /**
     * {0} is filled from the first argument passed to args, for example the name of the parameter
     * that was rejected.
     */
    public static final CommonStatusCode INVALID_ARGUMENT = new CommonStatusCode(1000, "Illegal parameter: {0}");
    /**
     * It takes two arguments: the method that was used and the methods that are supported.
     */
    public static final CommonStatusCode NOT_SUPPORTED_METHOD = new CommonStatusCode(1001, "Request method: {0} not support，Support methods: {1}");
    public static final CommonStatusCode ARGUMENT_TYPE_MISMATCH = new CommonStatusCode(1002, "Parameter type mismatch, Parameter {0} the expected type is: {1}");
    public static final CommonStatusCode NOT_SUPPORTED_MEDIA_TYPE = new CommonStatusCode(1003, "MediaType not support，Please check that the content type is set correctly");
    public static final CommonStatusCode DATA_NOT_EXIST = new CommonStatusCode(1004, "Data does not exist: {0}");
    public static final CommonStatusCode TOO_MANY_REQUEST = new CommonStatusCode(1005, "Too many requests error");

    /**
     * Codes 5000 to 5002 cover failures of remote and blockchain calls.
     */
    public static final CommonStatusCode RPC_CALL_FAILED = new CommonStatusCode(5000, "Rpc call failed，Wrong information:{0}");
    public static final CommonStatusCode RPC_CALL_RETURN_NULL = new CommonStatusCode(5001, "Rpc call response data is empty");

    /**
     * These two reuse the HTTP status numbers, unlike the four-digit codes above.
     */
    public static final CommonStatusCode UNAUTHORIZED_ERROR = new CommonStatusCode(401, "unauthorized");
    public static final CommonStatusCode FORBIDDEN_ERROR = new CommonStatusCode(403, "No Access");
    public static final CommonStatusCode COMMON_ERROR = new CommonStatusCode(9999, "System error, please contact customer service");

    public static final CommonStatusCode BLOCKCHAIN_CALL_FAILED = new CommonStatusCode(5002, "Blockchain interface call failed, error message:{0}");

    private CommonStatusCode(int code, String message) {
        super(code, message);
    }

    private CommonStatusCode(int code, String message, Object[] args) {
        super(code, message, args);
    }
}
