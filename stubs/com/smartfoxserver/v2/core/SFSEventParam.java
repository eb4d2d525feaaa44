// Stand-in for the game server (see README): the keys of an event's parameters.
package com.smartfoxserver.v2.core;

public enum SFSEventParam implements ISFSEventParam
{
	ZONE,
	USER,
	UPLOAD_FILE_LIST,
	UPLOAD_HTTP_PARAMS
}
