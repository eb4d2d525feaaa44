// Stand-in for the game server (see README): thrown when a request fails validation.
package com.smartfoxserver.v2.exceptions;

public class SFSRequestValidationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SFSRequestValidationException(String message)
	{
		super(message);
	}
}
