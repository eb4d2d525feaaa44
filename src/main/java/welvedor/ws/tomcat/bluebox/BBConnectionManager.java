package welvedor.ws.tomcat.bluebox;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.bluebox.BBStats;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The BlueBox clients by session id, and the BlueBox traffic stats.
 * Clients marked for disconnection (activity time -1) or idle too long are removed periodically.
 */
public class BBConnectionManager implements IBBConnectionManager
{
	/**
	 * Above the 20 s wait of a suspended poll, so that a polling client is never idle that long
	 */
	private static final long CLIENT_TIMEOUT_MS = 30000;
	private static final long EXPIRY_CHECK_INTERVAL_MS = 1000;
	/**
	 * Created eagerly, but expired clients are removed only after init has been called.
	 */
	private static final BBConnectionManager instance = new BBConnectionManager();
	
	private final Map<String, IBBClient> clients = new ConcurrentHashMap<String, IBBClient>();
	private final BBStats stats = new BBStats();
	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Null until init, which sets it under the instance lock, so a second call returns without
	 * starting a second checker.
	 */
	private ScheduledExecutorService expiryChecker;
	
	public static BBConnectionManager getInstance()
	{
		return instance;
	}
	
	/**
	 * Starts the periodic removal of expired clients, once
	 */
	public synchronized void init()
	{
		if (expiryChecker != null)
			return;
		
		// A daemon thread, so the checker never keeps the JVM from exiting.
		expiryChecker = Executors.newSingleThreadScheduledExecutor(task ->
		{
			Thread thread = new Thread(task, "BlueBox-ExpiryChecker");
			thread.setDaemon(true);
			return thread;
		});
		// A fixed delay means a slow pass delays the next one instead of overlapping it. The first
		// pass runs one second after init.
		expiryChecker.scheduleWithFixedDelay(this::removeExpiredClients, EXPIRY_CHECK_INTERVAL_MS, EXPIRY_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}
	
	private void removeExpiredClients()
	{
		// Read once per pass, so every client in the pass is measured against the same instant.
		long now = System.currentTimeMillis();
		
		for (IBBClient client : clients.values())
		{
			// A client marked for disconnection has the activity time -1, and so is idle too
			if (now - client.getLastActivityTime() > CLIENT_TIMEOUT_MS)
			{
				log.info("Removing expired BlueBox client: " + client);
				
				try
				{
					removeClient(client.getSessionId());
				}
				catch (RuntimeException e)
				{
					log.warn("Failed removing BlueBox client " + client, e);
				}
			}
		}
	}
	
	public BBStats getBBStats()
	{
		return stats;
	}
	
	public void addClient(String sessionId, IBBClient client)
	{
		// A second client under the same id replaces the first without ending the first one's
		// session.
		clients.put(sessionId, client);
	}
	
	public IBBClient getClient(String sessionId)
	{
		return clients.get(sessionId);
	}
	
	/**
	 * Removes the client and ends its session in the game server
	 */
	public void removeClient(String sessionId)
	{
		// Only one caller gets the client back from remove, so the session ends at most once even
		// when a disconnect and the checker race.
		IBBClient client = clients.remove(sessionId);
		
		if (client != null)
			BitSwarmEngine.getInstance().getSessionManager().removeSession(client.getSession());
	}
	
	public int getClientCount()
	{
		return clients.size();
	}
	
	public List<IBBClient> getAllClients()
	{
		// A snapshot: changing the list leaves the map untouched.
		return new ArrayList<IBBClient>(clients.values());
	}
}
