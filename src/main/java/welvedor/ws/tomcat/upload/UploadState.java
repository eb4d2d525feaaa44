/*
 * Per-session upload counters shared by concurrent upload requests of one session, held in atomics
 * and a volatile flag so the servlet updates them without locks.
 */
package welvedor.ws.tomcat.upload;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class UploadState
{
	/**
	 * Epoch milliseconds of the last accepted upload; 0 until one is accepted.
	 */
	public AtomicLong lastUploadTime;
	public AtomicInteger totRefusedUploads;
	public AtomicInteger totUploads;
	/**
	 * Once set, the servlet silently ignores every later request from the session.
	 */
	public volatile boolean isSpammer;
	
	public UploadState()
	{
		lastUploadTime = new AtomicLong();
		totRefusedUploads = new AtomicInteger();
		totUploads = new AtomicInteger();
		isSpammer = false;
	}
	
	@Override
	public String toString()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String lastUpTimeStr = formatter.format(new Date(lastUploadTime.get()));
		
		return String.format("[ TotUploads: %s, TotRefused: %s, Last Up Time: %s]", totUploads.get(), totRefusedUploads.get(), lastUpTimeStr);
	}
}
