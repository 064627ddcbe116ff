// Stand-in for the engine's row transformer extension point (not to be had here). The engine calls setUp once,
// then transform for each batch of rows, then tearDown.
package com.drarara.engine.extensionpoint;

import java.util.List;

public interface IRowTransformer {

	void setUp(IRowTransformerSetupInfo setupInfo);

	List<IDataRow> transform(List<IDataRow> dataRowsBatch);

	IDataRow transformOneRow(IDataRow dataRow);

	void tearDown();
}
