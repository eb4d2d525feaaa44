// Stand-in for the game server (see README): the types of event.
package com.smartfoxserver.v2.core;

public enum SFSEventType
{
	FILE_UPLOAD
}
