/*
 * Builds origin rules from configured URL strings and answers whether a websocket Origin header
 * value is allowed. Entries with a leading "*" become wildcard rules, entries without "*" become
 * strict ones, and any other entry is logged and dropped; checkOrigin accepts on the first rule
 * that matches.
 */
package welvedor.ws.tomcat.websocket;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainOriginChecker
{	
	private final String WILDCARD = "*";
	private final List<AllowedOrigin> allowedOrigins;
	private final Logger log;
	
	public DomainOriginChecker(List<String> allowedUrls)
	{
		allowedOrigins = new ArrayList<AllowedOrigin>();
		log = LoggerFactory.getLogger(getClass());
		
		processAllowedUrls(allowedUrls);
	}
	
	
	/**
	 * An empty rule list, including one where every configured entry was discarded, accepts every
	 * origin, even null.
	 */
	public boolean checkOrigin(String origin)
	{
		// Server is in "open" mode\no config provided
		if (allowedOrigins.isEmpty())
			return true;
		
		// No Origin header = not allowd
		if (origin == null)
			return false;
		
		
		for (AllowedOrigin allowedItem : allowedOrigins)
		{
			if (allowedItem.match(origin))
				return true;
		}
		
		return false;
	}
	
	
	private void processAllowedUrls(List<String> allowedUrls)
	{
		if (allowedUrls == null || allowedUrls.size() < 1)
			return;
		
		for (String item : allowedUrls)
		{
			if (!isValidOrigin(item))
			{
				log.warn("Discarded invalid websocket origin: " + item);
				continue;
			}
			
			// Example: "*.example.com" becomes a wildcard rule on ".example.com". A lone "*"
			// yields an empty wildcard domain, which every non-null origin ends with, so it allows
			// all origins.
			boolean isWildcard = item.startsWith(WILDCARD);
			OriginTestType testType = isWildcard ? OriginTestType.WILDCARD : OriginTestType.STRICT;
			String domain = isWildcard ? item.substring(1) : item;
			
			allowedOrigins.add(new AllowedOrigin(domain, testType));
		}
	}
	
	private boolean isValidOrigin(String origin)
	{
		// Example: "a.*.com" gives pos 2 and is rejected.
		int pos = origin.indexOf(WILDCARD);
		
		// Leading "*" = wildcard
		if (pos == 0)
			return true;
		
		// "*" at a later position - invalid
		if (pos > 0)
			return false;
		
		// No "*" = OK
		return true;
	}
}
