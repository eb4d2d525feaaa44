// Stand-in for the game server (see README): a packet of its network engine.
package com.smartfoxserver.bitswarm.data;

public interface IPacket
{
}
