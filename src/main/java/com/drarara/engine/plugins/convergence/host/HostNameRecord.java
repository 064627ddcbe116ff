package com.drarara.engine.plugins.convergence.host;

import com.drarara.commons.util.lang.Assert;

import java.util.Date;

/**
 * Data model for the host name table
 * @see HostNameValidationService 
 */
public class HostNameRecord implements Cloneable {
	
	/** hostName */
	private String hostName;
	/** hit count, i.e. estimated number of occurences of this host name */
	private long hitCount = 0;
	/** bootstrap data indicator */
	private boolean seedData;
	/** date of the last time that host was valid */
	private Date lastValidDate;
	/** date of the first time that host was not valid */
	private Date firstInvalidDate;
	/** date of the last time that host was not valid */
	private Date lastInvalidDate;
	/** current domain validity */
	private DomainValidity domainValidity = DomainValidity.UNKNOWN;
	
	/** the host prefix that is used for the suggestions */
	private String prefix;
	/** the host suffix that is used for the suggestions */
	private String suffix;
	
	/** 
	 * field for the suggestion.
	 */
	private String suggestion;
	
	public static final String PREFIX = "prefix";
	public static final String SUFFIX = "suffix";
	public static final String HOST_NAME = "hostName";
	
	public static final String HIT_COUNT = "hitCount";
	public static final String SEED_DATA = "seedData";
	public static final String DOMAIN_VALIDITY = "domainValidity";
	public static final String FIRST_INVALID_DATE = "firstInvalidDate";
	public static final String LAST_INVALID_DATE = "lastInvalidDate";
	public static final String LAST_VALID_DATE = "lastValidDate";
	public static final String SUGGESTION = "suggestion";
	

	
	/**
	 * The no-argument constructor leaves host name, prefix and suffix null, so such a record never
	 * matches a prefix-restricted suggestion search until they are set.
	 */
	public HostNameRecord() {
	}
	
	public HostNameRecord(String hostName) {
		this.hostName = hostName;
		
		// cache the prefix and suffix used for the suggestions
		// this is used by the memory repository
		int prefixLength = Math.min(2, hostName.length());
		// Prefix and suffix are the first and last two characters, or the whole name when it is
		// shorter; for "gmail.com" they are "gm" and "om". A null host name throws here, and an
		// empty one gives empty prefix and suffix.
		this.prefix = hostName.substring(0, prefixLength);
		this.suffix = hostName.substring(hostName.length()-prefixLength, hostName.length());
	}
	
	
	/**
	 * The int hit count is widened to long; the record is not persisted.
	 */
	public static HostNameRecord createValid(String hostName, int hitCount) {
		HostNameRecord rec = new HostNameRecord(hostName);
		rec.setDomainValidity(DomainValidity.VALID);
		rec.setHitCount(hitCount);
		return rec;
	}

	public String getHostName() {
		return hostName;
	}
	
	/**
	 * Indicates if this is bootstrap data
	 */
	public boolean isSeedData() {
		return seedData;
	}
	
	/**
	 * Sets the bootstrap data indicator
	 */
	public void setSeedData(boolean seedData) {
		this.seedData = seedData;
	}

	
	public long getHitCount() {
		return hitCount;
	}

	public Date getLastValidDate() {
		return lastValidDate;
	}

	public Date getFirstInvalidDate() {
		return firstInvalidDate;
	}

	public Date getLastInvalidDate() {
		return lastInvalidDate;
	}

	public DomainValidity getDomainValidity() {
		return domainValidity;
	}

	/**
	 * Null is rejected so that comparisons of validity by identity stay meaningful.
	 */
	public void setDomainValidity(DomainValidity domainValidity) {
		Assert.assertArgumentNotNull(domainValidity);
		this.domainValidity = domainValidity;
	}
	
	/**
	 * Increments the hit count. 
	 * This does *not* persist the record
	 */
	public void incrementHitCount() {
		this.hitCount += 1;
	}
	
	public void setLastValidDate(Date lastValidDate) {
		this.lastValidDate = lastValidDate;
	}

	public void setFirstInvalidDate(Date firstInvalidDate) {
		this.firstInvalidDate = firstInvalidDate;
	}

	public void setLastInvalidDate(Date lastInvalidDate) {
		this.lastInvalidDate = lastInvalidDate;
	}
	

	/**
	 * Shallow copy: the Date fields are shared with the clone, so mutating a Date in place changes
	 * both records.
	 */
	@Override
	public HostNameRecord clone() {
		try {
			return (HostNameRecord) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Changing the host name does not recompute prefix or suffix, and changes the hash code, so a
	 * record must not be renamed while held in a hash-based collection.
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}


	/**
	 * Sets the hit count 
	 * 
	 * @param hitCount
	 */
	public void setHitCount(long hitCount) {
		this.hitCount = hitCount;
	}

	
	/** 
	 * @return the host prefix that is used for the suggestions
	 */
	public String getPrefix() {
		return prefix;
	}

	
	/** 
	 * sets the host prefix that is used for the suggestions
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	

	/** 
	 * @return the host suffix that is used for the suggestions
	 */
	public String getSuffix() {
		return suffix;
	}

	
	/** 
	 * sets the host suffix that is used for the suggestions
	 */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}


	/**
	 * Full replacement suggestion for this host name
	 * @return the suggestion or null
	 */
	public String getSuggestion() {
		return suggestion;
	}
	
	/**
	 * Sets the full replacement suggestion for this host name
	 * @param suggestion the suggestion or null
	 */
	public void setSuggestion(String suggestion) {
		this.suggestion = suggestion;
	}
	
	

	@Override
	public String toString() {
		return "HostNameRecord [hostName=" + hostName + ", hitCount=" + hitCount + "]";
	}

	/**
	 * Hash code and equality use only the host name, so two records for the same host with
	 * different counts or dates are equal and collapse in a set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((hostName == null) ? 0 : hostName.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Records with a null host name are equal to each other.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HostNameRecord other = (HostNameRecord) obj;
		if (hostName == null) {
			if (other.hostName != null)
				return false;
		} else if (!hostName.equals(other.hostName))
			return false;
		return true;
	}
	
	
	
	
}
