package syberel.exceptions;

public class TetrisModelTimeoutException extends TetrisModelException
{
	private long timeout;
	/**
	 * Stores the smallest allowed timeout, which getString and getMessage report as the lower bound.
	 */
	public TetrisModelTimeoutException(long timeout)
	{
		this.timeout = timeout;
	}

	public String getString()
	{
		return "Timeout must be >= " + timeout;
	}

	@Override
	public String getMessage()
	{
		return getString();
	}
}
