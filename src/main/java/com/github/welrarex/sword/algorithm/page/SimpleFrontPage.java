/*
 * Page holder whose list and hasNext flag are set only in the constructor and read through
 * getters; the list is stored and returned as given, not copied.
 */
package com.github.welrarex.sword.algorithm.page;

import java.io.Serializable;
import java.util.List;

/**
 * 前端分页结果：当前页数据及是否还有下一页（无须总数）
 */
public class SimpleFrontPage<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<T> list;

	private boolean hasNext;

	public SimpleFrontPage(List<T> list, boolean hasNext) {
		this.list = list;
		this.hasNext = hasNext;
	}

	public List<T> getList() {
		return list;
	}

	public boolean isHasNext() {
		return hasNext;
	}

}
