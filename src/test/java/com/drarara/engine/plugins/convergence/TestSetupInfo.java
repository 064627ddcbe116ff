package com.drarara.engine.plugins.convergence;

import com.drarara.engine.extensionpoint.DataRow;
import com.drarara.engine.extensionpoint.IDataRow;
import com.drarara.engine.extensionpoint.IRowTransformerSetupInfo;
import com.drarara.engine.extensionpoint.IRowValidatorSetupInfo;
import com.drarara.engine.plugins.convergence.host.HostNameDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The engine's part in the tests: plug-in parameters, the target data source (the database of .ci/services.sh,
 * or jdbc.url, jdbc.user, jdbc.password) and rows.
 */
public class TestSetupInfo implements IRowTransformerSetupInfo, IRowValidatorSetupInfo {

	/**
	 * These are read once when the class loads, so setting the properties later in a test does not
	 * change DATA_SOURCE.
	 */
	public static final String JDBC_URL = System.getProperty("jdbc.url", "jdbc:postgresql://127.0.0.1:5432/emails");
	public static final String JDBC_USER = System.getProperty("jdbc.user", "emails");
	public static final String JDBC_PASSWORD = System.getProperty("jdbc.password", "emails");
	public static final DataSource DATA_SOURCE = new DriverManagerDataSource(JDBC_URL, JDBC_USER, JDBC_PASSWORD);

	private final Map<String, Object> parameters = new HashMap<>();
	private final DataSource targetDataSource;

	private TestSetupInfo(DataSource targetDataSource, String... keyValues) {
		this.targetDataSource = targetDataSource;
		// keyValues must have an even length; an odd one fails with ArrayIndexOutOfBoundsException
		// at the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			parameters.put(keyValues[i], keyValues[i + 1]);
		}
	}

	/** Parameters as key, value, key, value... on the test database. */
	public static TestSetupInfo params(String... keyValues) {
		return new TestSetupInfo(DATA_SOURCE, keyValues);
	}

	/** Parameters with no target data source. */
	public static TestSetupInfo paramsWithoutTarget(String... keyValues) {
		// getTargetDataSource then returns null, so a plug-in must reach its table another way.
		return new TestSetupInfo(null, keyValues);
	}

	@Override
	public Object getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public DataSource getTargetDataSource() {
		return targetDataSource;
	}

	/** The host table, created if need be and emptied. */
	public static HostNameDao emptyTable() {
		HostNameDao dao = new HostNameDao(DATA_SOURCE);
		// Storage is set up before the clean-up so that a fresh database works too.
		dao.maybeSetupStorage();
		dao.cleanUp();
		return dao;
	}

	/**
	 * One row per value, each holding only that column; null values are set as given.
	 */
	public static List<IDataRow> rows(String column, String... values) {
		List<IDataRow> rows = new ArrayList<>();
		for (String value : values) {
			DataRow row = new DataRow();
			row.setValue(column, value);
			rows.add(row);
		}
		return rows;
	}
}
