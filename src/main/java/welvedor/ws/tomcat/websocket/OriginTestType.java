/*
 * Selects exact case-insensitive comparison or suffix matching for an origin rule.
 */
package welvedor.ws.tomcat.websocket;

public enum OriginTestType
{
	STRICT,
	WILDCARD
}
