// Stand-in for the game server (see README): a log text made of a description and an exception.
package com.smartfoxserver.v2.exceptions;

public class ExceptionMessageComposer
{
	private final Throwable exception;
	private String description;

	public ExceptionMessageComposer(Throwable exception)
	{
		this.exception = exception;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		return description + " -- " + exception;
	}
}
