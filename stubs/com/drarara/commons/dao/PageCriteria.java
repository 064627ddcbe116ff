// Stand-in for the maker's page of results (not to be had here): rows skipped, then rows returned at most.
package com.drarara.commons.dao;

public class PageCriteria {

	private final long offset;
	private final int size;

	public PageCriteria(long offset, int size) {
		this.offset = offset;
		this.size = size;
	}

	public long getOffset() {
		return offset;
	}

	public int getSize() {
		return size;
	}
}
