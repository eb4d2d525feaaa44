/*
 * Converts between pipe-separated text and IBBMessage: decode reads session, command and Base64
 * payload, while encode writes command and payload, or a connect reply.
 */
package welvedor.ws.tomcat.bluebox.protocol;

import welvedor.ws.tomcat.bluebox.data.BBMessage;
import welvedor.ws.tomcat.bluebox.data.IBBMessage;

/**
 * Message decoding/encoding
 */

public class BBMessageCodec implements IMessageCodec {

    public IBBMessage decode(String data) throws BBProtocolException
    {
	String sessionID = null;
	String command = null;
	byte[] binData = null;
		
	// split drops trailing empty strings, so "abc|cmd|" yields two fields and is rejected; a
	// literal "null" field leaves that value unset.
	String[] reqFields = data.split("\\|");
	if (reqFields.length != 3)
	    throw new BBProtocolException("Malformed request");

	if (!reqFields[0].equals("null"))
	    sessionID = reqFields[0];
	if (!reqFields[1].equals("null"))
	    command = reqFields[1];
	if (!reqFields[2].equals("null"))
	    binData = Base64.decode(reqFields[2]);

	return new BBMessage(sessionID, command, binData);
    }

    public String encode(IBBMessage msg) {
	// A connect reply carries the session id instead of a payload, as "connect|" followed by the
	// id.
	if (msg.getCommand().equals("connect")) {
	    StringBuilder sb = new StringBuilder();
	    sb.append("connect").append("|").append(msg.getSessionId());
	    return sb.toString();
	}

	byte[] data = msg.getMessage();
	String encodedData = null;
	if (data != null ) {
	    encodedData = Base64.encodeToString(data, false);
	}

	StringBuilder sb = new StringBuilder();
	// A missing payload is written as the literal "null", which decode treats as absent.
	sb.append(msg.getCommand()).append("|")
		.append((encodedData == null) ? "null" : encodedData);

	return sb.toString();
    }

}
