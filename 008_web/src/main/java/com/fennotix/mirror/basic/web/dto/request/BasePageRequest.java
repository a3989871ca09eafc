/*
 * Carries paging input read from the JSON keys page and page_size. Both are nullable Longs, and no
 * default or bound is applied here, so callers must handle missing or non-positive values.
 */
package com.fennotix.mirror.basic.web.dto.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 基础分页请求
 */
public class BasePageRequest implements Serializable {

	/**
	 * 页码
	 */
	@JsonProperty("page")
	private Long page;

	/**
	 * 单页记录数
	 */
	@JsonProperty("page_size")
	private Long pageSize;

	public Long getPage() {
		return page;
	}

	public Long getPageSize() {
		return pageSize;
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
