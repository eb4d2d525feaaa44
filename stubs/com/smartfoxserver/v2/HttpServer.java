// Stand-in for the game server (see README): its embedded Tomcat. main() does the game server's
// part of starting it: Tomcat on 127.0.0.1, with an HTTPS connector when given a keystore, and
// this webapp, whose filter and servlets Tomcat finds by their own annotations.
package com.smartfoxserver.v2;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

import welvedor.ws.tomcat.bluebox.BBSessionFilter;

public class HttpServer
{
	private static final String ADDRESS = "127.0.0.1";

	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public void setAttribute(String name, Object value)
	{
		attributes.put(name, value);
	}

	/**
	 * Starts Tomcat with the webapp on the given port (0 for a free one). Settings: https.keystore,
	 * https.password (default "changeit") and https.port (default 8443) for the HTTPS connector.
	 */
	public static Tomcat start(int port) throws Exception
	{
		File baseDir = Files.createTempDirectory("tomcat").toFile();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(baseDir.getPath());
		tomcat.setPort(port);
		tomcat.setAddDefaultWebXmlToWebapp(false);
		tomcat.getConnector().setProperty("address", ADDRESS);

		String keystore = System.getProperty("https.keystore");
		if (keystore != null)
		{
			Connector https = new Connector();
			https.setPort(Integer.getInteger("https.port", 8443));
			https.setProperty("address", ADDRESS);
			https.setProperty("SSLEnabled", "true");
			https.setScheme("https");
			https.setSecure(true);

			SSLHostConfig sslConfig = new SSLHostConfig();
			SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslConfig, SSLHostConfigCertificate.Type.UNDEFINED);
			certificate.setCertificateKeystoreFile(new File(keystore).getAbsolutePath());
			certificate.setCertificateKeystorePassword(System.getProperty("https.password", "changeit"));
			sslConfig.addCertificate(certificate);
			https.addSslHostConfig(sslConfig);
			tomcat.getService().addConnector(https);
		}

		File docBase = new File(baseDir, "webapp");
		docBase.mkdirs();
		Context ctx = tomcat.addWebapp("", docBase.getPath());

		// The webapp's classes are those of this class path, served as WEB-INF/classes so that
		// Tomcat scans their annotations, and loaded by this class loader, so that the webapp and
		// this server share their singletons.
		String classes = new File(BBSessionFilter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		WebResourceRoot resources = new StandardRoot(ctx);
		resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", classes, "/"));
		ctx.setResources(resources);
		ctx.setParentClassLoader(HttpServer.class.getClassLoader());
		WebappLoader loader = new WebappLoader();
		loader.setDelegate(true);
		ctx.setLoader(loader);

		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception
	{
		start(Integer.getInteger("http.port", 8080)).getServer().await();
	}
}
