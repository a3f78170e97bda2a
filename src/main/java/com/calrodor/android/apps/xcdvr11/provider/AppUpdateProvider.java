/*
 * A provider that only inherits BaseProvider, calling its no-argument constructor.
 */
package com.calrodor.android.apps.xcdvr11.provider;

import providers.BaseProvider;

public class AppUpdateProvider extends BaseProvider
{
	public AppUpdateProvider()
	{
		super();
	}
}
