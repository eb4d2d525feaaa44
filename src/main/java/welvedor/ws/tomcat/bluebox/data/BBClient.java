package welvedor.ws.tomcat.bluebox.data;

import com.smartfoxserver.bitswarm.sessions.IPacketQueue;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.bitswarm.util.ByteUtils;
import com.smartfoxserver.v2.util.MD5;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.AsyncContext;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welvedor.ws.tomcat.bluebox.BBConnectionManager;
import welvedor.ws.tomcat.bluebox.BBUtil;
import welvedor.ws.tomcat.bluebox.ParallelWriterPool;

/**
 * Client wrapper for Blue Box connection strategy. This wrapper tracks client specific information like: creation time, last data
 * exchange time, suspended http requests, etc
 * 
 */
public class BBClient implements IBBClient
{
	
	private final ISession session;		
	private final String sessionId;		
	private volatile long lastActivityTime;		
	
	private volatile long lastRequestTime;
	private long creationTime;
	private final LinkedList<byte[]> messageOutQueue;	
	private final String ipAddress;
	
	private final Logger log = LoggerFactory.getLogger( getClass() );
	
	private volatile AsyncContext suspendedRequest;
	
	private volatile long readBytes;
	private volatile long writtenBytes;
	
	private final IBBConnectionManager connectionManager;
	
	/**
	 * Upper bound on queued outgoing messages; once the queue holds 250, each further message is
	 * dropped and the client is flagged for disconnection.
	 */
	private static final int MAX_QUEUE_SIZE = 250;
	private static final SecureRandom SESSION_ID_RANDOM = new SecureRandom();
	private volatile long lastSuspendedRequestTime = 0;
	
	/**
	 * Latch that is never reset here: once set, every later message is dropped without touching
	 * the queue.
	 */
	private volatile boolean queueSizeExceeded =  false;
	private final BBUtil bbUtil;


	
	
	/**
	 * Create a new Client wrapper
	 * 
	 * @param session -
	 * 				The SmartFoxServer session that is wrapped around this client
	 */
	public BBClient( ISession session, String ip, ServletContext ctx)
	{
		this.session = session;
		connectionManager = BBConnectionManager.getInstance();
		ipAddress = ip;
		
		long initTime = System.currentTimeMillis(); 
		lastRequestTime = initTime;
		lastActivityTime = initTime;
		creationTime = initTime;
		
		// The 128-bit random part keeps ids distinct for clients from the same IP created in the
		// same millisecond.
		sessionId = MD5.getInstance().getHash( ip + String.valueOf( creationTime ) + new BigInteger( 128, SESSION_ID_RANDOM ).toString( 16 ) );
		
		messageOutQueue = new LinkedList<byte[]>();
		
		// Must already be stored in the servlet context under "BBUtil"; privateEnqueueMessage
		// flushes through it.
		bbUtil = (BBUtil) ctx.getAttribute("BBUtil");

	}
	
	/**
	 * Clears the client out queue
	 */
	public void clearMessageQueue()
	{
		synchronized( messageOutQueue )
		{
			messageOutQueue.clear();
		}
	}
	
	/**
	 * Enqueue a new message for the client
	 * This method queue the task to enqueue the message inside the ParallelWriter thread pool
	 * This is necessary but minimally costly when there is a suspended http request to be flushed
	 * @param data
	 */
	public void enqueueMessage( final byte[] data )
	{
		// Returns before the message is queued, so it may not yet appear in getMessagesInQueue()
		// when this call ends.
		ParallelWriterPool.getInstance().getThreadPool().execute(new Runnable() {
			
			@Override
			public void run()
			{
				privateEnqueueMessage( data);
				
			}
		});
	}
	
	/**
	 * Private enqueueing of messages in the client queue
	 * This methods is called inside the ParallelWriter thread pool and it's used to off-load the 
	 * the enqueueMessage( byte[] ) method while in case a suspended http request needs to be resumed
	 * @param data
	 */
	private void privateEnqueueMessage( byte[] data)
	{		
		// This monitor guards the queue, the latch and the byte counters together.
		synchronized(messageOutQueue)
		{
			if ( queueSizeExceeded )
			{
				return;
			}
			
			// Max queue size exceeded!!
			if ( messageOutQueue.size() >= MAX_QUEUE_SIZE )
			{
				// The -1 marker also freezes setLastActivityTime and setLastRequestTime, which
				// ignore updates while it is negative.
				queueSizeExceeded = true;
				
				/*
				Meaning that the client is not polling correctly or has 
				disconnected or maybe the server is taking too much time to process the messages
				*/
				
				lastActivityTime = -1;
				log.warn("Client BBox message queue limit was reached. Disconnecting: " + toString());
				return;
				
			}
			
			// A message is only queued below the limit, so the queue never holds more than 250
			// entries.
			messageOutQueue.addLast( data );
			readBytes += data.length;
			connectionManager.getBBStats().addWrittenPacket(data.length);
		}
		
		// If there's a request waiting for this client, we'll use it immediately
		AsyncContext resumableRequest = null;
		
		// Pick the quickest action in order to avoid blocking the whole class instance
		synchronized (this)
		{
			// Taking and clearing under the same monitor as setSuspendedRequest means only one
			// thread gets a given request and completes it once.
			if (suspendedRequest != null)
			{
				resumableRequest = suspendedRequest;
				suspendedRequest = null;
			}
		}
		
		if (resumableRequest != null)
		{			
			try
			{
				// Drains the queue so these messages are not sent again on the next poll;
				// writtenBytes is updated by the drain.
				bbUtil.flushMessageQueue( getMessagesInQueue( true ), resumableRequest.getResponse() );
			} catch (IOException ex)
			{
				log.warn("Failed flushing out message queue for " + this.toString(), ex);
			}
			
			// Runs even when the flush threw, so the suspended request is never left open.
			resumableRequest.complete();
		}
	}

	
	/**
	 * Logs the count, then a full hex dump of each message at info level.
	 */
	private void fullDumpUserQueue(LinkedList<byte[]> userQueue)
	{
		log.info("Queue: " + userQueue.size());
		Iterator<byte[]> it = userQueue.iterator();
		
		while (it.hasNext())
		{
			byte[] byteArr = it.next();
			log.info(ByteUtils.fullHexDump( byteArr ));
		}
	}
	
	/**
	 * Get the creation time of this client
	 * 
	 * @return the timestamp of the creation time expressed in milliseconds
	 */
	public long getCreationTime()
	{
		return creationTime;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}
	
	/**
	 * @return the lastActivityTime
	 */
	public long getLastActivityTime()
	{
		return lastActivityTime;
	}
	
	/**
	 * @return the lastRequestTime
	 */
	public long getLastRequestTime()
	{
		return lastRequestTime;
	}
	
	/**
	 * @return The size of the Message Queue
	 */
	public int getMessageQueueSize()
	{
		return messageOutQueue.size();
	}
	
	/**
	 * Return a copied List of the client out messages
	 * 
	 * @return a List of byte[] containing the out messages (empty if there are none)
	 */
	public List<byte[]> getMessagesInQueue()
	{
		return getMessagesInQueue( false );
	}
	
	/**
	 * Get all the enqueued messages, optionally cleanup the queue
	 * 
	 * @param clearAfterCopy -
	 *            whether the internal queue should be removed after this method ends
	 * @return The message queue
	 */
	public List<byte[]> getMessagesInQueue(boolean clearAfterCopy)
	{
		List<byte[]> copyOfQueue = null;
		
		synchronized (messageOutQueue)
		{
			// The copy lets callers iterate without holding the queue lock.
			copyOfQueue = new ArrayList<byte[]>(messageOutQueue);
			
			if (clearAfterCopy)
			{
				messageOutQueue.clear();
				
				// Only a draining read counts bytes; a plain copy leaves writtenBytes unchanged.
				for (byte[] packet : copyOfQueue)
				{
					writtenBytes += packet.length;
				}
			}
		}
		
		return copyOfQueue;
	}
	
	/**
	 * @return the session
	 */
	public ISession getSession()
	{
		return session;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	/**
	 * @return the suspended http request
	 */
	public synchronized Object getSuspendedRequest()
	{
		return suspendedRequest;
	}
	
	/**
	 * @param value
	 *            the lastActivityTime to set
	 */
	public void setLastActivityTime(long value)
	{
		// Once the -1 disconnection marker is set, it must stay so the client remains marked.
		if ( lastActivityTime < 0 )
			return;
		
		lastActivityTime = value;
	}
	
	/**
	 * @param value
	 *            the lastRequestTime to set
	 */
	public void setLastRequestTime(long value)
	{
		// Keyed on lastActivityTime, not lastRequestTime: the same -1 marker freezes both.
		if ( lastActivityTime < 0 )
			return;
		
		lastRequestTime = value;
	}
	
	/**
	 * @return the readBytes
	 */
	public long getReadBytes()
	{
		return readBytes;
	}
	
	/**
	 * @return the writtenBytes
	 */
	public long getWrittenBytes()
	{
		return writtenBytes;
	}
	
	public IPacketQueue getPacketQueue()
	{
		// Snapshot: the returned object does not follow later queue changes.
		return new BBPacketQueue( getMessageQueueSize(), MAX_QUEUE_SIZE );
	}
	
	public void setSession( ISession session )
	{
		// The session is fixed at construction.
		throw new UnsupportedOperationException("Not implemented");
	}
	
	/**
	 * Set the suspended http request
	 * 
	 * @param req
	 *            the AsyncContext of the suspended request
	 */
	public synchronized void setSuspendedRequest(Object req)
	{
		// A non-null argument that is not an AsyncContext throws ClassCastException; null clears
		// the slot and keeps the last suspend time.
		suspendedRequest = (AsyncContext) req;		
		if ( req != null )
			lastSuspendedRequestTime = System.currentTimeMillis();
	}
	
	@Override 
	public String toString()
	{
		return String.format( "{BBClient - %s, %s}", session, sessionId );
	}
}
