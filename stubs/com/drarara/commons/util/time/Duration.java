// Stand-in for the maker's duration (not to be had here): a span of time, written as ISO-8601 (e.g. PT1.25S)
// in the logs.
package com.drarara.commons.util.time;

public final class Duration {

	private final java.time.Duration duration;

	private Duration(java.time.Duration duration) {
		this.duration = duration;
	}

	public static Duration fromMilliseconds(long milliseconds) {
		return new Duration(java.time.Duration.ofMillis(milliseconds));
	}

	@Override
	public String toString() {
		return duration.toString();
	}
}
