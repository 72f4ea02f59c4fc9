/*
 * Handles an alarm broadcast by passing its context and intent, with XPlaneDownloaderService as
 * the service class, to c.a. A NameNotFoundException from that call is printed and otherwise
 * ignored.
 */
package com.pelroto.lrandroidlib10;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.c;

public class XPlaneAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			c.a(context, intent, XPlaneDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
