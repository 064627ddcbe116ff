// Stand-in for the maker's schema model (not to be had here): tables and code to create together.
package com.drarara.mdm.runtime.model.dbschema.impl;

import com.drarara.mdm.runtime.model.dbschema.IDBSourceCode;

import java.util.ArrayList;
import java.util.List;

public class DBSchema {

	private final List<DBTable> tables = new ArrayList<>();
	private final List<DBSourceCode> sourceCodes = new ArrayList<>();

	public DBTable addTable(String name) {
		DBTable table = new DBTable(name);
		tables.add(table);
		return table;
	}

	public DBSourceCode addSourceCode(String name, IDBSourceCode.SourceCodeType type) {
		DBSourceCode sourceCode = new DBSourceCode(name, type);
		sourceCodes.add(sourceCode);
		return sourceCode;
	}

	public List<DBTable> getTables() {
		return tables;
	}

	public List<DBSourceCode> getSourceCodes() {
		return sourceCodes;
	}
}
