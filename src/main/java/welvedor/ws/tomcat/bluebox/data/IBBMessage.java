/*
 * Carries a session id, a command name and a binary payload, plus a validity check.
 */
package welvedor.ws.tomcat.bluebox.data;

public interface IBBMessage
{
	String getSessionId();
	byte[] getMessage();
	String getCommand();
	boolean isValid();
	
	void setSessionId( String sessId );
	void setMessage( byte[] message );
	void setCommand( String command );
}
