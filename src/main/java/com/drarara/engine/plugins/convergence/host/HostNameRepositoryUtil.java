package com.drarara.engine.plugins.convergence.host;

import com.drarara.commons.util.lang.Assert;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Compares two snapshots of host name records, matched by host name.
 */
public class HostNameRepositoryUtil {

	/**
	 * Gives the set of {@link HostNameRecord} that were modified between  <code>inRecords</code>
	 * and <code>outRecords</code>
	 * 
	 * @param inRecords The original state of the {@link HostNameRecord}s
	 * @param outRecords The modified state of the {@link HostNameRecord}s
	 * @return the records that have been modified
	 */
	public static Collection<HostNameRecord> getChangeBetweenHosNameRecords(Collection<HostNameRecord> inRecords,
			Collection<HostNameRecord> outRecords) {
		
		Assert.assertArgumentNotNull(inRecords);
		Assert.assertArgumentNotNull(outRecords);
		
		Collection<HostNameRecord> modifiedRecord = new HashSet<>();
		
		// If the original collection holds duplicate host names, the last one wins.
		HashMap<String, HostNameRecord> inRecordsMap = new HashMap<>();
		for(HostNameRecord record: inRecords) {
			inRecordsMap.put(record.getHostName(), record);
		}
		
		// Records present only in the original collection are not reported; removals are not
		// detected.
		for(HostNameRecord record: outRecords) {
			if(inRecordsMap.containsKey(record.getHostName())) {
				HostNameRecord hostNameRecord = inRecordsMap.get(record.getHostName());
				// Dates are compared by reference, not value, so an equal but distinct Date counts
				// as a change; this matches records from a shallow clone whose dates were replaced
				// rather than mutated.
				if(// Hit count has been updated
						hostNameRecord.getHitCount() != record.getHitCount()  ||
						// Validity as been updated
						hostNameRecord.getDomainValidity() != record.getDomainValidity() ||
						// Suggestion has been null to not null or not null to null
						hostNameRecord.getSuggestion() == null && record.getSuggestion() != null ||
						hostNameRecord.getSuggestion() != null && record.getSuggestion() == null ||
						// Suggestion has been updated
						hostNameRecord.getSuggestion() != null  && record.getSuggestion() != null && !hostNameRecord.getSuggestion().equals(record.getSuggestion()) ||
						// The dates has been modified
						hostNameRecord.getLastInvalidDate() != record.getLastInvalidDate() ||
						hostNameRecord.getLastValidDate() != record.getLastValidDate() ||
						hostNameRecord.getFirstInvalidDate() != record.getFirstInvalidDate() ||
						// is seed data has been changed
						hostNameRecord.isSeedData() != record.isSeedData()) {
					// The result is a HashSet keyed on host name, so duplicate host names in the
					// modified collection are reported once.
					modifiedRecord.add(record);
				}
			} else {
				// Added record
				modifiedRecord.add(record);
			}
		}
		
		// we have already spotted modified and added record
		

		return modifiedRecord;

	}
}
