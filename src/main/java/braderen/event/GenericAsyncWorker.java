package braderen.event;

/**
 * Work in progress on a thread of its own, as reported through MessageDispatcher.
 */
public class GenericAsyncWorker
{
	private final Thread thread;
	private final String description;
	private final int estimate;

	/**
	 * @param thread the thread that does the work
	 * @param description what the work is
	 * @param estimate a rough estimate of how long it takes
	 */
	public GenericAsyncWorker(Thread thread, String description, int estimate)
	{
		this.thread = thread;
		this.description = description;
		this.estimate = estimate;
	}

	@Override
	public String toString()
	{
		return description + " (" + thread.getName() + ", estimate " + estimate + ")";
	}
}
