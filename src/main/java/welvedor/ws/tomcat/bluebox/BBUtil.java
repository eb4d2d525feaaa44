package welvedor.ws.tomcat.bluebox;

import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletResponse;

import welvedor.ws.tomcat.bluebox.data.BBMessage;
import welvedor.ws.tomcat.bluebox.protocol.IMessageCodec;

/**
 * Answers BlueBox polls, at once or when a suspended poll is resumed.
 */
public class BBUtil
{
	private final IBBConnectionManager connectionManager;
	private final IMessageCodec codec;
	
	public BBUtil(IBBConnectionManager connectionManager, IMessageCodec codec)
	{
		this.connectionManager = connectionManager;
		this.codec = codec;
	}
	
	/**
	 * Writes one poll reply holding the messages one after another, or "poll|null" when there are none.
	 */
	public void flushMessageQueue(List<byte[]> messages, ServletResponse response) throws IOException
	{
		// Messages are joined in list order with no separator between them.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		
		for (byte[] message : messages)
			data.write(message);
		
		String rawDataOut = codec.encode(new BBMessage(null, "poll", messages.isEmpty() ? null : data.toByteArray()));
		// Counts characters of the encoded reply, not payload bytes.
		connectionManager.getBBStats().addWrittenPacket(rawDataOut.length());
		
		PrintWriter out = response.getWriter();
		out.print(rawDataOut);
		// Flushing sends the reply now rather than when the response is closed.
		out.flush();
	}
}
