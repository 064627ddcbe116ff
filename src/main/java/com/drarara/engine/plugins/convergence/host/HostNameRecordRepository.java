package com.drarara.engine.plugins.convergence.host;

import java.util.Collection;
import java.util.List;

/**
 * Defines base operations to be supported by a host name record repository
 * 
 * @see HostNameValidationService
 * @see HostNameRecord
 */
public interface HostNameRecordRepository {

	/**
	 * Gets the host name record for the given host name or null if it cannot be found in the repository
	 * @param hostName
	 * @return the HostNameRecord (or null)
	 */
	public abstract HostNameRecord getByName(String hostName);
	
	/**
	 * Returns a list of suggested host names when the provided host name
	 * is invalid
	 * 
	 * @param hostName host name
	 * @param maxSuggestions Max number of returned suggestions
	 * @param similarity Minimum suggestion similarity (100 = all identical, 0 = no similarity at all)
	 * @param minimumHitCount Minimum hit count to qualify for a suggestion
	 * @param prefixRestriction If true, then suggestions are only considered if they start or end with the same characters as the hostName
	 * 
	 * @return A list of best suggestions (best first)
	 */
	public abstract List<String> getSuggestions(String hostName, int maxSuggestions, int similarity, int minimumHitCount, boolean prefixRestriction);
	
	/**
	 * Creates a new host name record in the repository
	 * @param hostNameRecord the new host name record
	 */
	public abstract void persist(HostNameRecord hostNameRecord);
	
	/**
	 * Creates new host name records in the repository
	 * @param newHostNameRecords The host name records to be persisted
	 */
	public abstract void persist(Collection<HostNameRecord>  newHostNameRecords);
	
	
	/**
	 * Stores the record with its hit count set to the stored count plus one, or to 1 when the host
	 * name is new; the count on the passed record is ignored.
	 */
	public void persistAndIncrementHitCount(HostNameRecord hostNameRecord);
	
	/**
	 * Removes all Host Name records from the repository
	 */
	public abstract void cleanup();
	
	/**
	 * @param pMax how many
	 * @return the most frequently used host names
	 */
	public abstract List<HostNameRecord> getMostFrequentHostNames(int pMax);
}
