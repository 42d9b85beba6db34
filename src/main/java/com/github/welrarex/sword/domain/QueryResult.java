/*
 * Mutable holder for a page of rows plus a total count; success sets both in one call, and the
 * list is kept as the same reference, not copied.
 */
package com.github.welrarex.sword.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 分页查询结果：记录总数和当前页数据
 */
public class QueryResult<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private long totalCount;

	private List<T> entry;

	public static <T> QueryResult<T> success(long totalCount, List<T> entry) {
		QueryResult<T> result = new QueryResult<>();
		result.setTotalCount(totalCount);
		result.setEntry(entry);
		return result;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public List<T> getEntry() {
		return entry;
	}

	public void setEntry(List<T> entry) {
		this.entry = entry;
	}

}
