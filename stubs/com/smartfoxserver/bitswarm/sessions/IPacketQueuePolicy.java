// Stand-in for the game server (see README): the policy of a packet queue.
package com.smartfoxserver.bitswarm.sessions;

public interface IPacketQueuePolicy
{
}
