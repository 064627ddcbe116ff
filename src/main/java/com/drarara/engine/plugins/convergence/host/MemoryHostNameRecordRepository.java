package com.drarara.engine.plugins.convergence.host;

import com.drarara.commons.util.lang.ObjectUtils;
import com.drarara.commons.util.lang.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.search.spell.LevenshteinDistance;

/**
 * Memory-based repository to store host names.
 * 
 * This implementation keeps the repository in memory.
 * It is initialized with an internal concurrent hash map data structure, and optionally
 * accepts an initial collection of host names.
 * 
 */
public class MemoryHostNameRecordRepository implements HostNameRecordRepository {

	/**
	 * Sorts best first: higher similarity, then higher hit count with seed data boosted by
	 * WL_BOOST. A seed record with 5 hits ranks as 10005 against a non-seed with 9000.
	 */
	public static class RankedRecord implements Comparable<RankedRecord> {

		private static final int WL_BOOST = 10000;
		private final HostNameRecord mRecord;
		private final float mSimilarity;

		public RankedRecord(HostNameRecord pRecord, float pSimilarity) {
			mRecord = pRecord;
			mSimilarity = pSimilarity;
		}

		@Override
		public int compareTo(RankedRecord pO) {

			int c = -ObjectUtils.defaultCompare(mSimilarity, pO.mSimilarity);
			if (c != 0) {
				return c;
			}

			HostNameRecord r1 = mRecord;
			HostNameRecord r2 = pO.mRecord;
			long hit1 = r1.getHitCount() + (r1.isSeedData() ? WL_BOOST : 0);
			long hit2 = r2.getHitCount() + (r2.isSeedData() ? WL_BOOST : 0);
			return -ObjectUtils.defaultCompare(hit1, hit2);
		}
	}

	/**
	 * Instances of this class are stateless, and thus can be safely shared.
	 */
	private static final class FrequencyComparator implements Comparator<HostNameRecord> {

		@Override
		public int compare(HostNameRecord o1, HostNameRecord o2) {

			// Higher hit count first, then seed data before non-seed, then host name ascending;
			// the last tie-break keeps the order total so binary search places equal counts
			// deterministically.
			int level1 = -ObjectUtils.defaultCompare(o1.getHitCount(), o2.getHitCount());
			if (level1 != 0) {
				return level1;
			}

			if (o2.isSeedData() && !o1.isSeedData()) {
				return +1;
			} else if (o1.isSeedData() && !o2.isSeedData()) {
				return -1;
			}

			return o1.getHostName().compareTo(o2.getHostName());
		}
	}



	/**
	 * The frequency comparator.
	 * Note: this class is stateless. Instances are immutable and thus shareable here.
	 */
	private static final FrequencyComparator FREQUENCY_COMPARATOR = new FrequencyComparator();



	/**
	 * Lucene Levenshtein implementation
	 */
	private final LevenshteinDistance luceneComparator = new LevenshteinDistance();


	/**
	 * HostNameRecords of the repository.
	 */
	private final Map<String, HostNameRecord> hostNameRecords = new ConcurrentHashMap<>();

	
	/**
	 * Initializes an empty HostNameRecordRepository.
	 */
	public MemoryHostNameRecordRepository() {
		// Empty constructor
	}

	
	/**
	 * Initializes a HostNameRecordRepository against the provided database HostNameRecord collection.
	 * A clone of each HostNameRecord in that collection is stored.
	 * @param dataBaseHostNames A collection of HostNameRecords
	 */
	public MemoryHostNameRecordRepository(Collection<HostNameRecord> dataBaseHostNames) {
		this();
		setAllHostNameRecords(dataBaseHostNames);
	}

	
	/**
	 * Returns clone of the HostNameRecord collection.
	 * @return Clones of the underlying HostNameRecords.
	 */
	public Collection<HostNameRecord> getAllHostNameRecords() {
		Collection<HostNameRecord> result = new HashSet<>();
		for (HostNameRecord record : this.hostNameRecords.values()) {
			result.add(record.clone());
		}
		return result;
	}

	
	/**
	 * Initializes the repository against the provided HostNameRecords. 
	 * Clones of each HostNameRecord in that collection is stored.
	 * @param records A collection of HostNameRecord
	 */
	private void setAllHostNameRecords(Collection<HostNameRecord> records) {
		// Records are keyed by host name, so later duplicates in the input replace earlier ones.
		this.hostNameRecords.clear();
		for (HostNameRecord hostNameRecord : records) {
			this.hostNameRecords.put(hostNameRecord.getHostName(), hostNameRecord.clone());
		}
	}

	@Override
	public HostNameRecord getByName(String hostName) {
		HostNameRecord record = this.hostNameRecords.get(hostName);
		if (record!=null) {
			return record.clone();
		} else {
			return null;
		}	
	}

	@Override
	public List<String> getSuggestions(String hostName, int maxSuggestions, int similarity, int minimumHitCount, boolean prefixRestriction) {

		if (!StringUtils.hasText(hostName)) {
			return Collections.emptyList();
		}
		
		List<RankedRecord> recs = new ArrayList<>();
		for (HostNameRecord record : this.hostNameRecords.values()) {
			
			// only valid records sharing a prefix or suffix (if restricted) and frequent enough or seed data qualify
			if (record.getDomainValidity()==DomainValidity.VALID && 
					(
							!prefixRestriction 
							|| 
							hostName.startsWith(record.getPrefix())
							||
							hostName.endsWith(record.getSuffix())
					) && 
					(
							record.isSeedData() 
							|| 
							record.getHitCount()>=minimumHitCount) 
					)	{
				
				// Lucene's Levenshtein distance is a similarity from 0 to 1, where 1 means
				// identical, so it is scaled to the 0..100 range of the similarity parameter.
				float sim = luceneComparator.getDistance(record.getHostName(), hostName);
				// Rounding makes 0.845 qualify for a threshold of 85.
				if (Math.round((sim*100f)) >= similarity) {
					recs.add(new RankedRecord(record, sim));
				}
			}
		}
		// Sorts candidates best first using RankedRecord ordering.
		Collections.sort(recs);

		List<String> suggestions = new ArrayList<>();

		// fewer candidates than the limit: return them all
		if (recs.size()<maxSuggestions) {
			for (RankedRecord sugg : recs) {
				suggestions.add(sugg.mRecord.getHostName());
			}
			return suggestions;
		} 
		
		// otherwise gather suggestions until we hit the max limit
		for (int ct=0; ct<maxSuggestions; ct++) {
			suggestions.add(recs.get(ct).mRecord.getHostName());
		}
		
		return suggestions;
		


	}


	@Override
	public void persist(HostNameRecord hostNameRecord) {
		// The lock serializes writers with each other, not with readers, which rely on the
		// concurrent map.
		synchronized (this.hostNameRecords) {
			this.hostNameRecords.put(hostNameRecord.getHostName(), hostNameRecord.clone());
		}
	}
	
	@Override
	public List<HostNameRecord> getMostFrequentHostNames(int pMax) {
        // simple binary insertion sort approach for max pMax elements
		List<HostNameRecord> results = new ArrayList<HostNameRecord>(pMax+1);
        for (HostNameRecord hostNameRecord : this.hostNameRecords.values()) {
            int searchResult = Collections.binarySearch(results, hostNameRecord, FREQUENCY_COMPARATOR);
            // Converts the binary-search result to an insertion point; an exact comparator match
            // cannot occur between distinct host names, so the result is always negative here.
            int insertionPoint = -(searchResult+1);
            results.add(insertionPoint, hostNameRecord.clone());
            if (results.size() > pMax) {
            	results.remove(results.size() - 1);
            }
        }
        return results;
	}

	@Override
	public void persist(Collection<HostNameRecord> newHostNameRecords) {
		for (HostNameRecord hostNameRecord : newHostNameRecords) {
			persist(hostNameRecord);
		}
	}

	@Override
	public void cleanup() {
		synchronized (this.hostNameRecords) {
			this.hostNameRecords.clear();
		}
	}

	@Override
	public void persistAndIncrementHitCount(HostNameRecord hostNameRecord) {
		synchronized (this.hostNameRecords) {
			// The clone keeps every field of the passed record except the hit count, which is
			// derived from the stored record under the lock so concurrent increments are not lost.
			HostNameRecord cloned = hostNameRecord.clone();
			HostNameRecord existingRecord = getByName(hostNameRecord.getHostName());
			if (existingRecord != null) {
				long newHitcount = existingRecord.getHitCount() + 1;
				cloned.setHitCount(newHitcount);
			} else {
				cloned.setHitCount(1);
			}
			this.hostNameRecords.put(hostNameRecord.getHostName(), cloned);
		}
	}

}
