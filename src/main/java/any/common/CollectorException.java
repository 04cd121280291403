package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

/**
 * An error met by a collector, carrying the id, catalog, default text and inserts of its message.
 */
public class CollectorException extends LocalizedException
{

	public CollectorException(String messageId, String catalog, String defaultText, Object[] inserts)
	{
		super(messageId, catalog, defaultText, inserts);
	}

	/**
	 * Has the collector log this exception's message.
	 */
	public void logMessage(CollectorV2 collector, String method)
	{
		collector.logMessage(getMessageId(), getCatalog(), getDefaultText(), getInserts());
	}

	/**
	 * Returns one error message for the exception: its own when it is a LocalizedException, else
	 * HCVHC0000E naming the collector and the exception's class.
	 */
	public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception e)
	{
		if (e instanceof LocalizedException)
		{
			return new Message[] { collector.errorMessage((LocalizedException) e) };
		}
		return new Message[] { collector.errorMessage("HCVHC0000E", "com.ibm.jac.msg.CollectorMessages",
				"The {0} collector encountered an exception in the {1} method."
						+ " The following exception was not handled: {2}.", new Object[]
				{ collector.getClass().getName(), "executeV2", e.getClass().getName() }) };
	}

}
