/*
 * Checks the origins the websocket handshake accepts: a listed origin matches regardless of case,
 * *.example.org matches its subdomains but not a longer host, a wildcard after a scheme matches
 * nothing here, and a null origin is refused.
 */
package welvedor.ws.tomcat.websocket;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DomainOriginCheckerTest
{
	@Test
	void checkOrigin()
	{
		DomainOriginChecker checker = new DomainOriginChecker(List.of("https://game.example.com", "*.example.org", "https://*.example.net"));
		assertTrue(checker.checkOrigin("https://GAME.example.com"));
		assertFalse(checker.checkOrigin("https://other.example.com"));
		assertTrue(checker.checkOrigin("https://play.example.org"));
		assertFalse(checker.checkOrigin("https://play.example.org.evil"));
		assertFalse(checker.checkOrigin("https://play.example.net"));
		assertFalse(checker.checkOrigin(null));

		// An empty list accepts any origin, even none.
		assertTrue(new DomainOriginChecker(List.of()).checkOrigin(null));
	}
}
