// Stand-in for the game server (see README): a session's queue of outgoing packets.
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.data.IPacket;
import com.smartfoxserver.bitswarm.exceptions.MessageQueueFullException;

public interface IPacketQueue
{
	int getSize();
	int getMaxSize();
	float getPercentageUsed();
	void clear();
	IPacketQueuePolicy getPacketQueuePolicy();
	boolean isEmpty();
	boolean isFull();
	IPacket peek();
	void put(IPacket packet) throws MessageQueueFullException;
	void setMaxSize(int size);
	void setPacketQueuePolicy(IPacketQueuePolicy packetQueuePolicy);
	IPacket take();
}
