/*
 * Shared setup helpers for the email plugins. The enricher uses them to resolve its data source,
 * and both plugins use them to seed a host name repository from two classpath resources and to
 * create the MX-lookup validation service. Seeding adds a record only for names that getByName
 * does not already return: whitelisted names become VALID seed records, and replacement names
 * become INVALID records with an optional suggestion.
 */
package com.drarara.engine.plugins.convergence.email;

import com.drarara.commons.util.io.IOUtil;
import com.drarara.commons.util.lang.StringUtils;
import com.drarara.commons.util.time.CurrentDateProvider;
import com.drarara.commons.util.time.Duration;
import com.drarara.engine.extensionpoint.IRowTransformerSetupInfo;
import com.drarara.engine.plugins.convergence.host.DomainValidity;
import com.drarara.engine.plugins.convergence.host.HostNameRecord;
import com.drarara.engine.plugins.convergence.host.HostNameRecordRepository;
import com.drarara.engine.plugins.convergence.host.HostNameValidationService;
import com.drarara.engine.plugins.convergence.host.MXLookupHostValidationService;
import com.drarara.platform.datasource.core.PlatformDataSourceName;
import com.drarara.platform.datasource.core.PlatformDataSourceUsage;
import com.drarara.platform.product.CoreServicesLocator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConvergenceEmailSetupUtil {
	private ConvergenceEmailSetupUtil() {
	}

	/**
	 * Prefers a named platform data source registered for enricher and validator plugins, and
	 * otherwise falls back to the setup info's target data source.
	 */
	static DataSource initDatasource(IRowTransformerSetupInfo setupInfo) {
		String DSName = (String) setupInfo.getParameter(ConvergenceEmailEnricher.PARAM_DS_NAME);
		DataSource dataSource;
		if (DSName != null) {
			dataSource = CoreServicesLocator.instance().getPlatformDataSourceProvider().getDataSource(
					PlatformDataSourceUsage.ENRICHER_VALIDATOR_PLUGIN, new PlatformDataSourceName(DSName));
		} else {
			dataSource = setupInfo.getTargetDataSource();
		}
		return dataSource;
	}

	/**
	 * Seed data with white list and default replacements.
	 */
	public static void seedDefaultData(HostNameRecordRepository repository, final Date date) {
		// The whitelist is seeded before the replacements. Both steps skip names already present,
		// so a host listed in both files keeps its VALID whitelist record.
		String whitelistResourceName = "seeded_whitelist.txt";
		seedWhiteList(repository, whitelistResourceName);

		String replacementsResourceName = "seeded_replace.txt";
		seedReplacements(repository, replacementsResourceName, date);

	}

	/**
	 * Seed replacements. Used also by validator.
	 */

	public static void seedReplacements(final HostNameRecordRepository repository,
			final String replacementsResourceName, final Date date) {

		final long start = System.currentTimeMillis();

		// A relative resource name is resolved against ConvergenceEmailEnricher's package.
		final InputStream replacementIS = ConvergenceEmailEnricher.class
				.getResourceAsStream(replacementsResourceName);

		try {
			Properties props = new Properties();
			props.load(replacementIS);

			// Properties gives no defined iteration order, which does not matter here because each
			// entry is handled on its own.
			for (final Map.Entry<Object, Object> entry : props.entrySet()) {
				String hostname = (String) entry.getKey();
				String sugg = (String) entry.getValue();

				// The lookup uses the key as written in the resource, but a new record stores the
				// lowercased name; for example, key Foo.Com is looked up as Foo.Com and stored as
				// foo.com.
				HostNameRecord record = repository.getByName(hostname);
				if (record == null) {
					record = new HostNameRecord(hostname.toLowerCase());
					record.setDomainValidity(DomainValidity.INVALID);
					record.setSeedData(false);

					// A blank value adds the record with no suggestion; only values that contain
					// text become a lowercased suggestion.
					if (sugg != null && StringUtils.hasText(sugg)) {
						record.setSuggestion(sugg.toLowerCase());
					}

					// First and last invalid dates are both set to the single seeding date that
					// the caller passes in.
					record.setFirstInvalidDate(date);
					record.setLastInvalidDate(date);

					repository.persist(record);
				}

			}

		} catch (IOException e) {
			// A read failure becomes unchecked, so the caller's setUp fails instead of continuing
			// with partial seed data.
			throw new RuntimeException(e);
		} finally {
			// Runs on both success and failure, so the stream is always closed and the duration is
			// still logged.
			IOUtil.closeQuietly(replacementIS);

			LOGGER.debug("seeding replacements took {}", Duration.fromMilliseconds(System.currentTimeMillis() - start));
		}
	}

	public static void seedWhiteList(final HostNameRecordRepository repository, final String whitelistResourceName) {
		final long start = System.currentTimeMillis();

		final InputStream whitelistIS = ConvergenceEmailEnricher.class.getResourceAsStream(whitelistResourceName);
		try {
			final List<String> lines = IOUtil.readLines(whitelistIS, "UTF-8");
			for (final String line : lines) {
				// The comment check happens before trimming, so only lines whose first character
				// is # are skipped, and an indented "# x" is treated as a host.
				if (line.startsWith("#")) {
					continue;// ignore comments
				}
				String hostname = line.trim();
				if (!StringUtils.hasText(hostname)) {
					continue;// ignore blank lines
				}

				HostNameRecord record = repository.getByName(hostname);
				if (record == null) {
					// add
					record = new HostNameRecord(hostname);
					record.setDomainValidity(DomainValidity.VALID);
					record.setSeedData(true);
					repository.persist(record);
				}
			}
		} finally {
			IOUtil.closeQuietly(whitelistIS);

			LOGGER.debug("seeding white list took {}",
					Duration.fromMilliseconds(System.currentTimeMillis() - start));
		}
	}

	/**
	 * MX lookup based validation; lookups are disabled in offline mode.
	 */
	static HostNameValidationService createValidationService(final HostNameRecordRepository repository,
			final boolean offlineMode, final CurrentDateProvider currentDateProvider) {
		// Enricher and validator both pass their repository and date provider through unchanged.
		return new MXLookupHostValidationService(repository, !offlineMode, currentDateProvider);
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(ConvergenceEmailSetupUtil.class);
}
