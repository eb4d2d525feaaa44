/*
 * Starts the webapp once, on first use of the class, with settings the tests rely on and on free
 * HTTP and HTTPS ports, and offers helpers that build BlueBox, form and plain HTTP requests
 * against it. All test classes share its settings and its one HttpClient, so a test that changes a
 * setting must restore it.
 */
package welvedor.ws.tomcat;

import com.smartfoxserver.v2.HttpServer;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.config.ServerSettings;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.catalina.startup.Tomcat;

/**
 * Starts the webapp once through the start's own code, on free ports, and speaks HTTP to it.
 */
public final class TestServer
{
	public static final ServerSettings settings = SmartFoxServer.getInstance().getConfigurator().getServerSettings();
	public static final String url;
	public static final String httpsUrl;
	public static final HttpClient http;

	static
	{
		try
		{
			File keystore = new File("test-keystore.p12");
			keystore.delete();
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
					"-ext", "SAN=ip:127.0.0.1", "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
			System.setProperty("https.keystore", keystore.getPath());
			// Port 0 lets the HTTPS connector take a free port, which is read back below.
			System.setProperty("https.port", "0");

			// The tests depend on these values: upload tests sleep 1100 ms to pass the 1 s
			// cooldown, reach the limit of 2 uploads and the kick after more than 2 refusals, and
			// log in as boss to get past both.
			settings.webServer.customHttpHeaders = List.of("X-Game-Version");
			settings.webServer.uploadCooldownSec = 1;
			settings.webServer.maxUploadsPerUser = 2;
			settings.webServer.maxRefusedUploads = 2;
			settings.adminUsers = List.of("boss");
			Tomcat tomcat = HttpServer.start(0);
			url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
			// The second connector of the service is read as the HTTPS one; getConnector gives the
			// plain HTTP one.
			httpsUrl = "https://127.0.0.1:" + tomcat.getService().findConnectors()[1].getLocalPort();

			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(KeyStore.getInstance(keystore, "changeit".toCharArray()));
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, trust.getTrustManagers(), null);
			http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ssl).build();
		}
		catch (Exception e)
		{
			// A failure here becomes an ExceptionInInitializerError, so every test touching this
			// class fails.
			throw new IllegalStateException(e);
		}
	}

	public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception
	{
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpRequest.Builder form(String url, String body, String... headers)
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
		// Headers come as name, value pairs: ("X-Game-Version", "7") adds one header, and an odd
		// count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < headers.length; i += 2)
			request.header(headers[i], headers[i + 1]);
		return request.header("Content-Type", "application/x-www-form-urlencoded");
	}

	public static HttpRequest.Builder bluebox(String baseUrl, String sfsHttp, String... headers)
	{
		// The BlueBox line travels URL-encoded in the sfsHttp field, so null|connect|null is sent
		// as sfsHttp=null%7Cconnect%7Cnull.
		return form(baseUrl + "/BlueBox.do", "sfsHttp=" + URLEncoder.encode(sfsHttp, StandardCharsets.UTF_8), headers);
	}

	public static String bluebox(String sfsHttp) throws Exception
	{
		return send(bluebox(url, sfsHttp)).body();
	}

	public static String base64(String text)
	{
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String connect(String baseUrl, String... headers) throws Exception
	{
		// A reply of connect|<id> yields just the id.
		return send(bluebox(baseUrl, "null|connect|null", headers)).body().substring("connect|".length());
	}

	/**
	 * Logs in as a client does: sends the user name as data, then reads the session's hash id from the poll
	 */
	public static String login(String id, String name) throws Exception
	{
		// The data reply is empty; the answer, the session's hash id, waits in the queue and is
		// read by the poll as poll|<Base64>, which is then decoded.
		bluebox(id + "|data|" + base64(name));
		String reply = bluebox(id + "|poll|null");
		return new String(Base64.getDecoder().decode(reply.substring("poll|".length())), StandardCharsets.UTF_8);
	}

	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// Gives up silently after 100 tries of 50 ms, about 5 s, so the caller's own assertion
		// reports the failure.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
	}
}
