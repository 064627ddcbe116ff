// Stand-in for the maker's schema model (not to be had here): a column and its type.
package com.drarara.mdm.runtime.model.dbschema.impl;

import com.drarara.mdm.runtime.model.dbschema.datatype.PhysicalDataType;

/**
 * Holds one column's settings; precision and scale stay null until set, which the DDL factory
 * writes as plain NUMERIC, or as scale 0 when only precision is set.
 */
public class DBColumn {

	private final String name;
	private boolean mandatory;
	private PhysicalDataType physicalDataType;
	private Integer length;
	private Integer precision;
	private Integer scale;

	DBColumn(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public PhysicalDataType getPhysicalDataType() {
		return physicalDataType;
	}

	public void setPhysicalDataType(PhysicalDataType physicalDataType) {
		this.physicalDataType = physicalDataType;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public Integer getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public Integer getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}
}
