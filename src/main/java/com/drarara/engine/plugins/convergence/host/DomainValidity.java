/*
 * Maps each domain validity state to the string stored in a data row: "1" for valid, "0" for
 * invalid and null for unknown.
 */
package com.drarara.engine.plugins.convergence.host;

import java.util.Objects;

public enum DomainValidity {												
	
	    VALID("1"), INVALID("0"), UNKNOWN(null);
	    
	    private final String dataRowStringValue;
	    
	    private DomainValidity(String stringValue) {
	    	this.dataRowStringValue = stringValue;
	    }
	    
	    public String getDataRowStringValue() {
	    	return this.dataRowStringValue;
	    }
	    
	    /**
	     * A linear search over the values, so a null input yields UNKNOWN and any string other
	     * than "1" or "0" yields null.
	     */
	    public static DomainValidity fromDataRowStringValue(String dataRowStringValue) {
	    	
	    	for(final DomainValidity dv : DomainValidity.values()) {
	    		// UNKNOWN carries a null value, so compare null-safely
	    		if(Objects.equals(dv.getDataRowStringValue(), dataRowStringValue)) {
	    			return dv;
	    		}
	    	}
	    	return null;
	    }
	}
