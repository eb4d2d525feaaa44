// Stand-in for the game server (see README): its settings, each read from a system property of
// the same name (lists comma-separated), with plain defaults.
package com.smartfoxserver.v2.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServerSettings
{
	public static class WebServerSettings
	{
		/**
		 * These settings come from system properties in this stub; SmartFoxServer reads them from
		 * its server configuration file.
		 */
		public boolean isXForwardedForActive = Boolean.getBoolean("webServer.isXForwardedForActive");
		public boolean isCFHeaderActive = Boolean.getBoolean("webServer.isCFHeaderActive");
		public int uploadCooldownSec = Integer.getInteger("webServer.uploadCooldownSec", 5);
		public int maxUploadsPerUser = Integer.getInteger("webServer.maxUploadsPerUser", 10);
		public int maxRefusedUploads = Integer.getInteger("webServer.maxRefusedUploads", 5);
		public List<String> customHttpHeaders = list("webServer.customHttpHeaders");
	}

	public final WebServerSettings webServer = new WebServerSettings();
	public volatile List<String> bannedAddresses = list("bannedAddresses");
	public volatile List<String> adminUsers = list("adminUsers");
	public volatile boolean zoneUploadEnabled = !"false".equals(System.getProperty("zoneUploadEnabled"));

	private static List<String> list(String property)
	{
		String value = System.getProperty(property, "").trim();
		return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split("\\s*,\\s*"));
	}
}
