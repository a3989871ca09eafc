/*
 * Generic envelope for one JSON-RPC reply: result holds the typed payload, error any failure text,
 * and id the echoed request id.
 */
package com.fennotix.mirror.blockchain.btc.dto;

public class BtcRespDTO<T> {

    /**
     * 响应
     */
    private T result;

    /**
     * 错误消息
     */
    private String error;

    /**
     * id
     */
    private String id;

    public String getId() {
        return id;
    }

    /**
     * BtcOkHttpClient.doRequest returns the reply only when this is null, empty or whitespace, and
     * throws otherwise.
     */
    public String getError() {
        return error;
    }

    public T getResult() {
        return result;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setError(final String error) {
        this.error = error;
    }

    public void setResult(final T result) {
        this.result = result;
    }
}
