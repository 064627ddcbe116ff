// Stand-in for the platform's service locator (not to be had here): only the data source provider.
package com.drarara.platform.product;

import com.drarara.platform.datasource.core.PlatformDataSourceProvider;

public final class CoreServicesLocator {

	private static final CoreServicesLocator INSTANCE = new CoreServicesLocator();

	private final PlatformDataSourceProvider platformDataSourceProvider = new PlatformDataSourceProvider();

	public static CoreServicesLocator instance() {
		return INSTANCE;
	}

	public PlatformDataSourceProvider getPlatformDataSourceProvider() {
		return platformDataSourceProvider;
	}
}
