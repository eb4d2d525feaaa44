// Stand-in for the game server (see README): the BlueBox traffic stats, in packets and bytes.
package com.smartfoxserver.bitswarm.sessions.bluebox;

import java.util.concurrent.atomic.AtomicLong;

public class BBStats
{
	private final AtomicLong readPackets = new AtomicLong();
	private final AtomicLong readBytes = new AtomicLong();
	private final AtomicLong writtenPackets = new AtomicLong();
	private final AtomicLong writtenBytes = new AtomicLong();

	public void addReadPacket(int bytes)
	{
		readPackets.incrementAndGet();
		readBytes.addAndGet(bytes);
	}

	public void addWrittenPacket(int bytes)
	{
		writtenPackets.incrementAndGet();
		writtenBytes.addAndGet(bytes);
	}

	public long getReadPackets()
	{
		return readPackets.get();
	}

	@Override
	public String toString()
	{
		return String.format("{BBStats - read: %s packets, %s bytes; written: %s packets, %s bytes}", readPackets, readBytes, writtenPackets, writtenBytes);
	}
}
