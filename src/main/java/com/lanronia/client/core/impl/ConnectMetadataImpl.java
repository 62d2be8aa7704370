package com.lanronia.client.core.impl;

import com.lanronia.client.core.ConnectMetadata;

/**
 * Paging metadata of a collection, filled by Jackson from a page's "metadata" object.
 */
public class ConnectMetadataImpl implements ConnectMetadata {

	private int totalCount;

	private int limit;

	private int offset;

	@Override
	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	@Override
	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
