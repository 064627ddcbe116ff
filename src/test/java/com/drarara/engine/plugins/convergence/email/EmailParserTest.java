/*
 * Unit tests of the address parser's pieces: whole-address validation, splitting on a separator or
 * on known host names, host-name validation and cleansing, and the two local-part parsers. Each
 * local-part case checks the verdict and the cleansed text together through assertParsed, which
 * passes the input as the failure message. Many cases show that an invalid local part is not
 * always repaired: some are left as they were, others have characters removed or quotes closed.
 */
package com.drarara.engine.plugins.convergence.email;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.engine.plugins.convergence.email.EmailLocalPartParser.LocalPartParseResult;

import java.util.List;

import org.junit.jupiter.api.Test;

class EmailParserTest {

	private final EmailParser parser = new EmailParser();

	/**
	 * Passing the local part as the assertion message names the failing input when a check fails.
	 */
	private static void assertParsed(EmailLocalPartParser localPartParser, String localPart, boolean valid,
			String cleansed) {
		LocalPartParseResult result = localPartParser.parse(localPart);
		assertEquals(valid, result.isValid(), localPart);
		assertEquals(cleansed, result.getCleansedLocalPart(), localPart);
	}

	@Test
	void validatesSplitsAndCleansesAddresses() {
		assertTrue(parser.isValidEmail("john.doe@example.com"));
		assertFalse(parser.isValidEmail("john doe@example.com"));
		assertFalse(parser.isValidEmail("john.doe@example"));
		assertFalse(parser.isValidEmail("john.doe"));
		// Splitting at the last '@' keeps the earlier '@' in the user part.
		assertArrayEquals(new String[] { "a@b", "c.com" }, parser.standardSplit("a@b@c.com"));
		assertEquals("john", parser.cleanseUsername("jo hn"));
		assertEquals("gmail.com", parser.cleanseHostname("GMail!.com"));
	}

	@Test
	void splitRules() {
		assertNull(EmailParser.splitOnLast(null, "@"));
		assertNull(EmailParser.splitOnLast("john.doe", "@"));
		// An empty user part is still a split, not null; a separator of several characters such as
		// "at" works the same way.
		assertArrayEquals(new String[] { "", "x.com" }, EmailParser.splitOnLast("@x.com", "@"));
		assertArrayEquals(new String[] { "jean", "x.com" }, EmailParser.splitOnLast("jeanatx.com", "at"));
		List<String> known = List.of("mail.com", "gmail.com");
		// mail.com, listed first, wins over gmail.com, so the 'g' stays in the user part, which
		// comes back lowercased.
		assertArrayEquals(new String[] { "jeang", "mail.com" }, EmailParser.splitUsingKnownHostnames("JeanGmail.com", known));
		assertNull(EmailParser.splitUsingKnownHostnames("jean@yahoo.com", known));
		assertNull(EmailParser.splitUsingKnownHostnames(null, known));
	}

	@Test
	void hostNameRules() {
		// A last label made of a digit passes; a single label, an empty label between dots, or
		// accented letters fail.
		assertTrue(parser.isValidHostname("a-b.c-d.6"));
		assertFalse(parser.isValidHostname(null));
		assertFalse(parser.isValidHostname("localhost"));
		assertFalse(parser.isValidHostname("a..b"));
		assertFalse(parser.isValidHostname("www.t\u00e9l\u00e9.fr"));

		// Quotes, parentheses, angle and square brackets, backslashes and the outer spaces are all
		// removed.
		assertEquals("gmail.com", parser.cleanseHostname(" g\"(m)a<i>l[\\].com "));
		assertEquals("gmail.com", parser.cleanseHostname("gmail,com"));
		// Leading and trailing dots go, ':' and ';' are removed, and the '@' becomes a dot.
		assertEquals("g.mail.com", parser.cleanseHostname("..g:;mail@com."));
		assertEquals("my-host.fr", parser.cleanseHostname("my_host.fr"));
		// Accents are folded, the sharp s becomes "ss", and the result is lowercased.
		assertEquals("tele.strasse.fr", parser.cleanseHostname("T\u00e9l\u00e9.stra\u00dfe.fr"));
	}

	@Test
	void defaultLocalPartRules() {
		DefaultEmailLocalPartParser localPartParser = new DefaultEmailLocalPartParser();
		assertParsed(localPartParser, "john.o'neil+tag", true, "john.o'neil+tag");
		assertParsed(localPartParser, null, false, "");
		// Misplaced dots make the local part invalid but are left in the cleansed text.
		assertParsed(localPartParser, ".john", false, ".john");
		assertParsed(localPartParser, "john.", false, "john.");
		assertParsed(localPartParser, "jo..hn", false, "jo..hn");
		assertParsed(localPartParser, "jo hn(x)", false, "johnx");
		// Inside quotes a space and '@' are allowed, as is an escaped quote.
		assertParsed(localPartParser, "\"jo hn@x\"", true, "\"jo hn@x\"");
		assertParsed(localPartParser, "\"jo\\\"hn\"", true, "\"jo\\\"hn\"");
		// A non-ASCII letter inside quotes is invalid and is dropped from the cleansed text.
		assertParsed(localPartParser, "\"jo\u00e9hn\"", false, "\"john\"");
		// Text after the closing quote is dropped; a missing closing quote is added.
		assertParsed(localPartParser, "\"john\"doe", false, "\"john\"");
		assertParsed(localPartParser, "\"john", false, "\"john\"");
		// Built with false, the parser rejects the quoted form and strips its quotes.
		assertParsed(new DefaultEmailLocalPartParser(false), "\"john\"", false, "john");
	}

	@Test
	void oldLocalPartRules() {
		OldEmailLocalPartParser localPartParser = new OldEmailLocalPartParser();
		assertParsed(localPartParser, "john_doe-1.x", true, "john_doe-1.x");
		assertParsed(localPartParser, null, false, "");
		// The old rules trim the input and turn commas and semicolons into dots.
		assertParsed(localPartParser, "  jo, hn;x ", false, "jo.hn.x");
		assertParsed(localPartParser, ".jo(h)n#.", false, "john");
		// The accents are folded but the '+' remains, and the old rules do not accept it.
		assertParsed(localPartParser, "j\u00e9r\u00f4me+x", false, "jerome+x");
	}
}
