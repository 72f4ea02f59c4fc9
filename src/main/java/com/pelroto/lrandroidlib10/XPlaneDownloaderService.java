/*
 * Configures the expansion-file DownloaderService base with the public key from XPlaneUtils, the
 * SALT array, and XPlaneAlarmReceiver as the class that receives its alarms.
 */
package com.pelroto.lrandroidlib10;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class XPlaneDownloaderService extends DownloaderService
{
	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	@Override
	public String getPublicKey()
	{
		return XPlaneUtils.get_the_doo_dad();
	}



	@Override
	public byte[] getSALT()
	{
		// Returns the shared static array itself, not a copy.
		return SALT;
	}



	@Override
	public String getAlarmReceiverClassName()
	{
		return XPlaneAlarmReceiver.class.getName();
	}
}
