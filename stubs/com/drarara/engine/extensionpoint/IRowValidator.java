// Stand-in for the engine's row validator extension point (not to be had here). The engine calls setUp once,
// then isValid for each batch of rows, then tearDown.
package com.drarara.engine.extensionpoint;

import java.util.List;

public interface IRowValidator {

	void setUp(IRowValidatorSetupInfo setupInfo);

	List<Boolean> isValid(List<IDataRow> dataRowsBatch);

	void tearDown();
}
