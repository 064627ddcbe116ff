/*
 * Checks host names with the dnsjava library: the syntax check succeeds when the name parses as a
 * DNS name, and the lookup succeeds when an MX query returns at least one record. The repository,
 * lookup switch and date provider go straight to the abstract base class.
 */
package com.drarara.engine.plugins.convergence.host;

import com.drarara.commons.util.time.CurrentDateProvider;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Validates the existence and / or the validity of the host name by both  
 * syntactic checks and optionally a DNS MX lookup
 */
public class MXLookupHostValidationService extends AbstractHostNameValidationService {


	public MXLookupHostValidationService(HostNameRecordRepository repository, boolean doHostNameLookups, CurrentDateProvider currentDateProvider) {
		super(repository, doHostNameLookups, currentDateProvider);
	}


	@Override
	protected boolean doSyntacticValidation(String hostName) {
		try {
			Name.fromString(hostName);
			return true;
		} catch (TextParseException ex) {
			return false;
		}
	}


	@Override
	protected boolean doHostNameLookup(String hostName) {
		try {
			Lookup lk = new Lookup(hostName, Type.MX);
			org.xbill.DNS.Record[] records = lk.run();
			// Lookup.run() returns null when the query fails, so both null and an empty array
			// count as no mail host.
			return records != null && records.length > 0;
		} catch (TextParseException ex) {
			logger.warn("Unexpected error while building Lookup object", ex);
			return false;
		} 
	}


}
