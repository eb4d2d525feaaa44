package welvedor.ws.tomcat.shared;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Picks named headers out of a request
 */
public class HttpHeaderExtractor
{
	/**
	 * @return the named headers that the request carries, by name, or null when it carries none
	 */
	public static Map<String, String> getHeaders(HttpServletRequest request, List<String> names)
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		for (String name : names)
		{
			// Servlet header lookup ignores case; keys keep the case given in names.
			String value = request.getHeader(name);
			if (value != null)
				headers.put(name, value);
		}
		
		// Null rather than an empty map, so callers must check for it.
		return headers.isEmpty() ? null : headers;
	}
}
