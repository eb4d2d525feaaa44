/*
 * Checked exception for request text that does not follow the message format.
 */
package welvedor.ws.tomcat.bluebox.protocol;

public class BBProtocolException extends Exception
{
    private static final long serialVersionUID = 1L;	
    public BBProtocolException() { }

    public BBProtocolException(String msg)
    {
	super(msg);
    }
}
