// Stand-in for the game server (see README): the manager of the BlueBox clients.
package com.smartfoxserver.bitswarm.sessions.bluebox;

import java.util.List;

public interface IBBConnectionManager
{
	BBStats getBBStats();
	int getClientCount();
	List<IBBClient> getAllClients();
}
