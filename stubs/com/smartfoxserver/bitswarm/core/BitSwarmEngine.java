// Stand-in for the game server (see README): its network engine, with the session manager, the
// connection filter and the handler of the data that clients send.
package com.smartfoxserver.bitswarm.core;

import com.smartfoxserver.bitswarm.core.security.IConnectionFilter;
import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.SessionManager;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.entities.managers.UserManager;

import java.nio.charset.StandardCharsets;

public class BitSwarmEngine
{
	private static final BitSwarmEngine instance = new BitSwarmEngine();

	private final SessionManager sessionManager = new SessionManager();
	private final SocketAcceptor socketAcceptor = new SocketAcceptor();
	private final SocketReader socketReader = new SocketReader();

	public static BitSwarmEngine getInstance()
	{
		return instance;
	}

	public SessionManager getSessionManager()
	{
		return sessionManager;
	}

	public SocketAcceptor getSocketAcceptor()
	{
		return socketAcceptor;
	}

	public SocketReader getSocketReader()
	{
		return socketReader;
	}

	public static class SocketAcceptor
	{
		// Refuses the addresses listed in the bannedAddresses setting
		private final IConnectionFilter connectionFilter = address ->
		{
			if (SmartFoxServer.getInstance().getConfigurator().getServerSettings().bannedAddresses.contains(address))
				throw new RefusedAddressException("Banned address: " + address);
		};

		public IConnectionFilter getConnectionFilter()
		{
			return connectionFilter;
		}
	}

	public static class SocketReader
	{
		private final IOHandler ioHandler = new IOHandler();

		public IOHandler getIOHandler()
		{
			return ioHandler;
		}
	}

	public static class IOHandler
	{
		/**
		 * Logs the session in, as the user named by the data's text, unless it is logged in already,
		 * then answers the client with the session's hash id.
		 */
		public void onDataRead(ISession session, byte[] data)
		{
			SmartFoxServer sfs = SmartFoxServer.getInstance();
			UserManager userManager = sfs.getUserManager();

			if (userManager.getUserBySession(session) == null)
				userManager.login(session, new String(data, StandardCharsets.UTF_8), sfs.getZone());

			IBBClient client = (IBBClient) session.getSystemProperty("bbClient");
			client.enqueueMessage(session.getHashId().getBytes(StandardCharsets.UTF_8));
		}
	}
}
