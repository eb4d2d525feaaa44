// Stand-in for the game server (see README): a client's session.
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.v2.protocol.binary.CryptoKey;

public interface ISession
{
	String getHashId();
	String getAddress();
	Object getSystemProperty(String key);
	void setSystemProperty(String key, Object value);
	boolean isEncrypted();
	void setCryptoKey(CryptoKey cryptoKey);
}
