package welvedor.ws.tomcat.shared;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * HTTP header helpers
 */
public class Headers
{
	/**
	 * The client's address: CF-Connecting-IP when cfActive and present, else the first address of
	 * X-Forwarded-For when xffActive and present, else the remote address.
	 */
	public static String detectHTTPClientAddress(ServletRequest req, boolean xffActive, boolean cfActive)
	{
		// Throws ClassCastException for a request that is not HTTP.
		HttpServletRequest request = (HttpServletRequest) req;
		
		String cfAddress = request.getHeader("CF-Connecting-IP");
		if (cfActive && cfAddress != null)
			return cfAddress.trim();
		
		String forwardedFor = request.getHeader("X-Forwarded-For");
		if (xffActive && forwardedFor != null)
			return forwardedFor.split(",")[0].trim();
		
		return req.getRemoteAddr();
	}
}
