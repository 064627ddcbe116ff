// Stand-in for the maker's schema model (not to be had here): a table, its columns, primary key and indexes.
package com.drarara.mdm.runtime.model.dbschema.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps columns and indexes in insertion order; adding an index again under the same name replaces
 * its columns, and no primary key is written until setPrimaryKey runs.
 */
public class DBTable {

	private final String name;
	private final List<DBColumn> columns = new ArrayList<>();
	private String primaryKeyName;
	private String[] primaryKeyColumns;
	private final Map<String, String[]> indexes = new LinkedHashMap<>();

	DBTable(String name) {
		this.name = name;
	}

	public DBColumn addColumn(String columnName) {
		DBColumn column = new DBColumn(columnName);
		columns.add(column);
		return column;
	}

	public void setPrimaryKey(String constraintName, String[] columnNames) {
		this.primaryKeyName = constraintName;
		this.primaryKeyColumns = columnNames;
	}

	public void addIndex(String indexName, String[] columnNames) {
		indexes.put(indexName, columnNames);
	}

	public String getName() {
		return name;
	}

	public List<DBColumn> getColumns() {
		return columns;
	}

	public String getPrimaryKeyName() {
		return primaryKeyName;
	}

	public String[] getPrimaryKeyColumns() {
		return primaryKeyColumns;
	}

	public Map<String, String[]> getIndexes() {
		return indexes;
	}
}
