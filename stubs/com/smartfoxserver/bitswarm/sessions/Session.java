// Stand-in for the game server (see README): a BlueBox session, with a random hash id.
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.v2.protocol.binary.CryptoKey;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Session implements ISession
{
	private static final SecureRandom HASH_RANDOM = new SecureRandom();

	private final String hashId = String.format("%032x", new BigInteger(128, HASH_RANDOM));
	private final Map<String, Object> systemProperties = new ConcurrentHashMap<String, Object>();
	private volatile CryptoKey cryptoKey;

	public String getHashId()
	{
		return hashId;
	}

	/**
	 * The address of the session's BlueBox client
	 */
	public String getAddress()
	{
		IBBClient client = (IBBClient) systemProperties.get("bbClient");
		return client == null ? null : client.getIpAddress();
	}

	public Object getSystemProperty(String key)
	{
		return systemProperties.get(key);
	}

	public void setSystemProperty(String key, Object value)
	{
		systemProperties.put(key, value);
	}

	public boolean isEncrypted()
	{
		return cryptoKey != null;
	}

	public void setCryptoKey(CryptoKey cryptoKey)
	{
		this.cryptoKey = cryptoKey;
	}

	@Override
	public String toString()
	{
		return String.format("{Session - %s, %s}", hashId, getAddress());
	}
}
