// Stand-in for the engine's row interface (not to be had here): the member the plug-ins call.
package com.drarara.engine.extensionpoint;

public interface IDataRow {

	Object getValue(String fieldName);
}
