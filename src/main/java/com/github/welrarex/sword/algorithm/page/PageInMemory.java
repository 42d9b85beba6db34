/*
 * Cuts one page out of a full in-memory list and reports whether more items follow it, so no
 * separate total count is needed.
 */
package com.github.welrarex.sword.algorithm.page;

import java.util.ArrayList;
import java.util.List;

/**
 * 基于内存对象的分页断言
 * 
 *
 */
public class PageInMemory {

	/** 根据页码、页容量从所有列表中分页出一页数据记录 and 无须count(*)查询记录总数 **/
	public static <T> SimpleFrontPage<T> calPage(List<T> all, int pageNo,
			int pageSize) {
		List<T> list = new ArrayList<T>();
		if (null != all && 0 < all.size()) {

			boolean currPageHasData = all.size() > (pageNo - 1) * pageSize;
			boolean hasNextPage = all.size() > pageNo * pageSize;

			if (currPageHasData) {
				int limitStart = (pageNo - 1) * pageSize;
				int currPageSize = pageSize;
				// With 25 items, pageSize 10 and pageNo 3, the start is 20, and since 25 < 30 the
				// page holds 5 items and hasNextPage is false.
				if (all.size() < pageNo * pageSize) {
					currPageSize = all.size() - (pageNo - 1) * pageSize;
				}
				List<T> pageItems = new ArrayList<T>(all.subList(limitStart, limitStart + currPageSize));
				return new SimpleFrontPage<T>(pageItems, hasNextPage);
			}

			return new SimpleFrontPage<T>(list, hasNextPage);

		}

		return new SimpleFrontPage<T>(list, false);

	}

}
