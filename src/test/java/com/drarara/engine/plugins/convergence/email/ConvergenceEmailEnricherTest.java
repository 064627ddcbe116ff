/*
 * Runs the email enricher end to end against the shared test database, the way the engine calls
 * it, and checks both its output columns and the host records it leaves in the table. Every test
 * first empties the host table, so results never depend on earlier tests, then calls enrich with
 * the parameters under test: setUp, one transform over one row per address, tearDown. Flags come
 * back as the strings "1" and "0". Tests that set system properties clear them in finally blocks,
 * so later tests see the default data source and parser.
 */
package com.drarara.engine.plugins.convergence.email;

import static com.drarara.engine.plugins.convergence.TestSetupInfo.emptyTable;
import static com.drarara.engine.plugins.convergence.TestSetupInfo.params;
import static com.drarara.engine.plugins.convergence.TestSetupInfo.paramsWithoutTarget;
import static com.drarara.engine.plugins.convergence.TestSetupInfo.rows;
import static com.drarara.engine.plugins.convergence.email.ConvergenceEmailEnricher.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarara.engine.extensionpoint.IDataRow;
import com.drarara.engine.plugins.convergence.TestSetupInfo;
import com.drarara.engine.plugins.convergence.host.DomainValidity;
import com.drarara.engine.plugins.convergence.host.HostNameDao;
import com.drarara.engine.plugins.convergence.host.HostNameRecord;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ConvergenceEmailEnricherTest {

	/** Runs the enricher as the engine does: setUp, one batch, tearDown. */
	private static List<IDataRow> enrich(TestSetupInfo setupInfo, String... addresses) {
		// A fresh instance on each call, so the only thing one run can pass to the next is what it
		// stored in the database.
		ConvergenceEmailEnricher enricher = new ConvergenceEmailEnricher();
		enricher.setUp(setupInfo);
		// rows puts each address in the input column of its own row, and the indexes used by the
		// tests show output rows come back in input order.
		List<IDataRow> out = enricher.transform(rows(IN_EMAIL_ADDRESS, addresses));
		enricher.tearDown();
		return out;
	}

	@Test
	void memoryModeEnrichesAndWritesChangedHostsBackForTheNextRun() {
		emptyTable();
		// Four cases: a known misspelling of a seeded host, a host with an MX record, an address
		// that spells out "at" instead of '@', and a host missing its dot.
		List<IDataRow> out = enrich(params(), "John.Doe@gmial.com", "bob@mx-ok.test", "jeanatgmail.com",
				"amy@gmailcom");

		IDataRow replaced = out.get(0);
		// The input is well-formed but its host is invalid; the cleansed address swaps in the
		// suggested host and lowercases the user part, and that host is valid.
		assertEquals("1", replaced.getValue(OUT_INPUT_SYNTAX_VALID));
		assertEquals("0", replaced.getValue(OUT_INPUT_HOST_VALID));
		assertEquals("john.doe@gmail.com", replaced.getValue(OUT_CLEANSED_EMAIL));
		assertEquals("1", replaced.getValue(OUT_CLEANSED_HOST_VALID));
		assertEquals("1", out.get(1).getValue(OUT_INPUT_HOST_VALID));
		assertEquals("bob@mx-ok.test", out.get(1).getValue(OUT_CLEANSED_EMAIL));
		// The input has no '@', so its syntax fails, but splitting on "at" yields a cleansed
		// address whose syntax passes.
		assertEquals("0", out.get(2).getValue(OUT_INPUT_SYNTAX_VALID));
		assertEquals("jean@gmail.com", out.get(2).getValue(OUT_CLEANSED_EMAIL));
		assertEquals("1", out.get(2).getValue(OUT_CLEANSED_SYNTAX_VALID));
		assertEquals("0", out.get(3).getValue(OUT_INPUT_HOST_SYNTAX_VALID));
		assertEquals("amy@gmail.com", out.get(3).getValue(OUT_CLEANSED_EMAIL));

		// offline, the second run answers from what the first one stored
		IDataRow again = enrich(params(PARAM_OFFLINE, "1"), "eve@mx-ok.test").get(0);
		// Only the host is shared with the first run, since the user part differs, so the answer
		// comes from the stored host record.
		assertEquals("1", again.getValue(OUT_INPUT_HOST_VALID));
	}

	@Test
	void databaseModeReadsAndWritesTheTableRowByRow() {
		HostNameDao dao = emptyTable();
		// Two addresses share mx-ok.test, which lets the stored hit count show that each row was
		// counted.
		List<IDataRow> out = enrich(params(PARAM_PROCESSING_MODE, "DATABASE"), "bob@mx-ok.test", "amy@mx-ok.test",
				"x@gmial.com", "y@nothing.test");

		assertEquals("1", out.get(1).getValue(OUT_INPUT_HOST_VALID));
		assertEquals("x@gmail.com", out.get(2).getValue(OUT_CLEANSED_EMAIL));
		assertEquals("0", out.get(3).getValue(OUT_CLEANSED_HOST_VALID));
		Map<String, HostNameRecord> stored = dao.readAllHostNames().stream()
				.collect(Collectors.toMap(HostNameRecord::getHostName, Function.identity()));
		// Two rows with this host give a count of 2, so the second row's write added to the first
		// one's record.
		assertEquals(2, stored.get("mx-ok.test").getHitCount());
		assertEquals(DomainValidity.VALID, stored.get("mx-ok.test").getDomainValidity());
		assertEquals(DomainValidity.INVALID, stored.get("nothing.test").getDomainValidity());
		assertEquals("gmail.com", stored.get("gmial.com").getSuggestion());
		// The table was emptied before this run, so this seed row was put back by the run itself.
		assertEquals(true, stored.get("gmail.com").isSeedData());
	}

	@Test
	void namedPlatformDataSourceIsUsedInsteadOfTheTarget() {
		emptyTable();
		// The property names carry the data source name "emails" passed below; paramsWithoutTarget
		// gives no target data source, so the run can reach the table only through this named
		// source.
		System.setProperty("datasource.emails.url", TestSetupInfo.JDBC_URL);
		System.setProperty("datasource.emails.user", TestSetupInfo.JDBC_USER);
		System.setProperty("datasource.emails.password", TestSetupInfo.JDBC_PASSWORD);
		try {
			IDataRow out = enrich(paramsWithoutTarget(PARAM_DS_NAME, "emails", PARAM_OFFLINE, "1"), "a@gmial.com")
					.get(0);
			assertEquals("a@gmail.com", out.getValue(OUT_CLEANSED_EMAIL));

			ConvergenceEmailValidator validator = new ConvergenceEmailValidator();
			// The validator takes the same two settings under its own parameter names.
			validator.setUp(paramsWithoutTarget(ConvergenceEmailValidator.DATASOURCE__NAME, "emails",
					ConvergenceEmailValidator.VALIDATOR_PARAM_OFFLINE, "1"));
			assertEquals(List.of(true), validator.isValid(rows(ConvergenceEmailValidator.VALIDATOR_EMAIL_ADDRESS,
					"a@gmail.com")));
			validator.tearDown();
		} finally {
			// Cleared even on failure, so later tests do not pick up the named data source.
			System.clearProperty("datasource.emails.url");
			System.clearProperty("datasource.emails.user");
			System.clearProperty("datasource.emails.password");
		}
	}

	@Test
	void lowercaseUserNameParameter() {
		emptyTable();
		// By default the user part is lowercased; setting the parameter to "0" keeps its case.
		assertEquals("john.doe@gmail.com",
				enrich(params(PARAM_OFFLINE, "1"), "John.Doe@gmail.com").get(0).getValue(OUT_CLEANSED_EMAIL));
		assertEquals("John.Doe@gmail.com", enrich(params(PARAM_OFFLINE, "1", PARAM_LOWERCASE_USERNAME, "0"),
				"John.Doe@gmail.com").get(0).getValue(OUT_CLEANSED_EMAIL));
	}

	@Test
	void oldParserPropertiesSelectTheOldRules() {
		emptyTable();
		// Set before enrich, so the run's setUp picks the old parsing rules.
		System.setProperty("mdm.emailParser.useOldParser", "true");
		try {
			IDataRow out = enrich(params(PARAM_OFFLINE, "1"), "jo hn@gmail.com").get(0);
			assertEquals("0", out.getValue(OUT_INPUT_USER_SYNTAX_VALID));
			// the old rules turn the space into a dot, the default parser drops it
			assertEquals("jo.hn@gmail.com", out.getValue(OUT_CLEANSED_EMAIL));
			ConvergenceEmailValidator validator = new ConvergenceEmailValidator();
			validator.setUp(params(ConvergenceEmailValidator.VALIDATOR_PARAM_OFFLINE, "1"));
			// Under the old rules the space fails validation and the dotted form passes.
			assertEquals(List.of(false, true), validator.isValid(rows(ConvergenceEmailValidator.VALIDATOR_EMAIL_ADDRESS,
					"jo hn@gmail.com", "jo.hn@gmail.com")));
		} finally {
			System.clearProperty("mdm.emailParser.useOldParser");
		}

		// The parser is built before the property is set and gives different answers afterwards,
		// so the property is read when isValidUsername runs, not when the parser is built.
		EmailParser parser = new EmailParser();
		// The default rules accept '+', while the old ones reject it yet accept underscore, hyphen
		// and dot.
		assertEquals(true, parser.isValidUsername("a+b"));
		System.setProperty("emailParser.useOldLocalPartPrasing", "true");
		try {
			assertEquals(false, parser.isValidUsername("a+b"));
			assertEquals(true, parser.isValidUsername("a_b-c.d"));
		} finally {
			System.clearProperty("emailParser.useOldLocalPartPrasing");
		}
	}
}
