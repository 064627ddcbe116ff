/*
 * Checks which records the change report returns when a list of host records is compared with a
 * later one. For each field of a record, one clone has that field changed and must be reported;
 * one clone is left untouched and must not be. The other cases cover a suggestion replaced by
 * another value, a suggestion dropped to null, a host present only before, and a host present only
 * after. The names are gathered into a set, so order and repeats in the report do not matter.
 */
package com.drarara.engine.plugins.convergence.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class HostNameRepositoryUtilTest {

	@Test
	void reportsChangedAndAddedRecordsOnly() {
		Date date = new Date(1000);
		List<HostNameRecord> before = new ArrayList<>();
		List<HostNameRecord> after = new ArrayList<>();
		// The last change does nothing, so host7.test is the control that must stay out of the
		// report.
		List<Consumer<HostNameRecord>> changes = List.of(
				r -> r.setHitCount(5),
				r -> r.setDomainValidity(DomainValidity.INVALID),
				r -> r.setSuggestion("new.test"),
				r -> r.setSeedData(true),
				r -> r.setLastInvalidDate(new Date(1000)),
				r -> r.setLastValidDate(new Date(1000)),
				r -> r.setFirstInvalidDate(new Date(1000)),
				r -> { }); // unchanged
		for (int i = 0; i < changes.size(); i++) {
			HostNameRecord record = HostNameRecord.createValid("host" + i + ".test", 1);
			// Every date field is set before cloning, so each date change replaces an existing
			// value rather than filling a null one.
			record.setFirstInvalidDate(date);
			record.setLastInvalidDate(date);
			record.setLastValidDate(date);
			before.add(record);
			HostNameRecord changed = record.clone();
			changes.get(i).accept(changed);
			after.add(changed);
		}
		HostNameRecord withSuggestion = HostNameRecord.createValid("suggested.test", 1);
		withSuggestion.setSuggestion("old.test");
		before.add(withSuggestion);
		HostNameRecord otherSuggestion = withSuggestion.clone();
		otherSuggestion.setSuggestion("other.test");
		after.add(otherSuggestion);
		HostNameRecord noSuggestion = withSuggestion.clone();
		noSuggestion.setHostName("unsuggested.test");
		before.add(noSuggestion);
		// Setting the suggestion to null counts as a change, just as replacing it does.
		HostNameRecord dropped = noSuggestion.clone();
		dropped.setSuggestion(null);
		after.add(dropped);
		// A host found only in the earlier list is not reported; one found only in the later list
		// is.
		before.add(HostNameRecord.createValid("removed.test", 1));
		after.add(HostNameRecord.createValid("added.test", 1));

		Set<String> reported = new TreeSet<>();
		HostNameRepositoryUtil.getChangeBetweenHosNameRecords(before, after)
				.forEach(record -> reported.add(record.getHostName()));
		assertEquals(Set.of("host0.test", "host1.test", "host2.test", "host3.test", "host4.test", "host5.test",
				"host6.test", "suggested.test", "unsuggested.test", "added.test"), reported);
	}
}
