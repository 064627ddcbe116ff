// Stand-in for the maker's database types (not to be had here): the ones the code switches on.
package com.drarara.commons.sql.meta;

public enum DBType {
	ORACLE, POSTGRESQL, SQLSERVER, SNOWFLAKE;

	/**
	 * The type whose name the driver's product name holds, spaces left out ("Microsoft SQL Server" is SQLSERVER).
	 */
	static DBType fromProductName(String productName) {
		String name = productName.toUpperCase().replace(" ", "");
		for (DBType type : values()) {
			if (name.contains(type.name())) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unsupported database: " + productName);
	}
}
