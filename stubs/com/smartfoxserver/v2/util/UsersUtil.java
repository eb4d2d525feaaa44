// Stand-in for the game server (see README): the server's own admin user.
package com.smartfoxserver.v2.util;

import com.smartfoxserver.v2.entities.User;

public class UsersUtil
{
	private static final User serverAdmin = new User("Server", null, null, true);

	public static User getServerAdmin()
	{
		return serverAdmin;
	}
}
