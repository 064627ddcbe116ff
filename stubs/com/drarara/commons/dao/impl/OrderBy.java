// Stand-in for the maker's sort order (not to be had here): sort keys, first one first.
package com.drarara.commons.dao.impl;

import java.util.Arrays;
import java.util.List;

public class OrderBy {

	private final List<OrderByProp> props;

	public OrderBy(OrderByProp... props) {
		this.props = Arrays.asList(props);
	}

	public List<OrderByProp> getProps() {
		return props;
	}
}
