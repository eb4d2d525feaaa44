// Stand-in for the game server (see README): an event with its type and parameters.
package com.smartfoxserver.v2.core;

import java.util.Map;

public class SFSEvent
{
	private final SFSEventType type;
	private final Map<ISFSEventParam, Object> params;

	public SFSEvent(SFSEventType type, Map<ISFSEventParam, Object> params)
	{
		this.type = type;
		this.params = params;
	}

	@Override
	public String toString()
	{
		return String.format("{%s, %s}", type, params);
	}
}
