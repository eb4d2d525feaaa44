/*
 * Holds one BlueBox message as the codec reads or writes it; BBUtil, for instance, builds one with
 * a null session id and the command poll to encode a poll reply.
 */
package welvedor.ws.tomcat.bluebox.data;

/**
 * One BlueBox message: session id, command and payload, each null when absent.
 */
public class BBMessage implements IBBMessage
{
	private String sessionId;
	private String command;
	private byte[] message;
	
	public BBMessage(String sessionId, String command, byte[] message)
	{
		this.sessionId = sessionId;
		this.command = command;
		this.message = message;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public byte[] getMessage()
	{
		return message;
	}
	
	public String getCommand()
	{
		return command;
	}
	
	/**
	 * Only the command decides validity; a null session id or payload still passes.
	 */
	public boolean isValid()
	{
		return command != null;
	}
	
	public void setSessionId(String sessId)
	{
		sessionId = sessId;
	}
	
	public void setMessage(byte[] message)
	{
		this.message = message;
	}
	
	public void setCommand(String command)
	{
		this.command = command;
	}
	
	@Override
	public String toString()
	{
		// A null payload prints as 0 bytes.
		return String.format("{BBMessage - %s, %s, %s bytes}", sessionId, command, message == null ? 0 : message.length);
	}
}
