package welvedor.ws.tomcat.shared;

/**
 * The websocket handshake requests' map, created when the BlueBox filter starts
 */
public class WSUpgradeRequestMap
{
	private static final WSUpgradeRequestMap instance = new WSUpgradeRequestMap();
	
	/**
	 * Private, so getInstance is the only way to reach it.
	 */
	private WSUpgradeRequestMap()
	{
	}
	
	public static WSUpgradeRequestMap getInstance()
	{
		return instance;
	}
}
