/*
 * Contract for an origin rule: its domain, its test type and the match check.
 */
package welvedor.ws.tomcat.websocket;

public interface IOriginMatcher
{
	public String getDomain();
	public OriginTestType getTestType();
	public boolean match(String origin);
}
