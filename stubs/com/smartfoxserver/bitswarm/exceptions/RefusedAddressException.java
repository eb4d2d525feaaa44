// Stand-in for the game server (see README): thrown by the connection filter for a refused address.
package com.smartfoxserver.bitswarm.exceptions;

public class RefusedAddressException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RefusedAddressException(String message)
	{
		super(message);
	}
}
