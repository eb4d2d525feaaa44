/*
 * Servlet that accepts multipart file uploads from clients already connected to the game server,
 * tying each HTTP request to a live session by its hash token and the sender address. For the
 * logged-in user of that session it enforces zone upload permission, a cooldown and a per-user
 * upload cap, counting refusals in a per-session UploadState and kicking the user once refusals
 * pass the configured limit. Accepted parts are written under random names into a local folder,
 * and the resulting file list plus any double-underscore request parameters are dispatched as a
 * FILE_UPLOAD server event.
 */
package welvedor.ws.tomcat.upload;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.config.ServerSettings;
import com.smartfoxserver.v2.core.ISFSEventParam;
import com.smartfoxserver.v2.core.SFSEvent;
import com.smartfoxserver.v2.core.SFSEventParam;
import com.smartfoxserver.v2.core.SFSEventType;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.util.MD5;
import com.smartfoxserver.v2.util.UploadedFile;
import com.smartfoxserver.v2.util.UsersUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welvedor.ws.tomcat.shared.Headers;

/**
 * Upload manager servlet.<br/>
 * Handles file upload requests.
 * Uses the URL known as: "WELVEDORFileUpload"
 *
 */

@WebServlet("/SFS2XFileUpload")
@MultipartConfig(fileSizeThreshold=1024*1024*2,	maxFileSize=1024*1024*110, maxRequestSize=1024*1024*110)
public class HttpUploadManager extends HttpServlet
{
	private static final long serialVersionUID = 7814653075385893063L;
	/**
	 * Suffix for stored files; the base name is an MD5 hash, so the client's file name never
	 * becomes part of the disk path.
	 */
	private static final String TEMP_FILE_EXT = ".upload.dat";
	/**
	 * Only request parameters whose names start with this prefix are forwarded to the upload
	 * event, with the prefix kept in the map key.
	 */
	private static final String HTTP_SPECIAL_PARAM_PREFIX = "__";
	/**
	 * Request parameter carrying the session hash used to find the sender's session.
	 */
	private static final String PARAM_HASH_ID = "sessHashId";
	
	private static final String ERROR_INVALID_SESSION = "Upload Refused from: %s Missing valid session token.";
	private static final String ERROR_INVALID_USER= "Upload Refused from: %s. Session is not logged in: %s";
	private static final String ERROR_INVALID_ZONE= "Upload Refused from: %s. Zone is not upload-enabled: %s";
	private static final String ERROR_COOLDOWN_NOT_EXPIRED = "Upload refused from: %s. Request sent before cooldown is complete (%s sec)";
	private static final String ERROR_MAX_ALLOWD_UPLOADS = "Upload refused from %s.  Max allowed uploads (%s) has already been reached";
	
		
	private final SmartFoxServer server;
	private final Random rnd;
	private final Logger log;
	
	/**
	 * These limits and flags are copied once from the server settings at construction, so later
	 * settings changes are not seen by this servlet instance.
	 */
	private final boolean isXFFActive;
	private final boolean isCFActive;
	private final int uploadCooldownSec;
	private final int maxUploadsPerUser;
	/**
	 * Refusals allowed per session before the user is kicked; the kick happens on the first
	 * refusal that exceeds it.
	 */
	private final int maxRefusedUploads;
	
	
	public HttpUploadManager() 
	{
		super();	
		server = SmartFoxServer.getInstance();
		rnd = new Random();
		log = LoggerFactory.getLogger(getClass());
		
		
		// Get configuration parameters
		ServerSettings ss = server.getConfigurator().getServerSettings();
		isXFFActive = ss.webServer.isXForwardedForActive;
		isCFActive = ss.webServer.isCFHeaderActive;
		uploadCooldownSec = ss.webServer.uploadCooldownSec;
		maxUploadsPerUser = ss.webServer.maxUploadsPerUser;
		maxRefusedUploads = ss.webServer.maxRefusedUploads;
	}
	
	
	/**
	 * Runs every check before reading any part, so a refused request writes nothing to disk. Every
	 * failure, whether a refusal thrown as ServletException or an unexpected error, is only logged
	 * as a warning and never rethrown.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	{
		try
		{
			// Read secure SFS identifier
			String clientToken = req.getParameter(PARAM_HASH_ID);	
			String senderIp = Headers.detectHTTPClientAddress(req, isXFFActive, isCFActive);
			// Throws when the token is missing, unknown or tied to a different address of the same
			// IP family, ending the request before any user lookup.
			ISession session = validateSession(clientToken, senderIp);
			
			
			// Check for logged-in user
			User user = SmartFoxServer.getInstance().getUserManager().getUserBySession(session);
			
			if (user == null)
				throw new ServletException(String.format(ERROR_INVALID_USER, senderIp, session));
			
			// Upload counters live on the session as a system property, so they carry over across
			// requests of that session and are created on the first upload attempt.
			UploadState state = (UploadState) user.getSession().getSystemProperty("UploadState");
			
			if (state == null)
			{
				state = new UploadState();
				session.setSystemProperty("UploadState", state);
			}
				
				
			// Quick exit for spammers - no further checks needed
			if (state.isSpammer)
				return;
			
			
			//--------------------------------------------
			// Check basic cases: upload-enabled zone, valid session and user, protection against spam attacks
			
			// Check for upload-enabled zone
			Zone zone = user.getZone();	
			
			// A disabled zone still counts toward the refusal limit, so repeated tries against it
			// lead to a kick.
			if (!zone.isUploadEnabled())
			{
				state.totRefusedUploads.incrementAndGet();
				checkTotalRefusedUploads(user, state);
				throw new ServletException(String.format(ERROR_INVALID_ZONE, user, zone));
			}	
			
			// Check cooldown times and max allowed uploads limit, unless user is admin.
			checkCurrentState(user, state);
			
			// Get target folder: create if does not exists
			File targetDir = checkUploadFolder();
			// Holds one entry per stored part, in the order the container returns the parts.
			List<UploadedFile> uppedFiles = new LinkedList<UploadedFile>();
			
			
			// Get all received file parts
			for (Part part : req.getParts())
			{
				String fileName = getFileName(part);
				
				// Parts without a filename in their content-disposition header, such as plain form
				// fields, are skipped.
				if (fileName == null)
					continue;
				
				// Create temp file in upload folder
				String tempName = MD5.getInstance().getHash(rnd.nextInt() + "_" + System.nanoTime()) + TEMP_FILE_EXT;
				// The stored name hashes a random int plus the current nanosecond time, so two
				// parts with the same original name get distinct files; the original name survives
				// only inside the UploadedFile.
				String destFile = targetDir.toString() + File.separator + tempName;
				
				writeFile(destFile, part);
				
				UploadedFile upFile = new UploadedFile(fileName, destFile);
				uppedFiles.add(upFile);
			}
			
			
			if (log.isDebugEnabled())
			{
				StringBuilder sb = new StringBuilder();
				sb.append("User :").append(user).append(" uploaded ").append(uppedFiles.size()).append(" file(s): ");
				
				for (UploadedFile uf : uppedFiles)
					sb.append(uf.getOriginalName()).append(", ");
				
				// Dropping the last two characters removes the trailing ", " after the last name,
				// or the ": " when no files were stored, e.g. "... uploaded 0 file(s)".
				log.debug(sb.substring(0, sb.length() - 2));
			}
			
			
			//------------------------------------------------------------------
			// If we got here, upload was successful
			
			// Set last upload timestamp
			state.lastUploadTime.set(System.currentTimeMillis());
			
			
			// Check for additional HTTP parameters (sent by client-API)
			Map<String, String> customParams = new HashMap<String, String>();
			// With a field "__room=lobby" the map gets key "__room"; sessHashId has no prefix and
			// is left out.
			Enumeration<String> paramNames = req.getParameterNames();
			
			while (paramNames.hasMoreElements()) 
			{
				String paramName = paramNames.nextElement();
				
				if (paramName.startsWith(HTTP_SPECIAL_PARAM_PREFIX))
				{
					String paramValue = req.getParameter(paramName);
					customParams.put(paramName, paramValue);
				}
			}
			
			// The upload counter grows only here, after the files are stored, so refused requests
			// never count toward maxUploadsPerUser.
			state.totUploads.incrementAndGet();
			Map<ISFSEventParam, Object> evtParams = new HashMap<ISFSEventParam, Object>();
			
			evtParams.put(SFSEventParam.ZONE, zone);
			evtParams.put(SFSEventParam.USER, user);
			evtParams.put(SFSEventParam.UPLOAD_FILE_LIST, uppedFiles);
			evtParams.put(SFSEventParam.UPLOAD_HTTP_PARAMS, customParams);

			// Listeners receive the stored temp paths; nothing in this servlet deletes or renames
			// those files afterwards.
			SmartFoxServer.getInstance().getEventManager().dispatchEvent(new SFSEvent(SFSEventType.FILE_UPLOAD, evtParams));
		}
		catch (ServletException ex)
		{
			log.warn(ex.getMessage());
		}
		catch (Exception ex)
		{
			log.warn("Unexpected error during upload", ex);
		}
	}
	
	

	//--------------------------------------------------------------------------
	// PRIVATE HELPER METHODS
	//--------------------------------------------------------------------------
	
	@SuppressWarnings("resource")
	private void writeFile(String filePath, Part part) throws IOException
	{
		// Copies the part's stream to the file in 1 KB chunks; both streams are closed in the
		// finally block even when a read or write throws, and the IOException then reaches the
		// generic handler in doPost.
		OutputStream out = null;
		InputStream filecontent = null;

		try 
		{
			out = new FileOutputStream(filePath);
			filecontent = part.getInputStream();
			
			int read = 0;
			byte[] bytes = new byte[1024];

			while ((read = filecontent.read(bytes)) != -1) 
				out.write(bytes, 0, read);
		} 
		finally 
		{
			if (out != null) 
				out.close();
			
			if (filecontent != null) 
				filecontent.close();
		}
	}
	
	
	private File checkUploadFolder() 
	{
		// Relative path, resolved against the process working directory; created on first use and
		// reused afterwards.
		File uploadDir = new File("data/uploads/");
		
		if (!uploadDir.isDirectory())
			uploadDir.mkdirs();
		
		return uploadDir;
	}
	
	
	private ISession validateSession(String token, String address) throws ServletException
	{
		// A null token skips the lookup and falls through to the refusal below.
		if (token != null)
		{
			ISession session = SmartFoxServer.getInstance().getSessionManager().getLocalSessionByHash(token);
			
			if (session != null)
			{
				String socketAddress = session.getAddress();
				
				boolean bothIPv4 = socketAddress.indexOf('.') > 0 && address.indexOf('.') > 0;
				boolean bothIPv6 = socketAddress.indexOf(':') > -1 && address.indexOf(':') > -1;
				
				if (!bothIPv4 && !bothIPv6)	// Address mismatch
					return session;
				else if (socketAddress.equals(address))	// Address is the same
					return session;
			}
		}
			
		throw new ServletException(String.format(ERROR_INVALID_SESSION, address));
	}
	
		
	private String getFileName(Part part) 
	{
		String contentDisp = part.getHeader("content-disposition");
		// Example: for form-data; name="file"; filename="pic.png" the token  filename="pic.png" is
		// cut from two characters after '=' to one before its end, giving pic.png; the value is
		// expected to be quoted.
		String[] tokens = contentDisp.split(";");
		
		for (String token : tokens) 
		{
			if (token.trim().startsWith("filename")) 
				return token.substring(token.indexOf("=") + 2, token.length() - 1);
		}
		
		return null;
	}


	private void checkCurrentState(User user, UploadState state) throws ServletException
	{
		// Admins skip both the cooldown and the upload cap.
		if (user.isAdmin())
			return;
		
		long now = System.currentTimeMillis();
		
		// Fresh state has lastUploadTime 0, so the first upload passes this check. With a 5 second
		// cooldown the limit is 5000 ms: a request 4000 or exactly 5000 ms after the last upload
		// is refused, 5001 ms passes.
		if (now - state.lastUploadTime.get() <= (uploadCooldownSec * 1000))
		{
			state.totRefusedUploads.incrementAndGet();
			checkTotalRefusedUploads(user, state);
			throw new ServletException(String.format(ERROR_COOLDOWN_NOT_EXPIRED, user, uploadCooldownSec));	
		}
		
		// With maxUploadsPerUser 3, once three uploads have been accepted every further attempt in
		// the session is refused.
		if (state.totUploads.get() >= maxUploadsPerUser)
		{
			state.totRefusedUploads.incrementAndGet();
			checkTotalRefusedUploads(user, state);
			throw new ServletException(String.format(ERROR_MAX_ALLOWD_UPLOADS, user, maxUploadsPerUser));
		}
	}
	
	
	private void checkTotalRefusedUploads(User user, UploadState state)
	{
		// Strictly greater: with maxRefusedUploads 3, the fourth refusal flags the session as a
		// spammer and kicks the user; later requests from that session return at once without
		// logging.
		if (state.totRefusedUploads.get() > maxRefusedUploads)
		{
			state.isSpammer = true;
			server.getAPIManager().getSFSApi().kickUser(user, UsersUtil.getServerAdmin(), "Too many failed upload attempts (" + maxRefusedUploads + ")", 2);
		}
	}
}
