/*
 * Reports a fixed snapshot of a queue's fill level: it is built with a current size and a maximum,
 * answers the size, maximum and percentage-used queries, and throws UnsupportedOperationException
 * for every other IPacketQueue operation.
 */
package welvedor.ws.tomcat.bluebox.data;

import com.smartfoxserver.bitswarm.data.IPacket;
import com.smartfoxserver.bitswarm.exceptions.MessageQueueFullException;
import com.smartfoxserver.bitswarm.sessions.IPacketQueue;
import com.smartfoxserver.bitswarm.sessions.IPacketQueuePolicy;

/**
 * @see com.smartfoxserver.bitswarm.sessions.IPacketQueue
 *
 * This class is a reduced implementation of IPacketQueue, used by the BBClient 
 * to report its queue size.
 */

public class BBPacketQueue implements IPacketQueue {

	/**
	 * Set once in the constructor, so later changes to the queue it was taken from do not show
	 * here.
	 */
	private int size;
	private int maxSize;
	private static final String MSG_UNSUPPORTED = "Not supported by this implementation";
	
	public BBPacketQueue(int size, int maxSize) {
		
		this.size = size;
		this.maxSize = maxSize;
	}
	
	
	@Override
	public int getSize()
	{
		return size;
	}

	
	
	
	@Override
	public int getMaxSize()
	{
		return maxSize;
	}

	
	
	@Override
	public float getPercentageUsed()
	{
		// The multiplication is done in int and the division in float, so size 50 with maxSize 250
		// gives 5000 / 250 = 20.0; a maxSize of 0 gives Infinity, or NaN when size is also 0.
		return (float) (size * 100 )/ maxSize;
	}

	@Override
	public void clear()
	{
		throw new UnsupportedOperationException( MSG_UNSUPPORTED );
	}

	@Override
	public IPacketQueuePolicy getPacketQueuePolicy()
	{
		throw new UnsupportedOperationException( MSG_UNSUPPORTED );
	}

	/**
	 * Even the read-only checks throw, so callers must compare getSize with getMaxSize themselves.
	 */
	@Override
	public boolean isEmpty()
	{
		throw new UnsupportedOperationException( MSG_UNSUPPORTED );
	}

	
	
	@Override
	
	public boolean isFull()
	{
		throw new UnsupportedOperationException( MSG_UNSUPPORTED );
	}

	@Override
	public IPacket peek()
	{
		throw new UnsupportedOperationException( MSG_UNSUPPORTED );
	}

	@Override
	public void put( IPacket packet ) throws MessageQueueFullException
	{
		throw new UnsupportedOperationException( MSG_UNSUPPORTED );
	}

	@Override
	public void setMaxSize( int size )
	{
		throw new UnsupportedOperationException( MSG_UNSUPPORTED );
	}

	@Override
	public void setPacketQueuePolicy( IPacketQueuePolicy packetQueuePolicy )
	{
		throw new UnsupportedOperationException( MSG_UNSUPPORTED );
	}

	@Override
	public IPacket take()
	{
		throw new UnsupportedOperationException( MSG_UNSUPPORTED );
	}

}
