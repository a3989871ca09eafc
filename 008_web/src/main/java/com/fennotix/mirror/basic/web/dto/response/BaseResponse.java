/*
 * Wraps a controller reply as result_code, msg, data and elapsed_time, and lets a caller unwrap
 * the data or fail. The factories go through build, which writes the fields straight from a
 * StatusCode. isSuccess compares the code with CommonStatusCode.OK, and the getOrThrow overloads
 * delegate to the three-argument form.
 */
package com.fennotix.mirror.basic.web.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.common.code.StatusCode;
import com.fennotix.mirror.basic.web.exception.RpcException;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * web 项目中controller返回的公共java盒子
 */
public class BaseResponse<T> implements Serializable {

    @JsonProperty("result_code")
    private Integer code;
    @JsonProperty("msg")
    private String message;
    @JsonProperty("data")
    private T data;
    @JsonProperty("elapsed_time")
    private Long elapsedTime;

    /**
     * This is marked JsonIgnore on both field and setter, so it is never written out, and a
     * response read back from JSON keeps only code and message while this stays null.
     */
    @JsonIgnore
    private StatusCode statusCode;

    public static <T> BaseResponse<T> success() {
        return build(null, CommonStatusCode.OK);
    }

    public static <T> BaseResponse<T> success(T data) {
        return build(data, CommonStatusCode.OK);
    }

    public static <T> BaseResponse<T> fail(StatusCode statusCode) {
        return build(null, statusCode);
    }

    public static <T> BaseResponse<T> fail(T data, StatusCode statusCode) {
        return build(data, statusCode);
    }

    private static <T> BaseResponse<T> build(T data, StatusCode statusCode) {
        BaseResponse<T> response = new BaseResponse<>();
        response.code = statusCode.getCode();
        response.message = statusCode.getMessage();
        response.data = data;
        response.statusCode = statusCode;
        return response;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @JsonIgnore
    public boolean isSuccess() {
        // Objects.equals compares the boxed codes without unboxing, so a null code does not throw
        // here.
        return Objects.equals(CommonStatusCode.OK.getCode(), this.getCode());
    }

    @JsonIgnore
    public T getOrThrow() {
        // Throws on a failed reply, and returns null when a successful reply carries no data.
        return this.getOrThrow(true, () -> null);
    }

    @JsonIgnore
    public T getOrThrow(Supplier<T> dataHandlerIfNull) {
        // Never throws for a failed reply; for example, a failure with no data returns whatever
        // the supplier gives.
        return this.getOrThrow(false, dataHandlerIfNull);
    }

    @JsonIgnore
    public T getOrThrow(boolean throwIfFailed, Supplier<T> dataHandlerIfNull) {
        if (!isSuccess() && throwIfFailed) {
            // The status is fixed at 500, and the whole response rides in the exception so the
            // catcher can read its code and message.
            throw new RpcException(500, this);
        }
        return Optional.ofNullable(getData()).orElseGet(dataHandlerIfNull);
    }

    public Integer getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public T getData() {
        return this.data;
    }

    /**
     * None of the factories set this, so it stays null until setElapsedTime is called.
     */
    public Long getElapsedTime() {
        return this.elapsedTime;
    }

    public StatusCode getStatusCode() {
        return this.statusCode;
    }

    @JsonProperty("result_code")
    public void setCode(final Integer code) {
        this.code = code;
    }

    @JsonProperty("data")
    public void setData(final T data) {
        this.data = data;
    }

    @JsonProperty("elapsed_time")
    public void setElapsedTime(final Long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    @JsonIgnore
    public void setStatusCode(final StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "BaseResponse(code=" + this.getCode() + ", message=" + this.getMessage() + ", data=" + this.getData() + ", elapsedTime=" + this.getElapsedTime() + ", statusCode=" + this.getStatusCode() + ")";
    }
}
