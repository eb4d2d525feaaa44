package welvedor.ws.tomcat.bluebox;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the queueing of outgoing BlueBox messages apart from the threads that send them. One thread
 * keeps the messages of each client in the order they are sent.
 */
public class ParallelWriterPool
{
	private static final ParallelWriterPool instance = new ParallelWriterPool();
	
	/**
	 * A single daemon thread that is never shut down. A larger pool could queue one client's
	 * messages out of order.
	 */
	private final ExecutorService threadPool = Executors.newSingleThreadExecutor(task ->
	{
		Thread thread = new Thread(task, "BlueBox-ParallelWriter");
		thread.setDaemon(true);
		return thread;
	});
	
	public static ParallelWriterPool getInstance()
	{
		return instance;
	}
	
	public ExecutorService getThreadPool()
	{
		return threadPool;
	}
}
