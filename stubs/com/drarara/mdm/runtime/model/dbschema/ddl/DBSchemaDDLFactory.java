// Stand-in for the maker's DDL factory (not to be had here). It writes PostgreSQL's DDL, the only database here:
// a CREATE TABLE with its columns and named primary key, a CREATE INDEX an index, and CREATE before each code.
package com.drarara.mdm.runtime.model.dbschema.ddl;

import com.drarara.mdm.runtime.model.dbschema.impl.DBColumn;
import com.drarara.mdm.runtime.model.dbschema.impl.DBSchema;
import com.drarara.mdm.runtime.model.dbschema.impl.DBSourceCode;
import com.drarara.mdm.runtime.model.dbschema.impl.DBTable;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javax.sql.DataSource;

/**
 * Builds the DDL text in a fixed order: each table's CREATE TABLE, then that table's indexes, then
 * all source code after every table; a NUMBER column with precision but no scale is written with
 * scale 0.
 */
public class DBSchemaDDLFactory {

	private DBSchemaDDLFactory() {
	}

	public static DBSchemaDDLFactory forDataSource(DataSource dataSource) {
		return new DBSchemaDDLFactory();
	}

	public List<DDLStatement> buildCreateSchemaDDL(DBSchema schema) {
		List<DDLStatement> statements = new ArrayList<>();
		for (DBTable table : schema.getTables()) {
			StringJoiner definitions = new StringJoiner(", ", "CREATE TABLE " + table.getName() + " (", ")");
			for (DBColumn column : table.getColumns()) {
				definitions.add(column.getName() + " " + typeOf(column) + (column.isMandatory() ? " NOT NULL" : ""));
			}
			if (table.getPrimaryKeyColumns() != null) {
				definitions.add("CONSTRAINT " + table.getPrimaryKeyName() + " PRIMARY KEY ("
						+ String.join(", ", table.getPrimaryKeyColumns()) + ")");
			}
			statements.add(new DDLStatement(definitions.toString()));
			table.getIndexes().forEach((name, columns) -> statements.add(new DDLStatement(
					"CREATE INDEX " + name + " ON " + table.getName() + " (" + String.join(", ", columns) + ")")));
		}
		for (DBSourceCode sourceCode : schema.getSourceCodes()) {
			statements.add(new DDLStatement("CREATE " + sourceCode.getCode()));
		}
		return statements;
	}

	private static String typeOf(DBColumn column) {
		switch (column.getPhysicalDataType()) {
		case VARCHAR:
			return "VARCHAR(" + column.getLength() + ")";
		case NUMBER:
			return column.getPrecision() == null ? "NUMERIC"
					: "NUMERIC(" + column.getPrecision() + ", " + (column.getScale() == null ? 0 : column.getScale()) + ")";
		case TIMESTAMP:
			return column.getPrecision() == null ? "TIMESTAMP" : "TIMESTAMP(" + column.getPrecision() + ")";
		default:
			return column.getPhysicalDataType().name();
		}
	}
}
