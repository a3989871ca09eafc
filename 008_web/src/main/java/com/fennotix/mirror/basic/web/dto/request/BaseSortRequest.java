/*
 * Adds an optional list of sort entries, read from the JSON key sort, to the paging fields
 * inherited from BasePageRequest.
 */
package com.fennotix.mirror.basic.web.dto.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 基础排序请求
 */
public class BaseSortRequest extends BasePageRequest {

	/**
	 * 排序对象
	 */
	@JsonProperty("sort")
	private List<Sort> sorts;

	public List<Sort> getSorts() {
		return sorts;
	}

	@JsonProperty("sort")
	public void setSorts(final List<Sort> sorts) {
		this.sorts = sorts;
	}

}
