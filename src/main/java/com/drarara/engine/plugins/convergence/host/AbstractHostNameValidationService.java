package com.drarara.engine.plugins.convergence.host;

import com.drarara.commons.util.lang.StringUtils;
import com.drarara.commons.util.time.CurrentDateProvider;
import com.drarara.commons.util.time.Duration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates host names against a repository of records, optionally backed by external lookups
 * whose results expire after configurable delays. Subclasses supply the syntax check and the
 * lookup.
 */
public abstract class AbstractHostNameValidationService implements HostNameValidationService {

	/* Logging */
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * 1 DAY in milliseconds
	 */
	public static long DAY = 24 * 60 * 60 * 1000;
	/* Defaults */

	private final boolean doHostNameLookups;
	/**
	 * The value -1 turns off rechecking of hosts in that state (see shouldLookup).
	 */
	private long validHostNameExpiracy = 365 * DAY;    //defaults to 365 days
	private long invalidHostNameExpiracy = 365 * DAY;   //defaults to 365 days
	/**
	 * Compared with the gap between the first and last failed lookup. With -1 every gap qualifies,
	 * so a single failure marks the record INVALID.
	 */
	private long domainInvalidationDelay = -1;	//defaults to -1
	private int suggestionMinHit = 5;
	private int suggestionsSimilarity = 70;

	private final AtomicLong totalLookupDuration = new AtomicLong(0L);
	private final AtomicLong processedHostNamesCount = new AtomicLong(0);
	private final AtomicLong lookedUpHostNamesCount = new AtomicLong(0);


	private final HostNameRecordRepository repository;
	private final CurrentDateProvider currentDateProvider;
	
	/**
	 * @param repository repository of known host names
	 * @param doHostNameLookups whether host names are looked up against external servers
	 * @param currentDateProvider provider of the current date
	 */
	public AbstractHostNameValidationService(HostNameRecordRepository repository, boolean doHostNameLookups, CurrentDateProvider currentDateProvider) {
		this.repository = repository;
		this.doHostNameLookups = doHostNameLookups;
		this.currentDateProvider = currentDateProvider;
		logger.debug("doHostNameLookups: {}", doHostNameLookups);
	}

	@Override
	public HostNameValidationResult isValidHostName(String hostName, boolean makeSuggestion) {
		HostNameValidationResult result = doValidate(hostName, makeSuggestion);
		// Counts every call, including blank names, and logs stats on every 1000th. The average
		// guards against zero lookups, e.g. 5000 ms over 40 lookups gives 125 ms.
		long countSoFar = processedHostNamesCount.incrementAndGet();
		if (countSoFar % 1000 == 0) {

			if (doHostNameLookups) {
				long lookupCount = lookedUpHostNamesCount.get();
				long lookupDuration = totalLookupDuration.get();
				long averageDuration = lookupCount == 0 ? 0 : lookupDuration / lookupCount;
				logger.debug("HostNameValidationStats - processed: {}, lookupCount: {}, totalLookupDuration: {}, averageLookupDuration: {}",
						new Object[] { countSoFar, lookedUpHostNamesCount.get(),  Duration.fromMilliseconds(lookupDuration), Duration.fromMilliseconds(averageDuration)});
			} else {
				logger.debug("HostNameValidationStats - processed:{}", countSoFar);
			}
		}

		return result;
	}

	private HostNameValidationResult doValidate(String hostName, boolean makeSuggestion) {
		if (!StringUtils.hasText(hostName)) {
			// Blank or null names are rejected before the repository is read.
			return HostNameValidationResult.invalidNoSuggestion();
		}

		HostNameRecord record = repository.getByName(hostName);

		// With lookups off the repository is only read. Nothing is persisted and hit counts do not
		// change.
		if (!doHostNameLookups) {
			if (record == null) {
				logger.trace("hostname {} is unknown in repository and mxlookup is disabled: returning unknown", hostName);
				return HostNameValidationResult.unknown();
			} else {
				logger.trace("hostname {} is known in repository: returning validity {} and suggestion {} from repository ", hostName, record.getDomainValidity(), record.getSuggestion());
				return new HostNameValidationResult(record.getDomainValidity(), record.getSuggestion());
			}
		}

		//if doHostNameLookups == true

		//1. should we lookup against external MX server.
		final Date currentDate = getCurrentDate();

		boolean doLookup = true;
		boolean syntacticallyValid = doSyntacticValidation(hostName);

		boolean unknownInRepo = record == null;
		if (unknownInRepo) {
			record = new HostNameRecord(hostName);
			// A new record with bad syntax is stored as INVALID without any lookup.
			if (!syntacticallyValid) {
				record.setDomainValidity(DomainValidity.INVALID);
			}
			//we will lookup only it we have a valid syntax
			doLookup = syntacticallyValid;
		} else {
			//we will lookup against external server only if syntactically valid and
			//one of
			// current validity is valid and validExpiryDelay != -1 and (no dates or validExpiryDelay is surpassed
			// current validity is invalid and invalidExpiryDelay != -1 and (no dates or invalidExpiryDelay is surpassed
			// current validity is unknown 
			doLookup = syntacticallyValid && shouldLookup(record, currentDate);
		}

		logger.trace("hostname {}, knownInRepo:{}, syntacticallyValid:{}, doLookup:{}",
				new Object[] {hostName, !unknownInRepo, syntacticallyValid, doLookup});

		if (doLookup) {
			// Timing uses the system clock, not currentDateProvider, so the stats reflect real
			// elapsed time even when the provider returns a fixed date.
			long before = System.currentTimeMillis();
			boolean valid = doHostNameLookup(hostName);
			long lookupDuration = System.currentTimeMillis() - before;
			totalLookupDuration.addAndGet(lookupDuration);
			lookedUpHostNamesCount.incrementAndGet();
			logger.trace("lookedUp {}, valid:{}, lookupDuration: {}", new Object[] {hostName, valid, Duration.fromMilliseconds(lookupDuration)});

			//if the lookup failed, try a suggestion from the repository
			if (!valid && makeSuggestion) {
				List<String> suggs = repository.getSuggestions(hostName, 1, suggestionsSimilarity, suggestionMinHit, true);
				if (!suggs.isEmpty()) {
					record.setSuggestion(suggs.get(0));
				}
			}
			updateRecordWithLookupResult(record, valid, currentDate);

		}
		// Every call that gets here persists the record and bumps its hit count, even when nothing
		// about it changed.
		repository.persistAndIncrementHitCount(record);

		return new HostNameValidationResult(record.getDomainValidity(), record.getSuggestion());
	}

	public Duration getTotalLookupDuration() {
		return Duration.fromMilliseconds(totalLookupDuration.get());
	}

	/**
	 * A success clears the failure window. Repeated failures keep the first invalid date, so the
	 * window grows. Example: with a 7-day delay, a VALID record failing on day 0 stays VALID and
	 * becomes INVALID when it fails again on day 7 or later.
	 */
	private void updateRecordWithLookupResult(HostNameRecord record, boolean valid, Date lookupDate) {
		if (valid) {
			record.setLastValidDate(lookupDate);
			record.setFirstInvalidDate(null);
			record.setLastInvalidDate(null);
			record.setDomainValidity(DomainValidity.VALID);
		} else {
			if (record.getFirstInvalidDate() == null) {
				record.setFirstInvalidDate(lookupDate);
			}
			record.setLastInvalidDate(lookupDate);
			if (record.getDomainValidity() == DomainValidity.UNKNOWN) {
				record.setDomainValidity(DomainValidity.INVALID);
			} else {
				//determine if enough time has passed between the first and last invalid date
				long timeBetweenInvalidDates = record.getLastInvalidDate().getTime() - record.getFirstInvalidDate().getTime();
				if (timeBetweenInvalidDates >= domainInvalidationDelay) {
					record.setDomainValidity(DomainValidity.INVALID);
				}
			}
		}

	}

	/**
	 * Seed records are never looked up. For VALID and INVALID, -1 disables rechecking, and a
	 * missing date forces a lookup.
	 */
	private boolean shouldLookup(HostNameRecord record, final Date currentDate) {
		//1. if record is seed data, never lookup
		if (record.isSeedData()) {
			return false;
		}

		//2. depending on hostName State.
		switch(record.getDomainValidity()) {
			case VALID:
				//do we revalidate valid host names
				if (validHostNameExpiracy != -1) {

					if (record.getLastValidDate() == null) {
						return true;
					}
					long duration = currentDate.getTime() - record.getLastValidDate().getTime();
					if (duration >= validHostNameExpiracy) {
						return true;
					}
				}
				//if we don't revalidate or if the revalidate delay is not expired
			return false;
			case INVALID:
				//do we retest invalid hosts
				if (invalidHostNameExpiracy != -1) {
					//if there is no date showing a previous test, we do it.
					if (record.getLastInvalidDate() == null) {
						return true;
					}
					long duration = currentDate.getTime() - record.getLastInvalidDate().getTime();
					if (duration >= invalidHostNameExpiracy) {
						return true;	//lookup once the expiracy date is reached
					}
				}
				//if we don't retest or if the retest delay is not expired
			return false;
			case UNKNOWN:
			return true;
			// Fails loudly if a new DomainValidity constant is added without a case here.
			default: throw new AssertionError("Unexpected Domain Validity: " + record.getDomainValidity());
		}
	}

	@Override
	public List<String> getHostNameSuggestions(String hostName, int maxSuggestions) {
		return repository.getSuggestions(hostName, maxSuggestions, suggestionsSimilarity, suggestionMinHit, true);
	}

	public long getValidHostNameExpiracy() {
		return validHostNameExpiracy;
	}

	@Override
	public String getSuggestionForPerfectMatch(String hostName) {
		HostNameRecord suggRecord = repository.getByName(hostName);
		if (suggRecord != null) {
			String sugg = suggRecord.getSuggestion();
			if (sugg != null) {
				return sugg;
			}
		}
		return hostName;
	}

	@Override
	public List<String> getMostFrequentHostNames(int max) {
		List<String> result = new ArrayList<String>();
		List<HostNameRecord> hosts = repository.getMostFrequentHostNames(max);
		for (HostNameRecord hostNameRecord : hosts) {
			result.add(hostNameRecord.getHostName());
		}
		return result;
	}

	public void setValidHostNameExpiracy(long validHostNameExpiracy) {
		this.validHostNameExpiracy = validHostNameExpiracy;
	}

	public long getInvalidHostNameExpiracy() {
		return invalidHostNameExpiracy;
	}

	public void setInvalidHostNameExpiracy(long invalidHostNameExpiracy) {
		this.invalidHostNameExpiracy = invalidHostNameExpiracy;
	}

	public long getDomainInvalidationDelay() {
		return domainInvalidationDelay;
	}

	public void setDomainInvalidationDelay(long domainInvalidationDelay) {
		this.domainInvalidationDelay = domainInvalidationDelay;
	}

	protected abstract boolean doSyntacticValidation(String hostName);
	protected abstract boolean doHostNameLookup(String hostName);

	/**
	 * This method is used by all methods requiring a current date.
	 * It returns the date given by the configured current date provider.
	 */
	private Date getCurrentDate() {
		return currentDateProvider.getCurrentDate();
	}

}
