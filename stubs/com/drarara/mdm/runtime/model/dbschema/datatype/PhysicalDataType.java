// Stand-in for the maker's schema model (not to be had here): the column types the code uses.
package com.drarara.mdm.runtime.model.dbschema.datatype;

public enum PhysicalDataType {
	VARCHAR, NUMBER, BOOLEAN, TIMESTAMP
}
