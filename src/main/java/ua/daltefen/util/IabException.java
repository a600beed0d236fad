package ua.daltefen.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception
{
	/**
	 * The result wrapped by this exception. Its message also becomes the exception message.
	 */
	IabResult mResult;

	public IabException(IabResult r)
	{
		// The cast picks the (IabResult, Exception) constructor with no cause.
		this(r, (Exception) null);
	}

	public IabException(int response, String message)
	{
		this(new IabResult(response, message));
	}

	public IabException(IabResult r, Exception cause)
	{
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause)
	{
		this(new IabResult(response, message), cause);
	}

	/** Returns the IAB result (error) that this exception signals. */
	public IabResult getResult() { return mResult; }
}
