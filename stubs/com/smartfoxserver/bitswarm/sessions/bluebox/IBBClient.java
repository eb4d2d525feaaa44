// Stand-in for the game server (see README): a client of the BlueBox HTTP tunnel.
package com.smartfoxserver.bitswarm.sessions.bluebox;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.util.List;

public interface IBBClient
{
	String getSessionId();
	ISession getSession();
	String getIpAddress();
	long getLastActivityTime();
	void setLastActivityTime(long value);
	void setLastRequestTime(long value);
	int getMessageQueueSize();
	List<byte[]> getMessagesInQueue(boolean clearAfterCopy);
	void setSuspendedRequest(Object req);
	void enqueueMessage(byte[] data);
}
