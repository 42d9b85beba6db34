/*
 * Query base that adds a forceIndex string and filters on creation-time and modification-time
 * ranges to SimplePageQuery's paging and ordering. All three are hidden from the generated API
 * model. Both constructors delegate to the parent, so paging defaults and behaviour come from
 * there.
 */
package com.github.welrarex.sword.domain;

import com.github.welrarex.sword.domain.dto.range.DateTimeRange;

import io.swagger.annotations.ApiModelProperty;

/**
 * 领域实体查询基类
 */
public class DomainEntityQuery extends SimplePageQuery {

	private static final long serialVersionUID = 1L;

	@ApiModelProperty(hidden = true)
	private String forceIndex;
	
	@ApiModelProperty(value = "创建时间范围过滤条件", hidden = true)
	private DateTimeRange gmtCreateRange;
	
	@ApiModelProperty(value = "修改时间范围过滤条件", hidden = true)
	private DateTimeRange gmtModifyRange;

	public DomainEntityQuery() {
		super();
	}
	
	/**
	 * The parent's two-argument constructor stores the values as given, without the replacement
	 * that setPageNo and setPageSize apply.
	 */
	public DomainEntityQuery(int pageNo, int pageSize) {
		super(pageNo, pageSize);
	}
	
	public String getForceIndex() {
		return forceIndex;
	}

	public void setForceIndex(String forceIndex) {
		this.forceIndex = forceIndex;
	}

	public DateTimeRange getGmtCreateRange() {
		return gmtCreateRange;
	}

	public void setGmtCreateRange(DateTimeRange gmtCreateRange) {
		this.gmtCreateRange = gmtCreateRange;
	}

	public DateTimeRange getGmtModifyRange() {
		return gmtModifyRange;
	}

	public void setGmtModifyRange(DateTimeRange gmtModifyRange) {
		this.gmtModifyRange = gmtModifyRange;
	}

}
