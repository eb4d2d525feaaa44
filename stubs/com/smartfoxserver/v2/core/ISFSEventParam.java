// Stand-in for the game server (see README): a key of an event's parameters.
package com.smartfoxserver.v2.core;

public interface ISFSEventParam
{
}
