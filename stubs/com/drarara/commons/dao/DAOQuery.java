// Stand-in for the maker's DAO query (not to be had here): an optional filter, order and page.
package com.drarara.commons.dao;

import com.drarara.commons.dao.impl.OrderBy;
import com.drarara.commons.dao.impl.PropFilter;

public class DAOQuery {

	private final PropFilter filter;
	private final OrderBy orderBy;
	private final PageCriteria pageCriteria;

	public DAOQuery(PropFilter filter, OrderBy orderBy, PageCriteria pageCriteria) {
		this.filter = filter;
		this.orderBy = orderBy;
		this.pageCriteria = pageCriteria;
	}

	public PropFilter getFilter() {
		return filter;
	}

	public OrderBy getOrderBy() {
		return orderBy;
	}

	public PageCriteria getPageCriteria() {
		return pageCriteria;
	}
}
