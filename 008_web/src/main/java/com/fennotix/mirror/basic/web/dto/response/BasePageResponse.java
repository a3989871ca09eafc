/*
 * Builds paged API replies: the data list travels in the inherited data field, and total, page and
 * page_size sit beside it in the JSON. Each public factory goes through build. Build copies code
 * and message from the given StatusCode, keeps the StatusCode itself, then fills the paging
 * fields, so any argument a factory omits stays null.
 */
package com.fennotix.mirror.basic.web.dto.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.common.code.StatusCode;

import java.util.List;

/**
 * web项目分页java盒子
 */
public class BasePageResponse<T> extends BaseResponse<List<T>> {

    @JsonProperty("total")
    private Long total;
    @JsonProperty("page")
    private Long page;
    @JsonProperty("page_size")
    private Long pageSize;

    public static <T> BasePageResponse<T> success(List<T> data) {
        // Only the list is set; page, page size and total all stay null.
        return build(null, null, data, null, CommonStatusCode.OK);
    }

    public static <T> BasePageResponse<T> success(List<T> data, Long total) {
        return build(null, null, data, total, CommonStatusCode.OK);
    }

    public static <T> BasePageResponse<T> success(Long page, Long pageSize, List<T> data, Long total) {
        return build(page, pageSize, data, total, CommonStatusCode.OK);
    }

    public static <T> BasePageResponse<T> success(Long page, Long pageSize) {
        // Builds an empty page: there is no data list, but total is 0 rather than null. For
        // example success(3L, 10L) gives page 3, page_size 10, data null and total 0.
        return build(page, pageSize, null, 0L, CommonStatusCode.OK);
    }

    public static BasePageResponse fail(StatusCode statusCode) {
        // Raw return type; the data and every paging field are null, and only code, message and
        // status code are set.
        return build(null, null, null, null, statusCode);
    }

    private static <T> BasePageResponse<T> build(Long page, Long pageSize, List<T> list, Long total, StatusCode statusCode) {
        BasePageResponse<T> basePageResponse = new BasePageResponse<>();
        basePageResponse.setCode(statusCode.getCode());
        basePageResponse.setMessage(statusCode.getMessage());
        basePageResponse.setStatusCode(statusCode);

        basePageResponse.setPage(page);
        basePageResponse.setPageSize(pageSize);
        basePageResponse.setData(list);
        basePageResponse.setTotal(total);
        return basePageResponse;
    }

    public Long getTotal() {
        return this.total;
    }

    public Long getPage() {
        return this.page;
    }

    public Long getPageSize() {
        return this.pageSize;
    }

    @JsonProperty("total")
    public void setTotal(final Long total) {
        this.total = total;
    }

    @JsonProperty("page")
    public void setPage(final Long page) {
        this.page = page;
    }

    @JsonProperty("page_size")
    public void setPageSize(final Long pageSize) {
        this.pageSize = pageSize;
    }
}
