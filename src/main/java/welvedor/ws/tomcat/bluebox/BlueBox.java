/*
 * Serves the session-bound BlueBox requests that BBSessionFilter forwards, using the decoded
 * message the filter left in the RequestMessage request attribute. Each POST looks up the client
 * by session id and, while holding the client's lock, handles a long poll, removes the client on
 * disconnect, or stamps the activity times and hands the payload to BitSwarm's IO handler as data
 * read from the session. A poll with an empty queue is suspended as an async request stored on the
 * client and answered with an empty list after 20 seconds unless answered sooner. A poll with
 * queued messages is answered at once through BBUtil, and unknown session ids get an err01 reply.
 */
package welvedor.ws.tomcat.bluebox;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.managers.IUserManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welvedor.ws.tomcat.bluebox.data.BBMessage;
import welvedor.ws.tomcat.bluebox.data.IBBMessage;
import welvedor.ws.tomcat.bluebox.protocol.BBMessageCodec;
import welvedor.ws.tomcat.bluebox.protocol.IMessageCodec;

/**
 * The servlet used to handle all the BlueBox requests
 */
@WebServlet(urlPatterns = {"/BlueBox.do"}, asyncSupported = true)
public class BlueBox extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    // A separate codec instance from the filter's, used here only to encode the err01 reply.
    private static final IMessageCodec codec = new BBMessageCodec();
    private final Logger logger = LoggerFactory.getLogger(BlueBox.class);

    private IBBConnectionManager connManager;
    // Taken from the servlet context attribute that BBSessionFilter.init stores; it is null if
    // that init has not run before this one.
    private BBUtil bbUtil;

    /* (non-Javadoc)
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    public void init(ServletConfig cfg) throws ServletException
    {
        super.init(cfg);

        if (logger.isDebugEnabled())
            logger.debug("BlueBox servlet inited");

        connManager = BBConnectionManager.getInstance();
        bbUtil = (BBUtil) cfg.getServletContext().getAttribute("BBUtil");
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
    {
        try
        {
            res.setContentType("text/html");
            // Tomcat request attribute that allows startAsync on this request; the filter in front
            // of this servlet does not declare asyncSupported, and the servlet API refuses
            // startAsync when a filter in the chain lacks async support.
            req.setAttribute("org.apache.catalina.ASYNC_SUPPORTED", true);

            PrintWriter out = res.getWriter();

            // Requests reach this point through the filter only when their decoded message had a
            // session id, so msg and its id are expected to be set.
            IBBMessage msg = (IBBMessage) req.getAttribute("RequestMessage");
            String sessId = msg.getSessionId();

            // Find the client by its session id
            IBBClient client = BBConnectionManager.getInstance().getClient(sessId);

            // We have a session
            if (client != null)
            {
                // Locking on the client serializes concurrent requests of one session, so a poll,
                // a disconnect and a data request for the same client never run at the same time.
                synchronized (client)
                {
                    String cmd = msg.getCommand();

                    // Handle the polling Call of the BlueBox client
                    if (cmd.equals("poll"))
                    {
                        if (logger.isDebugEnabled())
                            logger.debug("POLL Req - Session: " + sessId + ", " + req);

                        handlePollingRequest(client, req, res);
                    }
                    // Handle disconnection
                    else if (cmd.equals("disconnect"))
                    {
                        if (logger.isDebugEnabled())
                            logger.debug("Disconnected Session: " + sessId);

                        // Only the connection manager entry is removed; no response body is
                        // written.
                        BBConnectionManager.getInstance().removeClient(sessId);
                    }
                    // All good, handle the data
                    else
                    {
                    	// Both times get the same timestamp, whereas a poll updates only the last
                    	// activity time.
                    	long now = System.currentTimeMillis();
                    	client.setLastRequestTime(now);
                    	client.setLastActivityTime(now);
                        BitSwarmEngine.getInstance().getSocketReader().getIOHandler().onDataRead(client.getSession(), msg.getMessage());
                    }
                }
            }
            // Session doesn't exist, or has expired
            else
            {
                logger.warn("Invalid request, session expired. Message: " + msg);

                // Prepare a response error
                IBBMessage outMessage = new BBMessage(null, "err01", null);
                String rawDataOut = codec.encode(outMessage);

                // Write response, end of it
                connManager.getBBStats().addWrittenPacket(rawDataOut.length());
                out.print(rawDataOut);
                out.flush();
            }
        }
        catch (Throwable ex)
        {
            // Any failure, including a missing RequestMessage attribute, is only logged, and the
            // client receives whatever was written before it, usually an empty body.
            logger.warn(ex.toString(), ex);
        }
    }

    /**
     * Processes the polling request. If there are messages in the queue,
     * they are all written back to the Client.
     *
     * Otherwise the Request is suspended and answered only when an event arises
     * triggering a flush of its queue's messages.
     *
     * The suspended Request times out after 20 seconds and is then answered
     * with an empty message list.
     *
     * @param client
     * @param req
     * @param res
     * @throws IOException
     */
    private void handlePollingRequest(final IBBClient client, final HttpServletRequest req, final HttpServletResponse res) throws IOException
    {
        // Each poll refreshes the activity time, so an idle client that keeps polling still shows
        // recent activity.
        client.setLastActivityTime(System.currentTimeMillis());

        // No messages in queue? suspend the request
        if (client.getMessageQueueSize() == 0)
        {
            // Starting async with the same request and response keeps the response open after
            // doPost returns, so it can be written later.
            final AsyncContext asyncCtx = req.startAsync(req, res);

            // Add a listener to manage possible Request timeout
            asyncCtx.addListener(new AsyncListener()
            {
                @Override
                public void onTimeout(AsyncEvent evt) throws IOException
                {
                    if (logger.isDebugEnabled())
                        logger.debug("Suspended Req timeout: " + evt.getAsyncContext() + " - " + client);

                    // Answer the suspended request with an empty message list
                    bbUtil.flushMessageQueue(new ArrayList<byte[]>(), asyncCtx.getResponse());
                    client.setSuspendedRequest(null);

                    evt.getAsyncContext().complete();
                }

                @Override
                public void onStartAsync(AsyncEvent evt) throws IOException
                {
                    if (logger.isDebugEnabled())
                        logger.debug("Poll Req Suspended: " + evt.getAsyncContext() + " - " + client);
                }

                @Override
                public void onError(AsyncEvent evt) throws IOException
                {
                    evt.getThrowable().printStackTrace();
                }

                @Override
                public void onComplete(AsyncEvent evt) throws IOException
                {
                }
            });

            // In milliseconds: after 20 seconds without completion, onTimeout answers the poll.
            asyncCtx.setTimeout(20000);

            if (logger.isDebugEnabled())
                logger.debug("Setting and suspending request: " + asyncCtx);

            // Store the suspended request on the client
            client.setSuspendedRequest(asyncCtx);
        }
        // Messages in queue? flush them!
        else
        {
            List<byte[]> messageQ = client.getMessagesInQueue(true);
            // This request answers the poll directly, so any previously stored suspended request
            // is dropped from the client.
            client.setSuspendedRequest(null);

            if (messageQ != null)
                bbUtil.flushMessageQueue(messageQ, res);
            else
                logger.warn("UNEXPECTED: null message queue, " + client);
        }
    }

    @SuppressWarnings("unused")
	private String getClientDebugData()
    {
        // Builds an HTML page with one table row per BlueBox client showing its user or
        // {not-logged-in}, session id, seconds since last activity and queue size.
        String html = "<html><head><title></title></head><body style='font: 12px Verdana, Arial'>";
        html += "<h2>BlueBox Sessions:</h2><hr/>";

        IBBConnectionManager bbConnectionManager = BBConnectionManager.getInstance();
        IUserManager userManager = SmartFoxServer.getInstance().getUserManager();

        html += "<h3>Total sessions: " + bbConnectionManager.getClientCount() + "</h3>";

        if (bbConnectionManager.getClientCount() > 0)
        {
            html += "<table cellpadding='6' cellspacing='0' border='1'>";

            for (IBBClient client : bbConnectionManager.getAllClients())
            {
                ISession session = client.getSession();
                User user = null;

                // A client without a session is listed as not logged in.
                if (session != null)
                    user = userManager.getUserBySession(session);

                // The age uses integer division, so 2500 ms since the last activity shows as 2
                // sec. ago.
                html += String.format(
                        "<tr><td><b>%s</b></td><td>%s</td><td>%s</td><td>%s</td></tr>",
                        (user != null ? user : "{not-logged-in}"),
                        client.getSessionId(),
                        (System.currentTimeMillis() - client.getLastActivityTime())/1000+" sec. ago",
                        client.getMessageQueueSize()
                        );
            }

            html += "</table>";
        }
        else
        {
            html += "No active sessions at the moment.";
        }

        html += "</body></html>";

        return html;
    }
}
