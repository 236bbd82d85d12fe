package braderen.event;

import java.util.logging.Logger;

/**
 * Passes messages for the user on. The player has no status bar, so every message is reported
 * through the "braderen" logger at a level that fits its kind.
 */
public final class MessageDispatcher
{
	private static final MessageDispatcher INSTANCE = new MessageDispatcher();

	private final Logger logger = Logger.getLogger("braderen");

	private MessageDispatcher() { }

	public static MessageDispatcher getInstance()
	{
		return INSTANCE;
	}

	/** An error that the user must be told of. */
	public void notifyError(String message)
	{
		logger.severe(message);
	}

	/** An error that only needs to show as a status. */
	public void notifyErrorStatus(String message)
	{
		logger.warning(message);
	}

	public void notifyInfo(String message)
	{
		logger.info(message);
	}

	public void notifyStatus(String message)
	{
		logger.info(message);
	}

	public void notifyAsyncWorkInProgress(GenericAsyncWorker worker)
	{
		logger.info("Working: " + worker);
	}
}
