/*
 * Paging and ordering base for queries, holding a 1-based page number, a page size, a needCount
 * flag and an ordered list of column/direction pairs. getStart and getLimit turn the page into an
 * offset and limit. setPageNo and setPageSize replace non-positive values with 1 and
 * DEFAULT_PAGE_SIZE. The two-argument constructor and setPageable store their values as given.
 */
package com.github.welrarex.sword.domain;

import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.core.Entry;
import com.github.welrarex.sword.core.Strings;
import com.google.common.collect.Lists;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

/**
 * 简单分页排序查询基类
 */
public class SimplePageQuery implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/** 默认每页请求记录数 */
	public static final int DEFAULT_PAGE_SIZE = 10;
	
	/** 最大返回结果集 */
	public static final int MAX_QUERY_SIZE = 5000;

	/** 查询第几页默认为1 */
	@ApiModelProperty(value = "查询第几页", example = "1")
	private int pageNo = 1;
	/** 每页请求记录数,默认10条 */
	@ApiModelProperty(value = "每页请求记录数", example = "10")
	private int pageSize = DEFAULT_PAGE_SIZE;	
	/** 是否需要统计满足条件的记录数 默认为true */
	@ApiModelProperty(hidden = true)
	private boolean needCount = true;
	/** 排序字段 */
	@ApiModelProperty(value = "排序字段", dataType = "array", example = "[{\"key\":\"priority\",\"value\":\"ASC\"},{\"key\":\"created_time\",\"value\":\"DESC\"}]")
	private List<Entry<String, String>> orderByList;
	
	public SimplePageQuery() {
		super();
	}
	
	public SimplePageQuery(int pageNo, int pageSize) {
		super();
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}
	
	public void setPageable(int pageNo, int pageSize) {
		// Like the constructor, this skips the non-positive replacement done by setPageNo and
		// setPageSize.
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}
	
	/**
	 * 添加排序字段
	 * @param column 排序字段列名称(注意：是数据库表字段名称，而不是java 实体字段名)
	 * @param desc 是否倒排
	 */
	public void addOrderBy(String column, boolean desc) {
		if (null == orderByList) {
			orderByList = Lists.newArrayList();
		}
		// Entries keep insertion order, so the first column added sorts first; desc=true stores
		// "DESC", otherwise "ASC".
		orderByList.add(Entry.create(column, desc? "DESC" : "ASC"));
	}

	public boolean isNeedCount() {
		return needCount;
	}

	public void setNeedCount(boolean needCount) {
		this.needCount = needCount;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		// setPageNo(0) or setPageNo(-3) both store 1.
		this.pageNo = 0 >= pageNo ? 1 : pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		// setPageSize(0) stores 10.
		this.pageSize = 0 >= pageSize ? DEFAULT_PAGE_SIZE : pageSize;
	}
	
	@ApiModelProperty(hidden = true)
	public int getStart() {
		// Zero-based offset of the page's first row: page 3 with size 10 gives (3-1)*10 = 20.
		return (pageNo - 1) * pageSize;
	}
	
	@ApiModelProperty(hidden = true)
	public int getLimit() {
		return pageSize;
	}

	public List<Entry<String, String>> getOrderByList() {
		// Null until addOrderBy is first called, since no setter exists.
		return orderByList;
	}

	@Override
    public String toString() {
    	return Strings.concat(getClass().getSimpleName(), ":", BizObjects.getSortedFields(this).toString());
    }
	
}
