// Stand-in for the game server (see README): the one zone, upload-enabled unless the
// zoneUploadEnabled setting is false.
package com.smartfoxserver.v2.entities;

import com.smartfoxserver.v2.SmartFoxServer;

public class Zone
{
	private final String name;

	public Zone(String name)
	{
		this.name = name;
	}

	public boolean isUploadEnabled()
	{
		return SmartFoxServer.getInstance().getConfigurator().getServerSettings().zoneUploadEnabled;
	}

	@Override
	public String toString()
	{
		return "[Zone: " + name + "]";
	}
}
