// Stand-in for the game server (see README): thrown by a full packet queue.
package com.smartfoxserver.bitswarm.exceptions;

public class MessageQueueFullException extends Exception
{
	private static final long serialVersionUID = 1L;
}
