/*
 * Runs the email validator the way the engine does, against the shared test database, and checks
 * one Boolean per address, in input order. The first test compares the in-memory and row-by-row
 * database processing modes on the same kinds of hosts. The second test runs offline, so no host
 * is looked up. It shows how each accepted-domains setting treats a host that is valid, known
 * invalid or unknown, while syntax errors are rejected under every setting.
 */
package com.drarara.engine.plugins.convergence.email;

import static com.drarara.engine.plugins.convergence.TestSetupInfo.emptyTable;
import static com.drarara.engine.plugins.convergence.TestSetupInfo.params;
import static com.drarara.engine.plugins.convergence.TestSetupInfo.rows;
import static com.drarara.engine.plugins.convergence.email.ConvergenceEmailValidator.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarara.engine.plugins.convergence.TestSetupInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConvergenceEmailValidatorTest {

	/** Runs the validator as the engine does: setUp, one batch, tearDown. */
	private static List<Boolean> validate(TestSetupInfo setupInfo, String... addresses) {
		ConvergenceEmailValidator validator = new ConvergenceEmailValidator();
		validator.setUp(setupInfo);
		List<Boolean> result = validator.isValid(rows(VALIDATOR_EMAIL_ADDRESS, addresses));
		validator.tearDown();
		return result;
	}

	@Test
	void validatesAddressesInBothModes() {
		emptyTable();
		assertEquals(Arrays.asList(true, false, false, true, false, false),
				validate(params(), null, "", "  ", "bob@mx-ok.test", "bob@nothing.test", "bob@gmial.com"));
		assertEquals(Arrays.asList(true, false, true),
				validate(params(VALIDATOR_PROCESSING_MODE, "DATABASE"), "bob@mx-ok.test", "bob@nothing.test",
						"bob@gmail.com"));
	}

	@Test
	void acceptedDomainsRules() {
		emptyTable();
		// offline: unknown.test is unknown, gmial.com a known invalid host, gmail.com a valid one
		String[] addresses = { "a@unknown.test", "a@gmial.com", "a@gmail.com", "a b@gmail.com", "a@gmail" };
		// ALL_DOMAINS ignores host validity, so only the space in the user part and the host
		// without a dot are rejected.
		assertEquals(List.of(true, true, true, false, false),
				validate(params(VALIDATOR_PARAM_OFFLINE, "1", VALIDATOR_ACCEPTED_DOMAINS, "ALL_DOMAINS"), addresses));
		assertEquals(List.of(false, false, true, false, false),
				validate(params(VALIDATOR_PARAM_OFFLINE, "1", VALIDATOR_ACCEPTED_DOMAINS, "VALID_DOMAINS"), addresses));
		// VALID_AND_UNKNOWN adds the unknown host to the valid one but still rejects the known
		// invalid host.
		assertEquals(List.of(true, false, true, false, false), validate(
				params(VALIDATOR_PARAM_OFFLINE, "1", VALIDATOR_ACCEPTED_DOMAINS, "VALID_AND_UNKNOWN"), addresses));
		assertEquals(List.of(false, false, true, false, false),
				validate(params(VALIDATOR_PARAM_OFFLINE, "1", VALIDATOR_ACCEPTED_DOMAINS, "valid_and_unknown"),
						addresses));
	}
}
