// Stand-in for the game server (see README): the logged-in users, by session. The users named in
// the adminUsers setting are admins.
package com.smartfoxserver.v2.entities.managers;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserManager implements IUserManager
{
	private final Map<ISession, User> usersBySession = new ConcurrentHashMap<ISession, User>();
	private final Logger log = LoggerFactory.getLogger(getClass());

	public User getUserBySession(ISession session)
	{
		return usersBySession.get(session);
	}

	public User login(ISession session, String name, Zone zone)
	{
		boolean admin = SmartFoxServer.getInstance().getConfigurator().getServerSettings().adminUsers.contains(name);
		User user = new User(name, session, zone, admin);
		usersBySession.put(session, user);
		log.info("User logged in: " + user + ", " + session);
		return user;
	}

	public void logout(ISession session)
	{
		User user = usersBySession.remove(session);

		if (user != null)
			log.info("User logged out: " + user);
	}
}
