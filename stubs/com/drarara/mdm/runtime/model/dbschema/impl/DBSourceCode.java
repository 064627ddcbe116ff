// Stand-in for the maker's schema model (not to be had here): code created with the schema, written from the
// word after CREATE.
package com.drarara.mdm.runtime.model.dbschema.impl;

import com.drarara.mdm.runtime.model.dbschema.IDBSourceCode;

public class DBSourceCode implements IDBSourceCode {

	private final String name;
	private final SourceCodeType type;
	private String code;

	DBSourceCode(String name, SourceCodeType type) {
		this.name = name;
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
