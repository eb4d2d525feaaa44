package welvedor.ws.tomcat.bluebox.protocol;

/**
 * The Base64 encoding of the BlueBox payloads, on the JDK's java.util.Base64.
 */
public class Base64
{
	public static String encodeToString(byte[] data, boolean lineBreaks)
	{
		return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(data);
	}
	
	public static byte[] decode(String data) throws BBProtocolException
	{
		try
		{
			// The basic decoder rejects line breaks, so text encoded with lineBreaks true fails
			// here.
			return java.util.Base64.getDecoder().decode(data);
		}
		catch (IllegalArgumentException e)
		{
			throw new BBProtocolException("Invalid Base64 data: " + e.getMessage());
		}
	}
}
