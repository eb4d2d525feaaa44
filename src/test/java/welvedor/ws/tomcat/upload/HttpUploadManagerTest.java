/*
 * Posts multipart uploads to the upload servlet for BlueBox sessions and counts the files that
 * appear in data/uploads. It checks refusals for a missing or unknown session, a user not logged
 * in and uploads turned off, then the cooldown, per-user limit, kick and admin rules set up in
 * TestServer.
 */
package welvedor.ws.tomcat.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welvedor.ws.tomcat.TestServer.connect;
import static welvedor.ws.tomcat.TestServer.login;
import static welvedor.ws.tomcat.TestServer.settings;
import static welvedor.ws.tomcat.TestServer.url;

import com.smartfoxserver.v2.SmartFoxServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import welvedor.ws.tomcat.TestServer;
import welvedor.ws.tomcat.bluebox.BBConnectionManager;

class HttpUploadManagerTest
{
	/**
	 * Relative to the working directory, where the tests look for the server's saved uploads.
	 */
	private static final File UPLOADS = new File("data/uploads");

	/**
	 * Posts the files, each holding its own name, as a multipart form; returns how many files were saved
	 */
	private static int upload(String token, String... fileNames) throws Exception
	{
		// Counted as the growth of the set of name:content entries, since saved names are not
		// known beforehand.
		int before = savedFiles().size();
		StringBuilder body = new StringBuilder();
		// A null token leaves out the sessHashId part, to test a request with no session.
		if (token != null)
			body.append("--B\r\nContent-Disposition: form-data; name=\"sessHashId\"\r\n\r\n").append(token).append("\r\n");
		// This extra form field is expected back in the upload event's parameters as
		// {__room=lobby}.
		body.append("--B\r\nContent-Disposition: form-data; name=\"__room\"\r\n\r\nlobby\r\n");
		for (String name : fileNames)
			body.append("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(name).append("\"\r\n\r\n").append(name).append("\r\n");
		body.append("--B--\r\n");

		TestServer.send(HttpRequest.newBuilder(URI.create(url + "/SFS2XFileUpload"))
				.header("Content-Type", "multipart/form-data; boundary=B").POST(HttpRequest.BodyPublishers.ofString(body.toString())));
		return savedFiles().size() - before;
	}

	private static Set<String> savedFiles() throws Exception
	{
		Set<String> contents = new HashSet<String>();
		// No directory yet means no saved files.
		for (File file : UPLOADS.exists() ? UPLOADS.listFiles() : new File[0])
			contents.add(file.getName() + ":" + Files.readString(file.toPath()));
		return contents;
	}

	@Test
	void uploadSavesFilesAndDispatchesEvent() throws Exception
	{
		String token = login(connect(url), "dave");
		Set<String> before = savedFiles();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The upload event is printed to System.err, so it is captured here and System.err is
		// restored in finally.
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try
		{
			assertEquals(2, upload(token, "a.txt", "b.txt"));
		}
		finally
		{
			System.setErr(err);
		}
		Set<String> saved = savedFiles();
		saved.removeAll(before);
		// Saved files are renamed to <word>.upload.dat but keep their content, a.txt or b.txt.
		assertTrue(saved.stream().allMatch(f -> f.matches("\\w+\\.upload\\.dat:(a|b)\\.txt")), saved.toString());
		String event = log.toString(StandardCharsets.UTF_8);
		assertTrue(event.contains("FILE_UPLOAD") && event.contains("{UploadedFile - a.txt, data/uploads/")
				&& event.contains("b.txt") && event.contains("{__room=lobby}") && event.contains("[User: dave]"), event);
	}

	@Test
	void refusedWithoutValidSessionUserOrZone() throws Exception
	{
		// No token, then a hash id with no session.
		assertEquals(0, upload(null, "a.txt"));
		assertEquals(0, upload("0123456789abcdef0123456789abcdef", "a.txt"));

		// A connected session that has not logged in is refused too.
		String notLoggedIn = BBConnectionManager.getInstance().getClient(connect(url)).getSession().getHashId();
		assertEquals(0, upload(notLoggedIn, "a.txt"));

		String token = login(connect(url), "erin");
		// Uploads turned off for the zone are refused; the setting is restored in finally for the
		// other tests.
		settings.zoneUploadEnabled = false;
		try
		{
			assertEquals(0, upload(token, "a.txt"));
		}
		finally
		{
			settings.zoneUploadEnabled = true;
		}
		assertEquals(1, upload(token, "a.txt"));
	}

	@Test
	void cooldownAndMaxUploadsPerUser() throws Exception
	{
		String token = login(connect(url), "fred");
		// With a 1 s cooldown and at most 2 uploads: the first is saved, the second within the
		// cooldown is refused, the third after 1.1 s is saved, and the fourth is refused by the
		// limit.
		assertEquals(1, upload(token, "a.txt"));
		assertEquals(0, upload(token, "a.txt"));
		Thread.sleep(1100);
		assertEquals(1, upload(token, "a.txt"));
		Thread.sleep(1100);
		assertEquals(0, upload(token, "a.txt"));
	}

	@Test
	void tooManyRefusalsKickUserAndLaterUploadsAreIgnored() throws Exception
	{
		String id = connect(url);
		String token = login(id, "gina");
		assertEquals(1, upload(token, "a.txt"));
		// Three refusals, one more than maxRefusedUploads of 2, log the user out of the session.
		for (int i = 0; i < 3; i++)
			assertEquals(0, upload(token, "a.txt"));
		assertNull(SmartFoxServer.getInstance().getUserManager().getUserBySession(BBConnectionManager.getInstance().getClient(id).getSession()));

		// Logging in again on the same session keeps the same token, yet uploads stay ignored even
		// after the cooldown.
		login(id, "gina");
		Thread.sleep(1100);
		assertEquals(0, upload(token, "a.txt"));
	}

	@Test
	void adminPassesCooldownAndLimit() throws Exception
	{
		String token = login(connect(url), "boss");
		// boss is in adminUsers, so three back-to-back uploads all succeed despite the cooldown
		// and the limit of 2.
		for (int i = 0; i < 3; i++)
			assertEquals(1, upload(token, "a.txt"));
	}
}
