// Stand-in for the engine's validator setup info (not to be had here): the plug-in's parameters and the
// data source that the job writes to.
package com.drarara.engine.extensionpoint;

import javax.sql.DataSource;

public interface IRowValidatorSetupInfo {

	Object getParameter(String name);

	DataSource getTargetDataSource();
}
