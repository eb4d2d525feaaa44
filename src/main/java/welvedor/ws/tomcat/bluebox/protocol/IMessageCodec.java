/*
 * Contract for turning messages into wire text and back.
 */
package welvedor.ws.tomcat.bluebox.protocol;

import welvedor.ws.tomcat.bluebox.data.IBBMessage;

public interface IMessageCodec
{
	String encode(IBBMessage message);
	IBBMessage decode(String message) throws BBProtocolException;
}
