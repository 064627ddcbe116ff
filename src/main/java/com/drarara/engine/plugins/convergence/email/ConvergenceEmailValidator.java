/*
 * Accepts or rejects each row by its EMAIL_ADDRESS value. setUp reads the offline, processing-mode
 * and accepted-domains parameters, resolves a data source, builds a database- or memory-backed
 * host name repository, seeds it through ConvergenceEmailSetupUtil and creates the MX-lookup
 * validation service. isValid then splits each address with EmailParser, checks user and host
 * syntax, and, depending on the accepted-domains setting, asks the service about the lowercased
 * host. In MEMORY mode tearDown writes the differences between the records read at setUp and the
 * repository's current contents back through the DAO. setUp must run before isValid, because the
 * leniency and the service are assigned only there.
 */
package com.drarara.engine.plugins.convergence.email;

import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.time.DBCurrentDateProvider;
import com.drarara.commons.util.lang.StringUtils;
import com.drarara.commons.util.time.CurrentDateProvider;
import com.drarara.commons.util.time.Duration;
import com.drarara.commons.util.time.OffsetCurrentDateProvider;
import com.drarara.engine.extensionpoint.IDataRow;
import com.drarara.engine.extensionpoint.IRowValidator;
import com.drarara.engine.extensionpoint.IRowValidatorSetupInfo;
import com.drarara.engine.plugins.convergence.host.DatabaseHostNameRecordRepository;
import com.drarara.engine.plugins.convergence.host.DomainValidity;
import com.drarara.engine.plugins.convergence.host.HostNameDao;
import com.drarara.engine.plugins.convergence.host.HostNameRecord;
import com.drarara.engine.plugins.convergence.host.HostNameRecordRepository;
import com.drarara.engine.plugins.convergence.host.HostNameRepositoryUtil;
import com.drarara.engine.plugins.convergence.host.HostNameValidationService;
import com.drarara.engine.plugins.convergence.host.MemoryHostNameRecordRepository;
import com.drarara.platform.datasource.core.PlatformDataSourceName;
import com.drarara.platform.datasource.core.PlatformDataSourceUsage;
import com.drarara.platform.product.CoreServicesLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link IRowValidator} which validates email addresses
 * and their host names.
 *
 */

public class ConvergenceEmailValidator implements IRowValidator {
	// Plugin parameters Setup Info

	public static final String VALIDATOR_PARAM_OFFLINE = "PARAM_OFFLINE";
	/**
	 * Differs from the enricher's PARAM_DS_NAME key; the offline and processing-mode key values
	 * match the enricher's.
	 */
	public static final String DATASOURCE__NAME = "VALID_PARAM_DSNAME";
	public static final String VALIDATOR_PROCESSING_MODE = "PROCESSING_MODE";
	public static final String VALIDATOR_ACCEPTED_DOMAINS = "ACCEPTED_DOMAINS";
	public static String VALIDATOR_EMAIL_ADDRESS = "EMAIL_ADDRESS";

	public static enum ProcessingMode {
		DATABASE, MEMORY
	}

	/**
	 * ALL_DOMAINS needs only valid syntax, VALID_DOMAINS also needs a valid host lookup, and
	 * VALID_AND_UNKNOWN additionally accepts hosts whose validity is UNKNOWN.
	 */
	public static enum DomainValidation {
		ALL_DOMAINS, VALID_DOMAINS, VALID_AND_UNKNOWN
	}

	private ProcessingMode processingMode = ProcessingMode.MEMORY;

	private boolean offlineMode = false;
	private Logger logger = LoggerFactory.getLogger(ConvergenceEmailValidator.class);

	private HostNameRecordRepository repository;
	private HostNameValidationService hostNameValidationService = null;
	/**
	 * Overwritten for every non-empty row and read only within isValidOneRow, so it carries no
	 * meaning between rows.
	 */
	private String inputEmail;
	private DomainValidation domainLeniency;

	private EmailParser emailParser;

	// DateProvider

	private CurrentDateProvider currentDateProvider;

	// DB
	private HostNameDao daoHostName;
	/**
	 * In MEMORY mode this baseline comes from the DAO before seeding, so seeding changes fall
	 * between it and the repository state compared in tearDown.
	 */
	private Collection<HostNameRecord> dataBaseHostNames = null;

	/**
	 * Constructor
	 */
	public ConvergenceEmailValidator() {
		emailParser = new EmailParser();
	}

	private boolean isValidOneRow(IDataRow dataRow) {
		boolean inUsernameSyntaxValid = false;
		boolean inHostnameSyntaxValid = false;

		// A missing address counts as valid, whereas an empty string falls through to the final
		// false.
		if (dataRow.getValue(VALIDATOR_EMAIL_ADDRESS) == null) {
			return true; // NULL values are always valid
		}

		// Non-String values are accepted and converted with toString before parsing.
		if (!dataRow.getValue(VALIDATOR_EMAIL_ADDRESS).equals("")) {
			this.inputEmail = dataRow.getValue(VALIDATOR_EMAIL_ADDRESS).toString();

			// A whitespace-only address fails this check and ends as invalid.
			if (StringUtils.hasText(inputEmail)) {
				String parts[] = emailParser.standardSplit(inputEmail);
				String inUserName = null;
				String inHostName = null;

				// When the split yields null, both parts stay null and go to the syntax checks as
				// null.
				if (parts != null) {
					inUserName = parts[0];
					// Only the host is lowercased before lookup; the username keeps its case.
					inHostName = parts[1].toLowerCase(); // for hostname lookup
															// convert to lc
				}

				// check to see if user name and host name are syntactically
				// valid
				inUsernameSyntaxValid = emailParser.isValidUsername(inUserName);
				inHostnameSyntaxValid = emailParser.isValidHostname(inHostName);

				if (inUsernameSyntaxValid && inHostnameSyntaxValid) {
					// domainLeniency is always set by setUp; with valid syntax every case returns
					// here, otherwise the method returns false below.
					switch (domainLeniency) {
					case ALL_DOMAINS:
						return true;
					case VALID_DOMAINS: {
						HostNameValidationService.HostNameValidationResult result = hostNameValidationService
								.isValidHostName(inHostName, false);
						return result.isValid();
					}
					case VALID_AND_UNKNOWN: {
						HostNameValidationService.HostNameValidationResult result = hostNameValidationService
								.isValidHostName(inHostName, false);
						final DomainValidity validity = result.getValidity();
						// Rejects only hosts that are neither valid nor UNKNOWN; for example an
						// INVALID host gives false, while an UNKNOWN host gives true even though
						// isValid() is false.
						if (!result.isValid() && !validity.equals(DomainValidity.UNKNOWN)) {
							return false;
						}
						return true;
					}
					}
				}
			}
		}
		// Reached for an empty or blank address and for any address that fails user or host
		// syntax.
		return false;
	}

	/**
	 *
	 * Implementation of isValid operation for lists of records.
	 *
	 */
	@Override
	public List<Boolean> isValid(final List<IDataRow> dataRowsBatch) {
		// One result per input row, in input order; an empty batch gives an empty list.
		List<Boolean> outputBooleanList = new ArrayList<Boolean>();
		for (IDataRow inputRow : dataRowsBatch) {
			outputBooleanList.add(isValidOneRow(inputRow));
		}
		return outputBooleanList;
	}

	/**
	 * Falls back to the default on null or on any name that is not an exact constant. Because
	 * Enum.valueOf is case-sensitive, "all_domains" yields the default rather than ALL_DOMAINS.
	 */
	private static <T extends Enum<T>> T enumValue(final Class<T> enumClass, final String untypedValue,
			final T defaultValue) {
		if (untypedValue == null)
			return defaultValue;
		try {
			return Enum.valueOf(enumClass, untypedValue);
		} catch (final IllegalArgumentException e) {
			return defaultValue;
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.drarara.engine.extensionpoint.IRowValidator#setUp(com.drarara.engine
	 * .extensionpoint.IRowValidatorSetupInfo)
	 */
	@Override
	public void setUp(IRowValidatorSetupInfo setupInfo) {

		// configuration parameters
		Object objOfflineMode = setupInfo.getParameter(VALIDATOR_PARAM_OFFLINE);
		if (objOfflineMode != null) {
			// Unlike the enricher, the value is compared through toString, so both the String "1"
			// and an Integer 1 enable offline mode.
			offlineMode = "1".equals(objOfflineMode.toString());
		}

		Object objProcessingMode = setupInfo.getParameter(VALIDATOR_PROCESSING_MODE);
		if (objProcessingMode != null && objProcessingMode.toString().equals(ProcessingMode.DATABASE.toString())) {
			processingMode = ProcessingMode.DATABASE;
		}

		final Object domValidLeniency = setupInfo.getParameter(VALIDATOR_ACCEPTED_DOMAINS);
		if (domValidLeniency != null) {
			// An unrecognised value silently becomes VALID_DOMAINS, the same result as leaving the
			// parameter out.
			domainLeniency = enumValue(DomainValidation.class, domValidLeniency.toString(),
					DomainValidation.VALID_DOMAINS);
		} else {
			domainLeniency = DomainValidation.VALID_DOMAINS;
		}

		final long start = System.currentTimeMillis();

		logger.debug("Initialization");
		// DataSource
		if (repository == null) {
			DataSource dataSource = null;
			String dsName = (String) setupInfo.getParameter(DATASOURCE__NAME);
			if (dsName != null) {
				dataSource = CoreServicesLocator.instance().getPlatformDataSourceProvider().getDataSource(
						PlatformDataSourceUsage.ENRICHER_VALIDATOR_PLUGIN, new PlatformDataSourceName(dsName));
			} else {
				dataSource = setupInfo.getTargetDataSource();
			}
			currentDateProvider = new OffsetCurrentDateProvider(new DBCurrentDateProvider(dataSource));
			daoHostName = new HostNameDao(dataSource);
			// Storage is prepared before the DAO is read from or wrapped by a repository.
			this.daoHostName.maybeSetupStorage();
			if (processingMode.equals(ProcessingMode.DATABASE)) {
				repository = new DatabaseHostNameRecordRepository(daoHostName, DBMeta.getMeta(dataSource).getDBType());
			} else if (processingMode.equals(ProcessingMode.MEMORY)) {
				dataBaseHostNames = daoHostName.readAllHostNames();
				repository = new MemoryHostNameRecordRepository(dataBaseHostNames);
			}

		}

		// seed
		ConvergenceEmailSetupUtil.seedDefaultData(repository, currentDateProvider.getCurrentDate());

		// Built after seeding, on the same repository object, so seeded whitelist and replacement
		// records are visible to the lookups.
		hostNameValidationService = ConvergenceEmailSetupUtil.createValidationService(repository, offlineMode,
				this.currentDateProvider);
		final Duration dur = Duration.fromMilliseconds(System.currentTimeMillis() - start);
		logger.debug("Initialization duration: {}", dur);

	} // end setup

	@Override
	public void tearDown() {
		// In DATABASE mode nothing is written here.
		if (processingMode.equals(ProcessingMode.MEMORY)) {
			logger.debug("Validator Tear down - persisting domain changes.");
			long startTime = System.currentTimeMillis();
			// Persists the difference between the DAO rows read in setUp and the memory
			// repository's current records, including seeding and lookup results.
			daoHostName.persist(HostNameRepositoryUtil.getChangeBetweenHosNameRecords(dataBaseHostNames,
					((MemoryHostNameRecordRepository) repository).getAllHostNameRecords()));
			final Duration persistDuration = Duration.fromMilliseconds(System.currentTimeMillis() - startTime);
			logger.debug("Validator Tear down - persisting domain changes. duration= {}", persistDuration);
		}
	}

}
