/*
 * Tests host validation on an in-memory repository, with a clock each test can move by reassigning
 * the now field. The online service looks hosts up and stores what it finds. The cases cover
 * unknown hosts looked up and stored with a suggestion and hit counts, an offline service that
 * answers only from the store, seed records never being checked, stored results rechecked only
 * once they expire, and a valid host that turns invalid only after failing for the whole
 * invalidation delay.
 */
package com.drarara.engine.plugins.convergence.host;

import static com.drarara.engine.plugins.convergence.host.AbstractHostNameValidationService.DAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.drarara.engine.plugins.convergence.host.HostNameValidationService.HostNameValidationResult;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The host rules, on a memory repository and a clock of the test's own; lookups go to the local dnsmasq, where
 * mx-ok.test has an MX record and nothing.test has none.
 */
class MXLookupHostValidationServiceTest {

	private final MemoryHostNameRecordRepository repository = new MemoryHostNameRecordRepository();
	private Date now = new Date(1_000 * DAY);
	/**
	 * The true argument lets this service perform lookups; the clock lambda reads the field at
	 * each call, so moving now moves the service's time.
	 */
	private final MXLookupHostValidationService service = new MXLookupHostValidationService(repository, true,
			() -> now);

	private HostNameRecord record(String hostName, DomainValidity validity, boolean seedData) {
		HostNameRecord record = new HostNameRecord(hostName);
		record.setDomainValidity(validity);
		record.setSeedData(seedData);
		return record;
	}

	@Test
	void unknownHostsAreLookedUpAndStored() {
		// A valid seed record one letter away from nothing.test, so it is the suggestion offered
		// for that host.
		HostNameRecord seed = record("nothing.tst", DomainValidity.VALID, true);
		repository.persist(seed);

		assertEquals(DomainValidity.VALID, service.isValidHostName("mx-ok.test", true).getValidity());
		HostNameValidationResult invalid = service.isValidHostName("nothing.test", true);
		assertEquals(DomainValidity.INVALID, invalid.getValidity());
		assertEquals("nothing.tst", invalid.getSuggestion());
		assertEquals("nothing.tst", service.isValidHostName("nothing.test", false).getSuggestion());

		HostNameRecord stored = repository.getByName("nothing.test");
		assertEquals(now, stored.getFirstInvalidDate());
		// Two validation calls for the host give a hit count of 2.
		assertEquals(2, stored.getHitCount());
		assertEquals(now, repository.getByName("mx-ok.test").getLastValidDate());
		// bad syntax is invalid without a lookup; blank is invalid and not stored
		assertEquals(DomainValidity.INVALID, service.isValidHostName("a".repeat(64) + ".test", true).getValidity());
		assertEquals(DomainValidity.INVALID, service.isValidHostName(" ", true).getValidity());
		assertNull(repository.getByName(" "));
	}

	@Test
	void offlineAnswersFromTheStoreOnly() {
		repository.persist(record("mx-ok.test", DomainValidity.INVALID, false));
		MXLookupHostValidationService offline = new MXLookupHostValidationService(repository, false, () -> now);

		assertEquals(DomainValidity.INVALID, offline.isValidHostName("mx-ok.test", true).getValidity());
		assertEquals(DomainValidity.UNKNOWN, offline.isValidHostName("unknown.test", true).getValidity());
		assertNull(repository.getByName("unknown.test"));
		// The offline call left the hit count of the stored record at 0.
		assertEquals(0, repository.getByName("mx-ok.test").getHitCount());
	}

	@Test
	void seedDataIsNeverLookedUp() {
		repository.persist(record("nothing.test", DomainValidity.VALID, true));

		assertEquals(DomainValidity.VALID, service.isValidHostName("nothing.test", true).getValidity());
		// The host has no MX record, yet no first invalid date is stored, so no lookup took place.
		assertNull(repository.getByName("nothing.test").getFirstInvalidDate());
	}

	@Test
	void knownHostsAreLookedUpAgainOnlyOnceExpired() {
		HostNameRecord valid = record("nothing.test", DomainValidity.VALID, false);
		// Checked 364 days ago, so not yet expired; one more day later it is rechecked and gets
		// the opposite result.
		valid.setLastValidDate(new Date(now.getTime() - 364 * DAY));
		repository.persist(valid);
		HostNameRecord invalid = record("mx-ok.test", DomainValidity.INVALID, false);
		invalid.setLastInvalidDate(new Date(now.getTime() - 364 * DAY));
		repository.persist(invalid);

		assertEquals(DomainValidity.VALID, service.isValidHostName("nothing.test", false).getValidity());
		assertEquals(DomainValidity.INVALID, service.isValidHostName("mx-ok.test", false).getValidity());

		now = new Date(now.getTime() + DAY);
		assertEquals(DomainValidity.INVALID, service.isValidHostName("nothing.test", false).getValidity());
		assertEquals(DomainValidity.VALID, service.isValidHostName("mx-ok.test", false).getValidity());
		// Becoming valid clears the last invalid date.
		assertNull(repository.getByName("mx-ok.test").getLastInvalidDate());

		// -1 turns rechecking off
		service.setValidHostNameExpiracy(-1);
		now = new Date(now.getTime() + 1000 * DAY);
		// A fresh record with no dates, more than 1000 days later, is still taken as it is.
		repository.persist(record("nothing.test", DomainValidity.VALID, false));
		assertEquals(DomainValidity.VALID, service.isValidHostName("nothing.test", false).getValidity());
	}

	@Test
	void validHostTurnsInvalidOnlyAfterTheInvalidationDelay() {
		// An expiry of 0 rechecks on every call, and the 7-day delay decides when a failing host
		// stops counting as valid.
		service.setValidHostNameExpiracy(0);
		service.setDomainInvalidationDelay(7 * DAY);
		repository.persist(record("nothing.test", DomainValidity.VALID, false));

		assertEquals(DomainValidity.VALID, service.isValidHostName("nothing.test", false).getValidity());
		Date firstFailure = now;
		now = new Date(now.getTime() + 6 * DAY);
		// Six days of failure stay within the 7-day delay; at seven days the host turns INVALID.
		assertEquals(DomainValidity.VALID, service.isValidHostName("nothing.test", false).getValidity());
		now = new Date(now.getTime() + DAY);
		assertEquals(DomainValidity.INVALID, service.isValidHostName("nothing.test", false).getValidity());
		// Later failures do not move the first invalid date, so the delay is measured from the
		// first failure.
		assertEquals(firstFailure, repository.getByName("nothing.test").getFirstInvalidDate());
	}
}
