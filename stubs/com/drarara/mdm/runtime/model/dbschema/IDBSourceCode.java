// Stand-in for the maker's schema model (not to be had here): a piece of code stored in the database.
package com.drarara.mdm.runtime.model.dbschema;

public interface IDBSourceCode {

	enum SourceCodeType {
		FUNCTION
	}
}
