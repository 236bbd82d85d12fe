/*
 * A Handler that records each LogRecord published to the "braderen" logger while it is registered.
 * listen adds it and returns it for chaining, and close removes it.
 */
package braderen.proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Collects what is logged to the "braderen" logger between listen() and close(). */
class LoggedMessages extends Handler
{
	/**
	 * A copy-on-write list lets tests read the records while other threads may still be adding to
	 * them.
	 */
	final List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();

	LoggedMessages listen()
	{
		Logger.getLogger("braderen").addHandler(this);
		return this;
	}

	List<String> messages()
	{
		final List<String> messages = new ArrayList<String>();
		for(LogRecord record : records)
			messages.add(record.getMessage());
		return messages;
	}

	public void publish(LogRecord record)
	{
		records.add(record);
	}

	public void flush() { }

	public void close()
	{
		Logger.getLogger("braderen").removeHandler(this);
	}
}
