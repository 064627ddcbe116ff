/*
 * Drives the enrichment service directly, with no database and no lookups. The constructor seeds
 * an in-memory repository with the default data, and the service runs offline with its clock fixed
 * at construction time. The enrich helper flattens each result into a single string, so each
 * assertion covers the cleansed address, both syntax flags and both host validities at once.
 */
package com.drarara.engine.plugins.convergence.email;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarara.engine.plugins.convergence.email.EmailEnrichmentService.EmailEnrichmentResult;
import com.drarara.engine.plugins.convergence.host.MXLookupHostValidationService;
import com.drarara.engine.plugins.convergence.host.MemoryHostNameRecordRepository;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The cleansing rules, offline on the seeded store: hosts it does not hold are unknown.
 */
class EmailEnrichmentServiceTest {

	private final EmailEnrichmentService service;

	EmailEnrichmentServiceTest() {
		MemoryHostNameRecordRepository repository = new MemoryHostNameRecordRepository();
		Date now = new Date();
		ConvergenceEmailSetupUtil.seedDefaultData(repository, now);
		// The false argument keeps the service offline, so hosts the seeded store lacks come out
		// UNKNOWN, as the class comment says.
		service = new EmailEnrichmentService(new MXLookupHostValidationService(repository, false, () -> now));
	}

	/** The cleansed address, then the syntax flags (input, cleansed) and the host validities (input, cleansed). */
	private String enrich(String address) {
		EmailEnrichmentResult r = service.enrichEmail(address);
		return r.getCleansedEmail() + " " + (r.isInEmailSyntaxValid() ? 1 : 0) + (r.isCleansedEmailSyntaxValid() ? 1 : 0)
				+ " " + r.getInEmailHostLookupValidity() + " " + r.getCleansedEmailHostLookupValidity();
	}

	@Test
	void splitsWithoutArobase() {
		// A '0' standing where '@' belongs is taken as the separator, and the cleansed host is
		// found in the seeded store.
		assertEquals("jean@gmail.com 01 INVALID VALID", enrich("Jean0Gmail.com"));
		assertEquals("jean@example.org 01 INVALID UNKNOWN", enrich("jeanatexample.org"));
		assertEquals("paul@example.org 01 INVALID UNKNOWN", enrich("paul0example.org"));
		// Without a separator, the cleansed value is the input unchanged and everything fails; a
		// null input prints as "null" because the cleansed address stays null.
		assertEquals("nosplit 00 INVALID INVALID", enrich("nosplit"));
		assertEquals("   00 INVALID INVALID", enrich("  "));
		assertEquals("null 00 INVALID INVALID", enrich(null));
	}

	@Test
	void cleansesUserAndHost() {
		assertEquals("bob@gmail.com 11 VALID VALID", enrich("Bob@GMail.com"));
		assertEquals("bob@unknown.test 11 UNKNOWN UNKNOWN", enrich("bob@unknown.test"));
		// The input host is still VALID because the split happens at the last '@', leaving the
		// host whole, while the cleansed address drops the extra '@'.
		assertEquals("bob@gmail.com 01 VALID VALID", enrich("bob@@gmail.com"));
		assertEquals("bob@gmail.com 01 INVALID VALID", enrich("bob@gma il.com"));
		// A host with no dot fails syntax in both forms, so no lookup makes it valid.
		assertEquals("bob@zzzz 00 INVALID INVALID", enrich("bob@zzzz"));
	}
}
