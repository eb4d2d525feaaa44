/*
 * One allowed-origin rule: its domain is compared with a request origin either exactly, ignoring
 * case, or as a suffix for wildcard rules.
 */
package welvedor.ws.tomcat.websocket;

public class AllowedOrigin implements IOriginMatcher
{
	private final String domain;
	private final OriginTestType testType;
	
	public AllowedOrigin(String domain, OriginTestType testType)
	{
		this.domain = domain;
		this.testType = testType;
	}
	
	@Override
	public String getDomain()
	{
		return domain;
	}

	@Override
	public OriginTestType getTestType()
	{
		return testType;
	}

	@Override
	public boolean match(String origin)
	{
		switch (testType)
		{
			case STRICT:
				return strictTest(origin);
			
			case WILDCARD:
				return wildcardTest(origin);
			
			default:
				return false;
		}
	}

	@Override
	public String toString()
	{
		return String.format("[Origin: %s, Type: %s]", domain, testType);
	}
	
	private boolean strictTest(String origin)
	{
		return domain.equalsIgnoreCase(origin);
	}
	
	private boolean wildcardTest(String origin)
	{
		// The domain arrives without its "*", e.g. ".example.com": "a.example.com" matches by
		// suffix (case-sensitive), and "example.com" matches the domain minus its first character,
		// ignoring case.
		if (!origin.endsWith(domain) && !origin.equalsIgnoreCase(domain.substring(1)))
			return false;
		
		return true;
	}
}
