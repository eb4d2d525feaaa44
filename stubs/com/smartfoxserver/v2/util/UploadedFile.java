// Stand-in for the game server (see README): an uploaded file, its original name and saved path.
package com.smartfoxserver.v2.util;

public class UploadedFile
{
	private final String originalName;
	private final String path;

	public UploadedFile(String originalName, String path)
	{
		this.originalName = originalName;
		this.path = path;
	}

	public String getOriginalName()
	{
		return originalName;
	}

	@Override
	public String toString()
	{
		return String.format("{UploadedFile - %s, %s}", originalName, path);
	}
}
