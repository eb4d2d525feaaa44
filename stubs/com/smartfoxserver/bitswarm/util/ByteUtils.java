// Stand-in for the game server (see README): byte helpers.
package com.smartfoxserver.bitswarm.util;

public class ByteUtils
{
	/**
	 * Hex of every byte, 16 a line
	 */
	public static String fullHexDump(byte[] data)
	{
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < data.length; i++)
			sb.append(String.format(i % 16 == 15 ? "%02X%n" : "%02X ", data[i]));

		return sb.toString();
	}
}
