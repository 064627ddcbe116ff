// Stand-in for the maker's offset clock (not to be had here): reads the wrapped clock once, then answers the JVM
// clock plus the offset between the two, so a slow clock such as the database's is not asked again.
package com.drarara.commons.util.time;

import java.util.Date;

public class OffsetCurrentDateProvider implements CurrentDateProvider {

	private final CurrentDateProvider referenceProvider;
	private Long offsetMillis;

	public OffsetCurrentDateProvider(CurrentDateProvider referenceProvider) {
		this.referenceProvider = referenceProvider;
	}

	@Override
	public synchronized Date getCurrentDate() {
		if (offsetMillis == null) {
			offsetMillis = referenceProvider.getCurrentDate().getTime() - System.currentTimeMillis();
		}
		return new Date(System.currentTimeMillis() + offsetMillis);
	}
}
