/*
 * Requests a session key from the CryptoManager servlet for a logged-in BlueBox session, checking
 * when the key is given and that the session then counts as encrypted.
 */
package welvedor.ws.tomcat.secure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welvedor.ws.tomcat.TestServer.connect;
import static welvedor.ws.tomcat.TestServer.form;
import static welvedor.ws.tomcat.TestServer.httpsUrl;
import static welvedor.ws.tomcat.TestServer.login;
import static welvedor.ws.tomcat.TestServer.send;
import static welvedor.ws.tomcat.TestServer.url;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.SmartFoxServer;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class CryptoKeyManagerTest
{
	private static String cryptoKey(String baseUrl, String body) throws Exception
	{
		return send(form(baseUrl + "/CryptoManager", body)).body();
	}

	@Test
	void keyOverHttpsEncryptsSession() throws Exception
	{
		String token = login(connect(url), "hana");
		// The reply is the Base64 of a 32-byte key.
		assertEquals(32, Base64.getDecoder().decode(cryptoKey(httpsUrl, "SessToken=" + token)).length);
		assertTrue(SmartFoxServer.getInstance().getSessionManager().getLocalSessionByHash(token).isEncrypted());
	}

	@Test
	void refusedRequests() throws Exception
	{
		String token = login(connect(url), "ivan");
		ISession session = SmartFoxServer.getInstance().getSessionManager().getLocalSessionByHash(token);
		// Over plain HTTP the key is refused with an empty body and the session stays unencrypted.
		assertEquals("", cryptoKey(url, "SessToken=" + token));
		assertFalse(session.isEncrypted());

		assertEquals("", cryptoKey(httpsUrl, "other=1"));
		// A missing token, or a hash id with no session, gives an empty body.
		assertEquals("", cryptoKey(httpsUrl, "SessToken=0123456789abcdef0123456789abcdef"));

		// 44 characters is the Base64 length of 32 bytes (11 groups of 4); a second request for
		// the same session gets nothing.
		assertEquals(44, cryptoKey(httpsUrl, "SessToken=" + token).length());
		assertEquals("", cryptoKey(httpsUrl, "SessToken=" + token));

		// GET is not allowed: status 405.
		assertEquals(405, send(HttpRequest.newBuilder(URI.create(httpsUrl + "/CryptoManager"))).statusCode());
	}
}
