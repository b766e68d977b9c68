/*
 * Wraps a reply handler's checked JMSException in an unchecked exception that keeps the reply in
 * its text.
 */
package pps.mq.lingo;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Thrown from {@link PPSMQRequestor#onMessage(Message)} when a
 * {@link ReplyHandler} fails to process a reply; unchecked, since a JMS
 * listener cannot throw checked exceptions.
 */
public class FailedToProcessResponse extends RuntimeException {

	/**
	 * @param message
	 *            the reply that could not be processed
	 * @param cause
	 *            the handler's failure
	 */
	public FailedToProcessResponse(Message message, JMSException cause) {
		// The reply's toString goes into the text, and the handler's failure stays reachable
		// through getCause.
		super("Failed to process response: " + message, cause);
	}
}
