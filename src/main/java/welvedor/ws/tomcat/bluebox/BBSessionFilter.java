/*
 * Intercepts requests to the BlueBox endpoint, decodes the sfsHttp form parameter with the BlueBox
 * codec and routes the result. A message that carries a session id is stored as the RequestMessage
 * attribute and passed down the chain to the BlueBox servlet. A connect command with no session id
 * is answered here by opening a new BlueBox session. init wires up the codec, the BitSwarm engine,
 * the socket acceptor's connection filter and the proxy-header settings, and publishes the codec
 * and a BBUtil helper on the servlet context for the servlet to pick up.
 */
package welvedor.ws.tomcat.bluebox;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.core.security.IConnectionFilter;
import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.config.ServerSettings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.util.ServerInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welvedor.ws.tomcat.bluebox.data.BBClient;
import welvedor.ws.tomcat.bluebox.data.BBMessage;
import welvedor.ws.tomcat.bluebox.data.IBBMessage;
import welvedor.ws.tomcat.bluebox.protocol.BBMessageCodec;
import welvedor.ws.tomcat.bluebox.protocol.BBProtocolException;
import welvedor.ws.tomcat.bluebox.protocol.IMessageCodec;
import welvedor.ws.tomcat.shared.Headers;
import welvedor.ws.tomcat.shared.HttpHeaderExtractor;
import welvedor.ws.tomcat.shared.WSUpgradeRequestMap;

/**
 * Intercepts and processes BlueBox handshake/connection requests.
 *
 */
@WebFilter(urlPatterns = {"/BlueBox.do"})
public class BBSessionFilter implements Filter
{
    public static final String DEFAULT_ENCODING = "UTF-8";
    private static final String RELEASE = "4.0.5";

    private FilterConfig config;
    private IMessageCodec codec;
    private BitSwarmEngine bitSwarm;
    private IConnectionFilter connFilter;
    // Taken from the BBConnectionManager singleton in the constructor, so it is set before init
    // runs; the stats counters below are read through it.
    private final IBBConnectionManager connectionManager;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    // Read in init and passed to Headers.detectHTTPClientAddress when working out the client
    // address during a handshake.
    private boolean isXForwardedForActive = false;
    private boolean isCFHeaderActive = false;
    // Names of the request headers to copy onto a new session; null or empty means none are
    // copied.
    private List<String> customHttpHeaders;

    public BBSessionFilter()
    {
        connectionManager = BBConnectionManager.getInstance();
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig cfg) throws ServletException
    {
        this.config = cfg;

        codec = new BBMessageCodec();
        bitSwarm = BitSwarmEngine.getInstance();
        connFilter = bitSwarm.getSocketAcceptor().getConnectionFilter();

        // Check if HTTP "X-Forwarded-For" header should be included for debugging or IP Filter purposes
        SmartFoxServer sfs = SmartFoxServer.getInstance();
        ServerSettings serverSettings = sfs.getConfigurator().getServerSettings();

        isXForwardedForActive = serverSettings.webServer.isXForwardedForActive;
        isCFHeaderActive = serverSettings.webServer.isCFHeaderActive;
        customHttpHeaders = serverSettings.webServer.customHttpHeaders;

        // Init WS Handshake Request object
        WSUpgradeRequestMap.getInstance();

        // The BlueBox servlet reads the BBUtil attribute set below in its own init, so this filter
        // init has to run first; the codec attribute exposes this filter's codec instance.
        ServletContext context = cfg.getServletContext();
        context.setAttribute("codec", codec);

        // Make sure the Connection manager is accessible
        BBConnectionManager.getInstance().init();
        // The manager is initialized before it is handed out, so both the HTTP server attribute
        // and BBUtil receive an initialized manager.
        SmartFoxServer.getInstance().getHttpServer().setAttribute("connectionManagerInstance", BBConnectionManager.getInstance());

        // Add an utility object to support async responses
        cfg.getServletContext().setAttribute("BBUtil", new BBUtil(BBConnectionManager.getInstance(), codec));

        // Startup completed
        String tomcatVersion = ServerInfo.getServerInfo();
        logger.info(String.format("WELVEDOR Web Service (%s) Ready -- %s", RELEASE, tomcatVersion));
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy()
    {
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException
    {
        // Set UTF-8 character encoding
        req.setCharacterEncoding(DEFAULT_ENCODING);
        res.setCharacterEncoding(DEFAULT_ENCODING);

        String rawData = req.getParameter("sfsHttp");
        // The writer is taken before any routing, so the handshake path below writes its reply
        // straight into it.
        PrintWriter out = res.getWriter();
        res.setContentType("text/html");

        // GET requests go straight down the chain
        HttpServletRequest request = (HttpServletRequest) req;
        // GET requests skip decoding altogether, even when sfsHttp is present.
        if (request.getMethod().equalsIgnoreCase("get"))
        {
            filterChain.doFilter(req, res);
            return;
        }

        // Only non-GET requests reach this point; one without sfsHttp fails with a
        // ServletException naming the remote host.
        if (rawData == null)
            throw new ServletException(String.format("Invalid request: no data. From: %s", req.getRemoteHost()));

        if (logger.isDebugEnabled())
            logger.debug("BBox IN -> " + rawData);

        try
        {
            IBBMessage message = codec.decode(rawData);
            // Counted only after a successful decode, by the length of the encoded text in
            // characters rather than in bytes.
            connectionManager.getBBStats().addReadPacket(rawData.length());

            // If the request has a Session ID, pass it to the Servlet for further processing
            if (message.getSessionId() != null)
            {
                // The servlet's doPost reads the decoded message back from this attribute instead
                // of decoding sfsHttp again.
                req.setAttribute("RequestMessage", message);
                filterChain.doFilter(req, res);
            }

            // Handle the first handshake HTTP request
            else if (message.getCommand().equals("connect"))
            {
                handleConnectionHandshake(req, out);
            }

            // Invalid request
            else
            {
                // A message with no session id and a command other than connect is only logged,
                // and the response body stays empty.
                logger.warn(String.format("Invalid request: %s, from: %s", message, req.getRemoteHost()));
            }
        }
        catch (BBProtocolException e)
        {
            // A decode failure is logged and the request ends with an empty response; nothing is
            // added to the read stats.
            logger.warn("Unexpected protocol exception: " + e.getMessage());
        }
    }

    /**
     * Process the first handshake HTTP request
     *
     * @param req
     * @param out
     */
    private void handleConnectionHandshake(ServletRequest req, PrintWriter out)
    {
        // Detect the client's IP address
        String remoteAddr = Headers.detectHTTPClientAddress(req, isXForwardedForActive, isCFHeaderActive);

        // A refused address ends the handshake without writing anything, so the client gets an
        // empty body and no session is created.
        try
        {
            // Let the ConnectionFilter handle it
            connFilter.validateAndAddAddress(remoteAddr);
        }
        catch (RefusedAddressException e)
        {
            logger.info("BlueBox connection refused -- " + e.getMessage());
            return;
        }

        // Create a BlueBox session
        ISession session = bitSwarm.getSessionManager().createBlueBoxSession();

        // Create a BlueBox client
        IBBClient client = new BBClient(session, remoteAddr, req.getServletContext());
        // The client is attached to the session as the bbClient system property before the session
        // manager is given the session.
        session.setSystemProperty("bbClient", client);
        bitSwarm.getSessionManager().addSession(session);

        // Store custom special HTTP Headers if needed
        if (customHttpHeaders != null && !customHttpHeaders.isEmpty())
        {
            // The extractor receives only the configured header names; a null result leaves the
            // HttpHeaders property unset.
            Map<String, String> reqHeaders = HttpHeaderExtractor.getHeaders((HttpServletRequest) req, customHttpHeaders);
            if (reqHeaders != null)
            {
                session.setSystemProperty("HttpHeaders", reqHeaders);
            }
        }

        // Register the client with the connection manager
        BBConnectionManager.getInstance().addClient(client.getSessionId(), client);

        // Send response
        IBBMessage response = new BBMessage(client.getSessionId(), "connect", null);
        // The reply carries the new session id with the connect command and no payload; later
        // requests that carry this id are forwarded by this filter to the servlet.
        out.print(codec.encode(response));
        out.flush();
    }
}
