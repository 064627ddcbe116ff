/*
 * Tests the in-memory host-name record repository on three fronts: ranking of near-miss
 * suggestions, listing of hosts by frequency, and storage that hands out copies and counts hits.
 * Each test builds a fresh repository from records made by hosts(), so no state carries between
 * tests. The HOSTS fixture mixes seeds, hit counts and an invalid host so that each suggestion
 * filter has a host it rules out.
 */
package com.drarara.engine.plugins.convergence.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MemoryHostNameRecordRepositoryTest {

	/** Valid hosts "name:hits", a seed where hits is "seed"; "name:-" is invalid. */
	static List<HostNameRecord> hosts(String... specs) {
		List<HostNameRecord> records = new ArrayList<>();
		for (String spec : specs) {
			// A spec without a colon fails at parts[1], so every spec needs one.
			String[] parts = spec.split(":");
			HostNameRecord record = HostNameRecord.createValid(parts[0], 0);
			if (parts[1].equals("seed")) {
				// A seed keeps the hit count from createValid.
				record.setSeedData(true);
			} else if (parts[1].equals("-")) {
				record.setDomainValidity(DomainValidity.INVALID);
			} else {
				record.setHitCount(Long.parseLong(parts[1]));
			}
			records.add(record);
		}
		return records;
	}

	/**
	 * By hits, gmx.com leads with 50, while the seeds and gmeil.com stay at 0.
	 */
	static final String[] HOSTS = { "gmail.com:seed", "gmail.cx:seed", "gmail.cn:20", "gmail.co:10", "hmail.co:10",
			"gmaul.com:3", "gmeil.com:-", "gmx.com:50" };

	@Test
	void suggestionsAreRankedBySimilarityThenBoostedHits() {
		MemoryHostNameRecordRepository repository = new MemoryHostNameRecordRepository(hosts(HOSTS));

		// gmaul.com has too few hits, gmeil.com is invalid, gmx.com is too far, hmail.co shares no prefix or suffix
		assertEquals(List.of("gmail.com", "gmail.cx", "gmail.cn", "gmail.co"),
				repository.getSuggestions("gmail.cm", 10, 70, 5, true));
		// With the same filters, a count of 2 keeps only the first two of the four.
		assertEquals(List.of("gmail.com", "gmail.cx"), repository.getSuggestions("gmail.cm", 2, 70, 5, true));
		// Raising the similarity bar from 70 to 89 leaves only gmail.com.
		assertEquals(List.of("gmail.com"), repository.getSuggestions("gmail.cm", 10, 89, 5, true));
		// Passing false lifts the shared prefix or suffix rule, which admits hmail.co.
		assertEquals(List.of("gmail.com", "gmail.cx", "gmail.cn", "gmail.co", "hmail.co"),
				repository.getSuggestions("gmail.cm", 10, 70, 5, false));
		// Lowering the minimum hits to 3 admits gmaul.com, ranked last.
		assertEquals(List.of("gmail.com", "gmail.cx", "gmail.cn", "gmail.co", "gmaul.com"),
				repository.getSuggestions("gmail.cm", 5, 70, 3, true));
		// A blank query gives nothing, even with every threshold at zero.
		assertTrue(repository.getSuggestions(" ", 10, 0, 0, false).isEmpty());
	}

	@Test
	void mostFrequentHostsComeByHitsThenSeedThenName() {
		MemoryHostNameRecordRepository repository = new MemoryHostNameRecordRepository(hosts(HOSTS));

		List<String> names = new ArrayList<>();
		repository.getMostFrequentHostNames(8).forEach(record -> names.add(record.getHostName()));
		// Ties at 10 fall to name order, so gmail.co comes before hmail.co. At 0 hits, seeds come
		// before gmeil.com, which is listed even though it is invalid.
		assertEquals(List.of("gmx.com", "gmail.cn", "gmail.co", "hmail.co", "gmaul.com", "gmail.com", "gmail.cx",
				"gmeil.com"), names);
		assertEquals(3, repository.getMostFrequentHostNames(3).size());
	}

	@Test
	void storesCopiesAndCountsHitsFromTheStoredRecord() {
		MemoryHostNameRecordRepository repository = new MemoryHostNameRecordRepository(hosts("gmx.com:50"));
		HostNameRecord record = repository.getByName("gmx.com");
		record.setSuggestion("changed");
		// getByName hands out a copy, so a change reaches the store only when the record is
		// persisted.
		assertEquals(null, repository.getByName("gmx.com").getSuggestion());

		record.setHitCount(7);
		repository.persistAndIncrementHitCount(record);
		// The stored count, 50 plus 1, wins over the 7 set on the copy, while other fields such as
		// the suggestion are saved.
		assertEquals(51, repository.getByName("gmx.com").getHitCount());
		assertEquals("changed", repository.getByName("gmx.com").getSuggestion());
		repository.persistAndIncrementHitCount(HostNameRecord.createValid("new.test", 9));
		// A record not yet stored ends with a hit count of 1.
		assertEquals(1, repository.getByName("new.test").getHitCount());

		repository.cleanup();
		assertTrue(repository.getAllHostNameRecords().isEmpty());
	}
}
