// Stand-in for the game server (see README): the server that hosts the web services, with its
// settings, users, the one zone, sessions, events and API.
package com.smartfoxserver.v2;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.SessionManager;
import com.smartfoxserver.v2.config.ServerSettings;
import com.smartfoxserver.v2.core.SFSEvent;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.entities.managers.UserManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartFoxServer
{
	private static final Logger log = LoggerFactory.getLogger(SmartFoxServer.class);
	private static final SmartFoxServer instance = new SmartFoxServer();

	private final Configurator configurator = new Configurator();
	private final HttpServer httpServer = new HttpServer();
	private final UserManager userManager = new UserManager();
	private final EventManager eventManager = new EventManager();
	private final ApiManager apiManager = new ApiManager();
	private final Zone zone = new Zone("Main");

	public static SmartFoxServer getInstance()
	{
		return instance;
	}

	public Configurator getConfigurator()
	{
		return configurator;
	}

	public HttpServer getHttpServer()
	{
		return httpServer;
	}

	public UserManager getUserManager()
	{
		return userManager;
	}

	public SessionManager getSessionManager()
	{
		return BitSwarmEngine.getInstance().getSessionManager();
	}

	public EventManager getEventManager()
	{
		return eventManager;
	}

	public ApiManager getAPIManager()
	{
		return apiManager;
	}

	public Zone getZone()
	{
		return zone;
	}

	public static class Configurator
	{
		private final ServerSettings serverSettings = new ServerSettings();

		public ServerSettings getServerSettings()
		{
			return serverSettings;
		}
	}

	public static class EventManager
	{
		/**
		 * In this stub the event is only logged; SmartFoxServer passes it on to the registered
		 * event listeners.
		 */
		public void dispatchEvent(SFSEvent event)
		{
			log.info("Event dispatched: " + event);
		}
	}

	public static class ApiManager
	{
		private final Api api = new Api();

		public Api getSFSApi()
		{
			return api;
		}
	}

	public static class Api
	{
		/**
		 * This stub logs the user out at once and ignores delaySeconds, unlike SmartFoxServer,
		 * which tells the user and disconnects them after the delay.
		 */
		public void kickUser(User user, User sender, String message, int delaySeconds)
		{
			log.info(String.format("User kicked: %s, by: %s, message: %s", user, sender, message));
			instance.userManager.logout(user.getSession());
		}
	}
}
