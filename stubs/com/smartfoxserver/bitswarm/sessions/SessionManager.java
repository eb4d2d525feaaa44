// Stand-in for the game server (see README): its sessions, found by their hash id.
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.v2.SmartFoxServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager
{
	private final Map<String, ISession> sessionsByHash = new ConcurrentHashMap<String, ISession>();

	public ISession createBlueBoxSession()
	{
		return new Session();
	}

	public void addSession(ISession session)
	{
		sessionsByHash.put(session.getHashId(), session);
	}

	/**
	 * Ends the session, and logs out its user
	 */
	public void removeSession(ISession session)
	{
		sessionsByHash.remove(session.getHashId());
		SmartFoxServer.getInstance().getUserManager().logout(session);
	}

	public ISession getLocalSessionByHash(String hashId)
	{
		return sessionsByHash.get(hashId);
	}
}
