/*
 * Checks seedDefaultData on an in-memory repository that already holds one host marked invalid.
 * Whitelisted hosts come in valid and flagged as seed data, and the host stored beforehand keeps
 * its invalid state. Replacement entries come in invalid and not flagged as seed data, with their
 * suggestion and the given date as last invalid date. No stored host name starts with '#'.
 */
package com.drarara.engine.plugins.convergence.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.engine.plugins.convergence.host.DomainValidity;
import com.drarara.engine.plugins.convergence.host.HostNameRecord;
import com.drarara.engine.plugins.convergence.host.MemoryHostNameRecordRepository;

import java.util.Date;

import org.junit.jupiter.api.Test;

class ConvergenceEmailSetupUtilTest {

	@Test
	void seedsWhitelistAndReplacementsWithoutOverwritingKnownHosts() {
		MemoryHostNameRecordRepository repository = new MemoryHostNameRecordRepository();
		HostNameRecord known = new HostNameRecord("yahoo.com");
		known.setDomainValidity(DomainValidity.INVALID);
		repository.persist(known);
		// A fixed date, so the date stamped on replacement entries can be compared with equals.
		Date date = new Date(1000);

		ConvergenceEmailSetupUtil.seedDefaultData(repository, date);

		HostNameRecord listed = repository.getByName("gmail.com");
		assertEquals(DomainValidity.VALID, listed.getDomainValidity());
		assertEquals(true, listed.isSeedData());
		// The whitelist does not overwrite this host: it keeps the INVALID state it was stored
		// with.
		assertEquals(DomainValidity.INVALID, repository.getByName("yahoo.com").getDomainValidity());
		HostNameRecord replaced = repository.getByName("gmial.com");
		assertEquals(DomainValidity.INVALID, replaced.getDomainValidity());
		assertEquals(false, replaced.isSeedData());
		assertEquals("gmail.com", replaced.getSuggestion());
		assertEquals(date, replaced.getLastInvalidDate());
		assertTrue(repository.getAllHostNameRecords().stream().noneMatch(r -> r.getHostName().startsWith("#")));
	}
}
