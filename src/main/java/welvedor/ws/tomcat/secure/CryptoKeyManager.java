package welvedor.ws.tomcat.secure;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.exceptions.ExceptionMessageComposer;
import com.smartfoxserver.v2.exceptions.SFSRequestValidationException;
import com.smartfoxserver.v2.protocol.binary.CryptoKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welvedor.ws.tomcat.bluebox.protocol.Base64;

/**
 * This Servlet is used to wrap the setup phase of encryption of WELVEDOR and SmartFoxClient
 * Client should perform a POST request to this URL: /CryptoManager
 * Example: https://welvedor.example:8443/CryptoManager
 * 
 * Parameter: SessToken - Session id of the user who need to enable AES
 * 
 * The result is a valid CryptoKey object serialized as byte[] and Base 64 encoded as String.
 * 
 * The communication must occur over SSL unless otherwise explicitly opted-out : 
 * "-Dwelvedor.crypto.nossl=true"
 * 
 */

@WebServlet( value = "/CryptoManager" )
public class CryptoKeyManager extends HttpServlet
{

	private static final long serialVersionUID = -6590590631274606909L;

	private final Logger log = LoggerFactory.getLogger( CryptoKeyManager.class );
	
	private static final String KEY_SESSION_TOKEN = "SessToken"; 
	private static final int AES_KEY_LEN = 128;
	private static final String DEBUG_MODE_NO_SSL = "welvedor.crypto.nossl";
	
	private SmartFoxServer sfs;
	/**
	 * Only the system property set to "true", in any case, turns the HTTPS requirement off.
	 */
	private boolean checkSSL = true;
	
	@Override
	public void init() throws ServletException
	{
		super.init();
		
		sfs = SmartFoxServer.getInstance();
		
		/* Check if SSL check has been disabled (for debugging only) */
		String debugMode = System.getProperty( DEBUG_MODE_NO_SSL );
		if ( debugMode != null && debugMode.equalsIgnoreCase( "true" ) )
			checkSSL = false;

		log.info( "CryptKeyManager initialized." );
	}
	
	@Override
	protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
	{
		// The default HttpServlet handling rejects GET, so keys are only issued through POST.
		super.doGet( req, resp );
	}
	
	@Override
	protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
	{
		/* Perform SSL check */
		boolean verified = true;
		// isSecure() is true only when the request arrived over HTTPS.
		if (checkSSL)
			verified = req.isSecure();
		
		/* All ok, go with the flow */
		if ( verified )
		{
			// On a failed HTTPS check nothing is written and the default status is returned.
			try
			{
				ISession session = validateRequest( req );
				CryptoKey ck = generateCryptoKey();
				
				// The key is stored before it is sent; if sending fails, the session is already
				// encrypted and any retry is rejected by validateRequest.
				session.setCryptoKey( ck );
				sendResponse( resp, ck.combinedBytes() );
				
			} catch ( SFSRequestValidationException e )
			{
				// Validation failures are only logged; the client gets an empty body with no error
				// status.
				log.warn( "Crypto Init Failed :: " + e.getMessage() + ", from: " + req.getRemoteAddr() );
			} catch ( Exception e)
			{
				ExceptionMessageComposer emc = new ExceptionMessageComposer( e);
				emc.setDescription( "Unexpected error during Crypto Init" );
				
				log.error( emc.toString() );
			}
		}
	}
	
	/**
	 * Writes the Base64 encoded key to the response
	 */
	private void sendResponse( HttpServletResponse resp, byte[] cryptoKey ) throws IOException
	{
		String encoded = Base64.encodeToString( cryptoKey, false );		
		resp.getWriter().write( encoded );		
	}
	
	/**
	 * Generates a CryptoKey object with a random AES key and IV
	 */
	private CryptoKey generateCryptoKey() throws GeneralSecurityException
	{
		KeyGenerator keyGen = KeyGenerator.getInstance( "AES" );
		// 128 bits gives a 16-byte AES key.
		keyGen.init( AES_KEY_LEN );
		SecretKey secretKey = keyGen.generateKey();

		// The zeros only size the array to 16 bytes, the AES block length; nextBytes overwrites
		// every byte.
		byte[] iv = new byte[] { /* 16 bytes long */
            0x00,0x00,0x00,0x00, 
        	0x00,0x00,0x00,0x00,  
        	0x00,0x00,0x00,0x00, 
        	0x00,0x00,0x00,0x00, };

		/* Grab random bytes for a proper vector */
		SecureRandom prng = new SecureRandom();
        prng.nextBytes( iv );
        
        return new CryptoKey( secretKey.getEncoded(), iv );
	}
	
	/**
	 * The request validation only controls that the user exists and that the encryption has not been enabled yet
	 * 
	 * @param req HttpServletRequest of the crypto request
	 * @return a valid ISession object corresponding to the session token sent as a parameter
	 * @throws SFSRequestValidationException with a message explaining the problem
	 */
	private ISession validateRequest( HttpServletRequest req ) throws SFSRequestValidationException
	{
		// A missing SessToken parameter fails validation before any session lookup.
		String sessionToken = req.getParameter( KEY_SESSION_TOKEN );
		if ( sessionToken == null)
			throw new SFSRequestValidationException( "Mandatory parameters are missing" );
		
		// The token is matched against session hashes on this server only.
		ISession session = sfs.getSessionManager().getLocalSessionByHash( sessionToken );
		if ( session == null )
			throw new SFSRequestValidationException( "Server side session not found for id: " + sessionToken );
		
		// Allows one key per session: a second request for an encrypted session is refused.
		if ( session.isEncrypted() )
			throw new SFSRequestValidationException( "Cryptography already initialized" );
		
		return session;
	}
	

}
