/*
 * Tests the database-backed host store on the shared PostgreSQL test database, through both the
 * repository and the DAO beneath it. The first test loads the fixture shared with the in-memory
 * repository test, then covers lookup, hit counting, the most frequent hosts, suggestions and
 * cleanup. The second test round-trips records of each validity with their dates and seed flags,
 * and checks that a host repeated within one increment call is counted twice. The third test drops
 * the table and checks that storage setup creates it with its key and indexes, and that calling
 * setup again keeps stored rows. Each test starts on an emptied or dropped table.
 */
package com.drarara.engine.plugins.convergence.host;

import static com.drarara.engine.plugins.convergence.TestSetupInfo.DATA_SOURCE;
import static com.drarara.engine.plugins.convergence.TestSetupInfo.emptyTable;
import static com.drarara.engine.plugins.convergence.host.MemoryHostNameRecordRepositoryTest.HOSTS;
import static com.drarara.engine.plugins.convergence.host.MemoryHostNameRecordRepositoryTest.hosts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.commons.sql.meta.DBType;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class DatabaseHostNameRecordRepositoryTest {

	/**
	 * toMap throws on a repeated key, so a host stored twice would fail the test here.
	 */
	private static Map<String, HostNameRecord> readAll(HostNameDao dao) {
		return dao.readAllHostNames().stream()
				.collect(Collectors.toMap(HostNameRecord::getHostName, Function.identity()));
	}

	@Test
	void repositoryLooksUpCountsListsSuggestsAndCleansUp() {
		HostNameDao dao = emptyTable();
		DatabaseHostNameRecordRepository repository = new DatabaseHostNameRecordRepository(dao, DBType.POSTGRESQL);
		// The fixture from the in-memory repository test, so both repositories are checked on the
		// same hosts.
		repository.persist(hosts(HOSTS));

		HostNameRecord record = repository.getByName("gmail.co");
		assertEquals(10, record.getHitCount());
		assertEquals(DomainValidity.VALID, record.getDomainValidity());
		// The prefix is the first two characters of the host name.
		assertEquals("gm", record.getPrefix());
		assertNull(repository.getByName("absent.test"));

		// The stored count goes from 10 to 11, while the new record starts at 1 whatever hit count
		// it carries.
		repository.persistAndIncrementHitCount(record);
		repository.persistAndIncrementHitCount(HostNameRecord.createValid("new.test", 9));
		assertEquals(11, repository.getByName("gmail.co").getHitCount());
		assertEquals(1, repository.getByName("new.test").getHitCount());

		// The three hosts with the most hits, highest first.
		assertEquals(List.of("gmx.com", "gmail.cn", "gmail.co"),
				repository.getMostFrequentHostNames(3).stream().map(HostNameRecord::getHostName).collect(Collectors.toList()));

		// PostgreSQL's order: edit distance, then boosted hits, then name descending
		assertEquals(List.of("gmail.cx", "gmail.com", "gmail.cn", "gmail.co", "hmail.co"),
				repository.getSuggestions("gmail.cm", 10, 70, 5, false));
		// hmail.co shares neither the first nor the last two characters
		assertEquals(List.of("gmail.cx", "gmail.com", "gmail.cn", "gmail.co"),
				repository.getSuggestions("gmail.cm", 10, 70, 5, true));
		// A null name gives an empty list, not an error.
		assertTrue(repository.getSuggestions(null, 10, 70, 5, false).isEmpty());

		repository.cleanup();
		assertTrue(dao.readAllHostNames().isEmpty());
	}

	@Test
	void daoKeepsAllThreeValiditiesAndIncrementsHitCounts() {
		HostNameDao dao = emptyTable();
		// A date with milliseconds, so comparing with equals shows stored dates keep millisecond
		// precision.
		Date date = new Date(1_700_000_000_123L);
		HostNameRecord valid = HostNameRecord.createValid("valid.test", 7);
		valid.setSeedData(true);
		valid.setLastValidDate(date);
		HostNameRecord invalid = new HostNameRecord("invalid.test");
		invalid.setDomainValidity(DomainValidity.INVALID);
		invalid.setSuggestion("valid.test");
		invalid.setFirstInvalidDate(date);
		invalid.setLastInvalidDate(date);
		// The third record gets no validity of its own; it is stored as UNKNOWN with a hit count
		// of 1.
		dao.persist(List.of(valid, invalid, new HostNameRecord("unknown.test")));

		Map<String, HostNameRecord> stored = readAll(dao);
		assertEquals(DomainValidity.VALID, stored.get("valid.test").getDomainValidity());
		assertEquals(true, stored.get("valid.test").isSeedData());
		assertEquals(date, stored.get("valid.test").getLastValidDate());
		assertEquals(DomainValidity.INVALID, stored.get("invalid.test").getDomainValidity());
		assertEquals("valid.test", stored.get("invalid.test").getSuggestion());
		assertEquals(date, stored.get("invalid.test").getFirstInvalidDate());
		assertEquals(DomainValidity.UNKNOWN, stored.get("unknown.test").getDomainValidity());
		assertEquals(1, stored.get("unknown.test").getHitCount());

		// the same host twice in one call is counted twice
		dao.persistWithIncrement(List.of(valid, valid.clone(), new HostNameRecord("new.test")));
		stored = readAll(dao);
		// The count was 7 and the host appears twice in the call, so 7 + 2 = 9; the new host
		// starts at 1.
		assertEquals(9, stored.get("valid.test").getHitCount());
		assertEquals(1, stored.get("new.test").getHitCount());
	}

	@Test
	void storageIsCreatedOnceWithItsKeyAndIndexes() {
		JdbcTemplate jdbc = new JdbcTemplate(DATA_SOURCE);
		// The drop forces maybeSetupStorage to create the table from scratch.
		jdbc.execute("drop table if exists EXT_EMAIL_DOMAINS");
		HostNameDao dao = new HostNameDao(DATA_SOURCE);
		dao.maybeSetupStorage();
		dao.persist(hosts("gmx.com:50"));
		// The second call must leave the stored row in place, which the count of 1 below checks.
		dao.maybeSetupStorage();

		assertEquals(1, dao.readAllHostNames().size());
		// The names are lowercase because PostgreSQL folds unquoted identifiers; the list holds
		// two indexes and the primary key.
		assertEquals(List.of("ext_ix_email_domains_prefix", "ext_ix_email_domains_suffix", "ext_pk_email_domains"),
				jdbc.queryForList("select indexname from pg_indexes where tablename = 'ext_email_domains'"
						+ " order by indexname", String.class));
		dao.cleanUp();
	}
}
