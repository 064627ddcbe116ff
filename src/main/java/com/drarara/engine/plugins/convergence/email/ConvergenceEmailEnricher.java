/*
 * Adapts email enrichment to the row-transformer extension point. setUp reads the lowercase,
 * processing-mode and offline parameters, builds a host name repository or takes an injected one,
 * seeds it, and wires a host validation service into an EmailEnrichmentService. Each row's
 * IN_EMAIL_ADDRESS goes through that service, and the result is written to a fresh row as nine
 * OUT_ fields. In MEMORY mode the records live in a MemoryHostNameRecordRepository loaded from the
 * DAO, and tearDown persists the differences against a baseline captured in setUp. setUp must run
 * before transform and tearDown after it.
 */
package com.drarara.engine.plugins.convergence.email;

import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.time.DBCurrentDateProvider;
import com.drarara.commons.util.time.CurrentDateProvider;
import com.drarara.commons.util.time.Duration;
import com.drarara.commons.util.time.OffsetCurrentDateProvider;
import com.drarara.engine.extensionpoint.DataRow;
import com.drarara.engine.extensionpoint.IDataRow;
import com.drarara.engine.extensionpoint.IRowTransformer;
import com.drarara.engine.extensionpoint.IRowTransformerSetupInfo;
import com.drarara.engine.plugins.convergence.host.DatabaseHostNameRecordRepository;
import com.drarara.engine.plugins.convergence.host.DomainValidity;
import com.drarara.engine.plugins.convergence.host.HostNameDao;
import com.drarara.engine.plugins.convergence.host.HostNameRecord;
import com.drarara.engine.plugins.convergence.host.HostNameRecordRepository;
import com.drarara.engine.plugins.convergence.host.HostNameRepositoryUtil;
import com.drarara.engine.plugins.convergence.host.HostNameValidationService;
import com.drarara.engine.plugins.convergence.host.MemoryHostNameRecordRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvergenceEmailEnricher implements IRowTransformer {

	/**
	 * The validator looks up its data source under a different key, VALID_PARAM_DSNAME, while the
	 * offline and processing-mode keys have the same values in both plugins.
	 */
	public static final String PARAM_DS_NAME = "PARAM_DS_NAME";
	public static final String PARAM_LOWERCASE_USERNAME = "PARAM_LOWERCASE_USERNAME";
	public static final String PARAM_OFFLINE = "PARAM_OFFLINE";
	/**
	 * The value carries no PARAM_ prefix and is the same key the validator reads for its own
	 * processing mode.
	 */
	public static final String PARAM_PROCESSING_MODE = "PROCESSING_MODE";

	public enum ProcessingMode {
		DATABASE, MEMORY
	}

	public static String IN_EMAIL_ADDRESS = "IN_EMAIL_ADDRESS";

	public static String OUT_CLEANSED_EMAIL = "OUT_CLEANSED_EMAIL";
	public static String OUT_INPUT_SYNTAX_VALID = "OUT_INPUT_SYNTAX_VALID";
	public static String OUT_INPUT_HOST_VALID = "OUT_INPUT_HOST_VALID";
	public static String OUT_CLEANSED_SYNTAX_VALID = "OUT_CLEANSED_SYNTAX_VALID";
	public static String OUT_CLEANSED_HOST_VALID = "OUT_CLEANSED_HOST_VALID";

	public static final String OUT_INPUT_USER_SYNTAX_VALID = "OUT_INPUT_USER_SYNTAX_VALID";
	public static final String OUT_INPUT_HOST_SYNTAX_VALID = "OUT_INPUT_HOST_SYNTAX_VALID";

	public static final String OUT_CLEANSED_HOST_SYNTAX_VALID = "OUT_CLEANSED_HOST_SYNTAX_VALID";
	public static final String OUT_CLEANSED_USER_SYNTAX_VALID = "OUT_CLEANSED_USER_SYNTAX_VALID";

	private Logger logger = LoggerFactory.getLogger(ConvergenceEmailEnricher.class);

	private HostNameValidationService hostNameValidationService = null;
	private HostNameRecordRepository repository;
	private EmailEnrichmentService emailEnricherService;

	// Switch to DB if not in memory.
	private ProcessingMode processingMode = ProcessingMode.MEMORY;

	// configuration parameters
	private boolean lowerCaseUserName = true;
	private boolean offlineMode = false;


	// DB
	private HostNameDao daoHostName;
	/**
	 * The baseline that tearDown compares against in MEMORY mode; it stays null in DATABASE mode.
	 */
	private Collection<HostNameRecord> dataBaseHostNames = null;
	/**
	 * Supplies the date stamped on seeded replacement records and given to the validation service.
	 * setUp builds it from the data source unless setRepository supplied one.
	 */
	private CurrentDateProvider currentDateProvider;

	public ConvergenceEmailEnricher() {
	}

	@Override
	public IDataRow transformOneRow(IDataRow dataRow) {
		// The output row starts empty, so no input field is carried over; it holds only the OUT_
		// fields set below.
		DataRow outRow = new DataRow();
		// The cast means a non-String value fails here, while a missing value reaches enrichEmail
		// as null.
		String email_address = getValue(dataRow, IN_EMAIL_ADDRESS);
		EmailEnrichmentService.EmailEnrichmentResult res = emailEnricherService.enrichEmail(email_address);

		setValue(outRow, OUT_INPUT_SYNTAX_VALID, res.isInEmailSyntaxValid());

		setValue(outRow, OUT_INPUT_USER_SYNTAX_VALID, res.isInEmailUsernameSyntaxValid());

		setValue(outRow, OUT_INPUT_HOST_SYNTAX_VALID, res.isInEmailHostSyntaxValid());
		// Lookup validities are written as their data-row string form, and the boolean checks as
		// "1" or "0".
		setValue(outRow, OUT_INPUT_HOST_VALID, domainValidityToString(res.getInEmailHostLookupValidity()));

		setValue(outRow, OUT_CLEANSED_EMAIL, res.getCleansedEmail());
		setValue(outRow, OUT_CLEANSED_SYNTAX_VALID, res.isCleansedEmailSyntaxValid());

		setValue(outRow, OUT_CLEANSED_USER_SYNTAX_VALID, res.isCleansedEmailUsernameSyntaxValid());
		setValue(outRow, OUT_CLEANSED_HOST_SYNTAX_VALID, res.isCleansedEmailHostSyntaxValid());
		setValue(outRow, OUT_CLEANSED_HOST_VALID, domainValidityToString(res.getCleansedEmailHostLookupValidity()));

		return outRow;
	}

	/**
	 * Expects a non-null validity, because it calls the enum's method directly.
	 */
	private String domainValidityToString(final DomainValidity domainValidity) {
		return domainValidity.getDataRowStringValue();

	}

	@Override
	public List<IDataRow> transform(final List<IDataRow> dataRowsBatch) {
		List<IDataRow> outputDataRowList = new ArrayList<IDataRow>();
		for (IDataRow inputRow : dataRowsBatch) {
			outputDataRowList.add(transformOneRow(inputRow));
		}
		return outputDataRowList;
	}

	private String getValue(IDataRow dataRow, String fieldName) {
		return (String) dataRow.getValue(fieldName);
	}

	private void setValue(DataRow dataRow, String fieldName, String value) {
		dataRow.setValue(fieldName, value);
	}

	private void setValue(DataRow dataRow, String fieldName, boolean value) {
		// Booleans are encoded as text, for example true becomes "1" and false becomes "0".
		dataRow.setValue(fieldName, value ? "1" : "0");
	}

	/**
	 * Injecting a repository before setUp skips data source lookup and DAO creation; in MEMORY
	 * mode tearDown then has no DAO to persist to and leaves the changes in that repository, and
	 * setUp requires a MemoryHostNameRecordRepository in that mode.
	 */
	public void setRepository(HostNameRecordRepository repository, final CurrentDateProvider currentDateProvider) {
		this.repository = repository;
		this.currentDateProvider = currentDateProvider;
	}

	@Override
	public void setUp(IRowTransformerSetupInfo setupInfo) {

		Object lowerCase = setupInfo.getParameter(PARAM_LOWERCASE_USERNAME);
		if (lowerCase != null) {
			// Only the String "1" turns lowercasing on; any other supplied value, such as "true"
			// or "0", turns it off, and an absent parameter keeps the default true.
			this.lowerCaseUserName = "1".equals(lowerCase);
		}

		Object objProcessingMode = setupInfo.getParameter(PARAM_PROCESSING_MODE);
		// Only an exact, case-sensitive "DATABASE" switches the mode; any other value leaves the
		// current mode.
		if (objProcessingMode != null && objProcessingMode.toString().equals(ProcessingMode.DATABASE.toString())) {
			processingMode = ProcessingMode.DATABASE;
		}

		Object objOfflineMode = setupInfo.getParameter(PARAM_OFFLINE);
		if (objOfflineMode != null) {
			this.offlineMode = "1".equals(objOfflineMode);
		}

		final long start = System.currentTimeMillis();
		logger.debug("Initialization");

		// When a repository was injected, this block is skipped, so daoHostName stays null and the
		// data-source date provider is not created.
		if (repository == null) {
			DataSource dataSource = ConvergenceEmailSetupUtil.initDatasource(setupInfo);
			currentDateProvider = new OffsetCurrentDateProvider(new DBCurrentDateProvider(dataSource));
			daoHostName = new HostNameDao(dataSource);
			// Storage is prepared before the DAO is read from or wrapped, so both modes start from
			// existing tables.
			this.daoHostName.maybeSetupStorage();
			if (processingMode.equals(ProcessingMode.DATABASE)) {
				repository = new DatabaseHostNameRecordRepository(daoHostName, DBMeta.getMeta(dataSource).getDBType());
			} else if (processingMode.equals(ProcessingMode.MEMORY)) {
				dataBaseHostNames = daoHostName.readAllHostNames();
				repository = new MemoryHostNameRecordRepository(dataBaseHostNames);
			}
		}

		// Always seeding, even when injecting a repository.
		ConvergenceEmailSetupUtil.seedDefaultData(repository, currentDateProvider.getCurrentDate());

		if (processingMode.equals(ProcessingMode.MEMORY)) {
			// In MEMORY mode the tearDown baseline is taken from the repository after seeding, not
			// from the DAO read above. The cast requires the repository to be a
			// MemoryHostNameRecordRepository.
			dataBaseHostNames = ((MemoryHostNameRecordRepository) repository).getAllHostNameRecords();
		}
		// The service is built after seeding, on the same repository object, so whitelist and
		// replacement records are already present when rows arrive.
		hostNameValidationService = ConvergenceEmailSetupUtil.createValidationService(repository, offlineMode,
				this.currentDateProvider);
		emailEnricherService = new EmailEnrichmentService(hostNameValidationService);
		emailEnricherService.setMakeUserLowerCase(lowerCaseUserName);
		emailEnricherService.setUseOfflineMode(offlineMode);
		final Duration dur = Duration.fromMilliseconds(System.currentTimeMillis() - start);
		logger.debug("Initialization duration: {}", dur);

	}

	@Override
	public void tearDown() {
		// The DAO check excludes injected repositories, so their changes are never written through
		// a DAO here.
		if (processingMode.equals(ProcessingMode.MEMORY) && daoHostName != null) {
			logger.debug("Tear down - persisting domain changes.");
			long startTime = System.currentTimeMillis();
			// Writes only the difference between the setUp baseline and the repository's current
			// records, meaning host results gathered while processing rows.
			daoHostName.persist(HostNameRepositoryUtil.getChangeBetweenHosNameRecords(dataBaseHostNames,
					((MemoryHostNameRecordRepository) repository).getAllHostNameRecords()));
			final Duration persistDuration = Duration.fromMilliseconds(System.currentTimeMillis() - startTime);
			logger.debug("Tear down - persisting domain changes. duration= {}", persistDuration);
		}
	}

}
