/*
 * Android application class whose onCreate only runs the platform's default startup and adds no
 * behavior of its own.
 */
package com.landavo.app;

public class Application
	extends android.app.Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
}
