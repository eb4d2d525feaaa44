/*
 * Drives the BlueBox servlet over HTTP against the shared test server and checks the outcome in
 * the connection, session and user managers. Each test connects its own client, so tests don't
 * share clients, and settings changed by a test are restored in finally.
 */
package welvedor.ws.tomcat.bluebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welvedor.ws.tomcat.TestServer.base64;
import static welvedor.ws.tomcat.TestServer.bluebox;
import static welvedor.ws.tomcat.TestServer.connect;
import static welvedor.ws.tomcat.TestServer.settings;
import static welvedor.ws.tomcat.TestServer.url;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.v2.HttpServer;
import com.smartfoxserver.v2.SmartFoxServer;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

import welvedor.ws.tomcat.TestServer;

class BlueBoxTest
{
	/**
	 * The same singleton the servlet registers clients in, so clients made over HTTP can be looked
	 * up by id here.
	 */
	private final BBConnectionManager manager = BBConnectionManager.getInstance();

	@Test
	void connectCreatesClientWithCustomHeaders() throws Exception
	{
		String id = connect(url, "X-Game-Version", "7");
		IBBClient client = manager.getClient(id);
		// X-Game-Version is listed in customHttpHeaders, so it is stored on the session as a map
		// under HttpHeaders.
		assertEquals(Map.of("X-Game-Version", "7"), client.getSession().getSystemProperty("HttpHeaders"));
		assertNotNull(SmartFoxServer.getInstance().getSessionManager().getLocalSessionByHash(client.getSession().getHashId()));
	}

	@Test
	void bannedAddressGetsNoSession() throws Exception
	{
		int clients = manager.getClientCount();
		settings.bannedAddresses = List.of("127.0.0.1");
		try
		{
			// A refused connect gives an empty body and adds no client.
			assertEquals("", bluebox("null|connect|null"));
			assertEquals(clients, manager.getClientCount());
		}
		finally
		{
			settings.bannedAddresses = List.of();
		}
	}

	@Test
	void dataLogsInAndQueuedReplyIsPolledAtOnce() throws Exception
	{
		String id = connect(url);
		ISession session = manager.getClient(id).getSession();
		// The data reply is empty; the login and the queued hash id follow it, hence the wait
		// before polling.
		assertEquals("", bluebox(id + "|data|" + base64("alice")));
		TestServer.waitFor(() -> manager.getClient(id).getMessageQueueSize() == 1);
		assertNotNull(SmartFoxServer.getInstance().getUserManager().getUserBySession(session));
		// With one message already queued, the poll is answered at once instead of being held.
		assertEquals("poll|" + base64(session.getHashId()), bluebox(id + "|poll|null"));
	}

	@Test
	void heldPollIsAnsweredByNextMessageOrAfter20Seconds() throws Exception
	{
		String id = connect(url);
		// Sent asynchronously because the server holds a poll while nothing is queued.
		CompletableFuture<HttpResponse<String>> poll = TestServer.http.sendAsync(TestServer.bluebox(url, id + "|poll|null").build(), HttpResponse.BodyHandlers.ofString());
		Thread.sleep(500);
		assertFalse(poll.isDone());
		// This data makes the server queue the hash id, which resumes the held poll.
		bluebox(id + "|data|" + base64("bob"));
		assertEquals("poll|" + base64(manager.getClient(id).getSession().getHashId()), poll.get(5, TimeUnit.SECONDS).body());

		long start = System.currentTimeMillis();
		// With nothing queued, the poll is held until its 20 s wait ends; checking for 19000 ms
		// leaves 1 s of slack.
		assertEquals("poll|null", bluebox(id + "|poll|null"));
		assertTrue(System.currentTimeMillis() - start >= 19000);
	}

	@Test
	void disconnectRemovesClientAndSession() throws Exception
	{
		String id = connect(url);
		String hashId = manager.getClient(id).getSession().getHashId();
		// After disconnect the id is unknown, and a poll with it gets err01|null.
		assertEquals("", bluebox(id + "|disconnect|null"));
		assertNull(manager.getClient(id));
		assertNull(SmartFoxServer.getInstance().getSessionManager().getLocalSessionByHash(hashId));
		assertEquals("err01|null", bluebox(id + "|poll|null"));
	}

	@Test
	void clientWithOverflowingQueueExpires() throws Exception
	{
		String id = connect(url);
		String hashId = manager.getClient(id).getSession().getHashId();
		// Each data message queues a reply; the 251st overflows the queue and marks the client -1
		for (int i = 0; i <= 250; i++)
			bluebox(id + "|data|" + base64("carol"));

		// The expiry checker runs once a second and treats a client marked -1 as idle, so removal
		// comes soon; waitFor allows up to 5 s.
		TestServer.waitFor(() -> manager.getClient(id) == null);
		assertNull(manager.getClient(id));
		assertNull(SmartFoxServer.getInstance().getSessionManager().getLocalSessionByHash(hashId));
		assertEquals("err01|null", bluebox(id + "|poll|null"));
	}

	@Test
	void badRequestsAreRefusedAndNotCounted() throws Exception
	{
		// A POST without the sfsHttp field answers with status 500.
		assertEquals(500, TestServer.send(TestServer.form(url + "/BlueBox.do", "other=1")).statusCode());

		long read = manager.getBBStats().getReadPackets();
		// Neither a line with two fields nor one with invalid Base64 counts as a read packet; the
		// one counted packet is the connect made inside the next call, hence read + 1.
		assertEquals("", bluebox("a|b"));
		assertEquals("", bluebox(connect(url) + "|data|not*base64"));
		assertEquals(read + 1, manager.getBBStats().getReadPackets());

		// A GET is answered with 200 and an empty body.
		HttpResponse<String> get = TestServer.send(HttpRequest.newBuilder(URI.create(url + "/BlueBox.do")));
		assertEquals(200, get.statusCode());
		assertEquals("", get.body());
	}

	@Test
	void clientAddressFollowsForwardingHeadersOnlyWhenTurnedOn() throws Exception
	{
		String forwarded = "203.0.113.5, 198.51.100.9";
		// With both flags off in the shared server's settings, the forwarding headers are ignored
		// and the socket address is used.
		assertEquals("127.0.0.1", manager.getClient(connect(url, "X-Forwarded-For", forwarded, "CF-Connecting-IP", "192.0.2.7")).getIpAddress());

		settings.webServer.isXForwardedForActive = true;
		settings.webServer.isCFHeaderActive = true;
		// The flags are turned off again right after the start, so the assertions below pass only
		// if the new server reads them during HttpServer.start.
		Tomcat trusting = HttpServer.start(0);
		settings.webServer.isXForwardedForActive = false;
		settings.webServer.isCFHeaderActive = false;
		try
		{
			String trustingUrl = "http://127.0.0.1:" + trusting.getConnector().getLocalPort();
			// The first entry of the comma-separated list is taken, trimmed: 203.0.113.5.
			assertEquals("203.0.113.5", manager.getClient(connect(trustingUrl, "X-Forwarded-For", forwarded)).getIpAddress());
			// CF-Connecting-IP wins over X-Forwarded-For when both are present.
			assertEquals("192.0.2.7", manager.getClient(connect(trustingUrl, "X-Forwarded-For", forwarded, "CF-Connecting-IP", "192.0.2.7")).getIpAddress());
			assertEquals("127.0.0.1", manager.getClient(connect(trustingUrl)).getIpAddress());
		}
		finally
		{
			// Stopped and destroyed here so the extra server does not outlive this test.
			trusting.stop();
			trusting.destroy();
		}
	}
}
