/*
 * Subclass of ServiceBase whose onCreate only runs the inherited onCreate and adds nothing of its
 * own.
 */
package com.landavo.app;

import R.ServiceBase;

public class DelegationService
	extends ServiceBase
{
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
}
