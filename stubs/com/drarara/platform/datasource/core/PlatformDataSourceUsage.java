// Stand-in for the platform's data source usages (not to be had here): the one the plug-ins ask for.
package com.drarara.platform.datasource.core;

public enum PlatformDataSourceUsage {
	ENRICHER_VALIDATOR_PLUGIN
}
