// Stand-in for the game server (see README): finds the user of a session.
package com.smartfoxserver.v2.entities.managers;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.entities.User;

public interface IUserManager
{
	User getUserBySession(ISession session);
}
