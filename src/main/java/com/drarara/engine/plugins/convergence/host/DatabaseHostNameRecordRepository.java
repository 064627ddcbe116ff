/*
 * Stores and looks up host-name records and suggests close matches for a host name, using the SQL
 * DAO, data source and table name taken from a host-name DAO. Reads run through SQLUtils.execute
 * with a transaction callback, while writes and cleanup are handed to the host-name DAO.
 * Suggestions come from one SQL statement whose dialect is picked by the DBType given at
 * construction. It keeps valid rows that are seed data or reach a minimum hit count, can require
 * the first or last two characters to match, and keeps names whose edit-distance similarity
 * reaches a percentage threshold. It then ranks them by closeness and then by a seed-boosted hit
 * count.
 */
package com.drarara.engine.plugins.convergence.host;

import com.drarara.commons.dao.DAOQuery;
import com.drarara.commons.dao.PageCriteria;
import com.drarara.commons.dao.impl.OrderBy;
import com.drarara.commons.dao.impl.OrderByProp;
import com.drarara.commons.dao.impl.PropFilter;
import com.drarara.commons.dao.impl.SQLDao;
import com.drarara.commons.sql.ISQLRowMapper;
import com.drarara.commons.sql.ITransactionCallback;
import com.drarara.commons.sql.SQLResultSet;
import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.meta.DBType;
import com.drarara.commons.util.time.Duration;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHostNameRecordRepository implements HostNameRecordRepository {
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	private final DataSource dataSource;
	private final SQLDao sqlDao;
	private final String tableName;
	private final HostNameDao hostNameDao;
	private final DBType dbType;
	
	/**
	 * The table name, data source and SQL DAO all come from the given host-name DAO, so every
	 * query here targets that DAO's table.
	 */
	public DatabaseHostNameRecordRepository(HostNameDao daoHostName, DBType dbType) {
		
		this.hostNameDao = daoHostName;
		this.sqlDao = daoHostName.getDao();
		this.tableName = daoHostName.getTableName();
		this.dataSource = daoHostName.getDataSource();
		this.dbType = dbType;
	}
	
	/**
	 * In the Oracle form, UTL_MATCH.EDIT_DISTANCE_SIMILARITY yields a 0–100 score, and the sort
	 * happens inside the inline view so that ROWNUM in the outer query keeps the top V_MAX_SUGG
	 * ranked rows rather than an arbitrary first batch.
	 */
	private String getOracleSuggestionSql(boolean prefixRestriction) {

		StringBuilder query = new StringBuilder();
		query.append("select D.HOST_NAME \n");
		query.append("from (\n");
		query.append("\tselect HOST_NAME \n");
		// The table name is concatenated into the text, so only the V_ values are bound as
		// parameters.
		query.append("\tfrom " + tableName + " \n");
		query.append("\twhere \n");
		query.append("\t\tVALID = '1' \n");
		query.append("\t\tand (SEED_DATA = '1' or HIT_COUNT >= :V_MIN_HIT_COUNT) \n");
		if (prefixRestriction) {
			query.append("\t\tand (PREFIX = SUBSTR(:V_HOST_NAME, 0, 2) or SUFFIX = SUBSTR(:V_HOST_NAME, -2, 2)) \n");
		}
		query.append("\t\tand UTL_MATCH.EDIT_DISTANCE_SIMILARITY(HOST_NAME, :V_HOST_NAME) >= :V_SIMILARITY\n");
		query.append(" \torder by \n");
		query.append("\t\tUTL_MATCH.EDIT_DISTANCE_SIMILARITY(HOST_NAME, :V_HOST_NAME) desc,\n");
		// Seed rows get 10000 added, so among equally similar names a seed row with 5 hits (10005)
		// ranks ahead of a non-seed row with 9000 hits, and HOST_NAME desc breaks remaining ties.
		query.append("\t\tcase when SEED_DATA = '1' then /*SEED_DATA_BOOST*/ 10000 + HIT_COUNT else HIT_COUNT end desc, HOST_NAME desc\n");
		query.append(") D \n");
		query.append("where ROWNUM <= :V_MAX_SUGG");
		
		return query.toString();
	}
	
	private String getPostgresqlSuggestionSql(boolean prefixRestriction) {

		StringBuilder query = new StringBuilder();
		query.append("select D.HOST_NAME \n");
		query.append("from (\n");
		query.append("\tselect HOST_NAME \n");
		query.append("\tfrom " + tableName + " \n");
		query.append("\twhere \n");
		query.append("\t\tVALID \n");
		query.append("\t\tand (SEED_DATA or HIT_COUNT >= :V_MIN_HIT_COUNT) \n");
		if (prefixRestriction) {
			query.append("\t\tand (PREFIX = SUBSTR(:V_HOST_NAME, 1, 2) or SUFFIX = RIGHT(:V_HOST_NAME, 2)) \n");
		}
		// The similarity percentage is computed from the longer length and the Levenshtein
		// distance: "exmple.com" (10 chars) against "example.com" (11 chars) at distance 1 gives
		// 100*(11-1)/11 = 90 with integer division, which passes a threshold of 90.
		query.append("\t\tand 100*(greatest(char_length(HOST_NAME),char_length(:V_HOST_NAME)) - levenshtein(HOST_NAME,:V_HOST_NAME)) / greatest(char_length(HOST_NAME),char_length(:V_HOST_NAME) ) >= :V_SIMILARITY\n");
		query.append(" \torder by \n");
		// Rows are ranked by raw distance ascending rather than by the percentage used in the
		// filter.
		query.append("\t\tlevenshtein(HOST_NAME,:V_HOST_NAME) asc,\n");
		query.append("\t\tcase when SEED_DATA then /*SEED_DATA_BOOST*/ 10000 + HIT_COUNT else HIT_COUNT end desc, HOST_NAME desc\n");
		query.append(") D \n");
		query.append("limit :V_MAX_SUGG");
		
		return query.toString();
	}
	
	private String getSnowflakeSuggestionSql(boolean prefixRestriction) {

		StringBuilder query = new StringBuilder();
		query.append("select D.HOST_NAME \n");
		query.append("from (\n");
		query.append("\tselect HOST_NAME \n");
		query.append("\tfrom " + tableName + " \n");
		query.append("\twhere \n");
		query.append("\t\tVALID \n");
		query.append("\t\tand (SEED_DATA or HIT_COUNT >= :V_MIN_HIT_COUNT) \n");
		if (prefixRestriction) {
			query.append("\t\tand (PREFIX = SUBSTR(:V_HOST_NAME, 0, 2) or SUFFIX = SUBSTR(:V_HOST_NAME, -2, 2)) \n");
		}
		query.append("\t\tand 100*(greatest(length(HOST_NAME),length(:V_HOST_NAME)) - EDITDISTANCE(HOST_NAME,:V_HOST_NAME)) / greatest(length(HOST_NAME),length(:V_HOST_NAME) ) >= :V_SIMILARITY\n");
		query.append(" \torder by \n");
		query.append("\t\tEDITDISTANCE(HOST_NAME,:V_HOST_NAME) asc,\n");
		query.append("\t\tcase when SEED_DATA then /*SEED_DATA_BOOST*/ 10000 + HIT_COUNT else HIT_COUNT end desc, HOST_NAME desc\n");
		query.append(") D \n");
		query.append("limit :V_MAX_SUGG");
		
		return query.toString();
	}
	
	/**
	 * SQL Server computes LEV and BOOST as columns of the derived table and sorts outside it,
	 * because OFFSET/FETCH needs an ORDER BY at the outer level. Ties here fall back to HOST_NAME
	 * ascending.
	 */
	private String getSQLServerSuggestionSql(boolean prefixRestriction) {

		StringBuilder query = new StringBuilder();
		query.append("select D.HOST_NAME \n");
		query.append("from (\n");
		query.append("\tselect HOST_NAME, \n");
		query.append("  [dbo].SEM_LEVENSHTEIN(HOST_NAME,:V_HOST_NAME) as LEV,\n");
		query.append("  case when SEED_DATA = 1 then /*SEED_DATA_BOOST*/ 10000 + HIT_COUNT else HIT_COUNT end as BOOST\n");
		query.append("\tfrom " + tableName + " \n");
		query.append("\twhere \n");
		query.append("\t\tVALID = 1 \n");
		query.append("\t\tand (SEED_DATA = 1 or HIT_COUNT >= :V_MIN_HIT_COUNT) \n");
		if (prefixRestriction) {
			query.append("\t\tand (PREFIX = substring(:V_HOST_NAME, 1, 2) or SUFFIX = right(:V_HOST_NAME, 2)) \n");
		}
		// iif picks the longer of the two lengths for both the numerator and the divisor of the
		// similarity percentage.
		query.append("\t\tand 100*(iif(len(HOST_NAME)>len(:V_HOST_NAME),len(HOST_NAME),len(:V_HOST_NAME)) - [dbo].SEM_LEVENSHTEIN(HOST_NAME,:V_HOST_NAME)) / iif(len(HOST_NAME)>len(:V_HOST_NAME),len(HOST_NAME), len(:V_HOST_NAME)) >= :V_SIMILARITY\n");
		query.append(") D \n");
		query.append("order by \n");
		query.append(" D.LEV asc, D.BOOST desc, D.HOST_NAME asc\n");
		query.append("OFFSET 0 ROWS FETCH NEXT :V_MAX_SUGG ROWS ONLY");
		
		return query.toString();
	}
	
	@Override
	public HostNameRecord getByName(String hostName) {
		
		return SQLUtils.execute(dataSource, new ITransactionCallback<HostNameRecord>() {

			@Override
			public HostNameRecord doInTransaction (Connection connection) {
				
				// The lookup filters on the hostName property and returns whatever single object
				// the SQL DAO maps.
				return sqlDao.getObject(connection, HostNameRecord.class, new PropFilter("hostName", hostName));
			}
		});
	}

	@Override
	public List<String> getSuggestions(String hostName, int maxSuggestions, int similarity, int minimumHitCount, boolean prefixRestriction) {

		// The start time is taken before the null check, so the debug timing in the finally covers
		// both branches and calls that throw.
		long startTime = System.currentTimeMillis();
		try {
			if (hostName != null) {
				return SQLUtils.execute(dataSource, new ITransactionCallback<List<String>>() {

					@Override
					public List<String> doInTransaction (Connection pConnection) {
						
						final String suggestionSql;
						// The dialect is chosen on each call, and any other DBType throws
						// IllegalStateException inside the transaction callback.
						switch (dbType) {
						case ORACLE:
							suggestionSql = getOracleSuggestionSql(prefixRestriction);
							break;
						case POSTGRESQL:
							suggestionSql = getPostgresqlSuggestionSql(prefixRestriction);
							break;
						case SQLSERVER:
							suggestionSql = getSQLServerSuggestionSql(prefixRestriction);
							break;
						case SNOWFLAKE:
							suggestionSql = getSnowflakeSuggestionSql(prefixRestriction);
							break;
						default:
							throw new IllegalStateException("unsupported db type :" + dbType.name());
						}
						
						// The statement is closed in the finally even when binding or querying
						// fails.
						final SQLStmt stmt = new SQLStmt(pConnection, suggestionSql);
						try {
							stmt.setParamValue("V_HOST_NAME", hostName);
							stmt.setParamValue("V_MIN_HIT_COUNT", minimumHitCount);
							stmt.setParamValue("V_MAX_SUGG", maxSuggestions);
							stmt.setParamValue("V_SIMILARITY", similarity);

							return stmt.queryList(new ISQLRowMapper<String>() {

								@Override
								public String mapRow (SQLResultSet pRs) {
									
									// Column 1 is HOST_NAME, the only column the outer select
									// returns.
									return (String) pRs.getObject(1, Types.VARCHAR);
								}
							});

						} finally {
							stmt.close();
						}
					}
				});

			} else {
				// A null host name returns an empty list without opening a connection.
				return Collections.<String>emptyList();
			}
			
		} finally {
			if(logger.isDebugEnabled()) {
				logger.debug("getSuggestions took {}", Duration.fromMilliseconds(System.currentTimeMillis()-startTime));
			}
		}

	}

	@Override
	public void persist(final HostNameRecord hostNameRecord) {
		
		// The single record is wrapped in a one-element set to fit the DAO's collection-based
		// persist.
		hostNameDao.persist(Collections.singleton(hostNameRecord));
	}
	

	@Override
	public void persistAndIncrementHitCount(final HostNameRecord hostNameRecord) {
		
		// The same wrapping is used here, but through the DAO's incrementing persist.
		hostNameDao.persistWithIncrement(Collections.singleton(hostNameRecord));
	}
	
	@Override
	public List<HostNameRecord> getMostFrequentHostNames(final int max) {

		return SQLUtils.execute(dataSource, new ITransactionCallback<List<HostNameRecord>>() {

			@Override
			public List<HostNameRecord> doInTransaction (Connection connection) {
				// There is no filter: the query sorts by hitCount desc, then seedData desc, then
				// hostName asc, and takes the first page of max rows starting at offset 0.
				DAOQuery query = new DAOQuery(null, new OrderBy(OrderByProp.desc("hitCount"), OrderByProp.desc("seedData"), OrderByProp.asc("hostName")), new PageCriteria(0L, max));
				
				return sqlDao	.getObjects(connection, HostNameRecord.class, query);
			}
		});
	}
	
	@Override
	public void persist(Collection<HostNameRecord> newHostNameRecords) {
		// Each record goes through a separate single-record persist call, so each one reaches the
		// DAO on its own.
		for(HostNameRecord hostNameRecord : newHostNameRecords) {
			persist(hostNameRecord);
		}
		
	}
	
	@Override
	public void cleanup() {
		
		// Cleanup is passed straight to the host-name DAO.
		hostNameDao.cleanUp();
	}

}
