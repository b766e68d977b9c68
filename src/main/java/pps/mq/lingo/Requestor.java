package pps.mq.lingo;

import java.util.concurrent.TimeoutException;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * A Requestor used to send requests to a destination and then wait for the
 * response of the request.
 */
public interface Requestor {
	/**
	 * Sends a message to the given destination
	 * 
	 * @param destination
	 *            the JMS desintation to send the request to
	 * @param message
	 *            the JMS message to be sent
	 */
	public void send(Destination destination, Message message)
			throws JMSException;

	/**
	 * Sends a message to the given destination
	 * 
	 * @param destination
	 *            the JMS desintation to send the request to
	 * @param message
	 *            the JMS message to be sent
	 */
	public void send(Destination destination, Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException;

	/**
	 * Sends the message and waits for a reply.
	 * 
	 * @param destination
	 *            the destination to send the request to
	 * @param message
	 *            the message to be sent to the destination
	 * 
	 * 
	 * @return the reply message if one is received within the configured
	 *         timeout
	 */
	public Message request(Destination destination, Message message)
			throws JMSException, TimeoutException;

	/**
	 * Sends the message and waits for a reply.
	 * 
	 * @param destination
	 *            the destination to send the request to
	 * @param message
	 *            the message to be sent to the destination
	 * @param timeout
	 *            the time in milliseconds to wait for a reply
	 * 
	 * @return the reply message if one is received within the given timeout
	 */
	public Message request(Destination destination, Message message,
			long timeout) throws JMSException, TimeoutException;

	/**
	 * Pulls a response from the receive response queue
	 * 
	 * @param timeout
	 *            the time in milliseconds to wait for a reply
	 * 
	 * @return the reply message if one is received within the given timeout
	 */
	public Message receive(long timeout) throws JMSException;

	/**
	 * Sends the message and invokes the handler when a message arrives with the
	 * reply
	 * 
	 * @param destination
	 *            the destination to send the request to
	 * @param message
	 *            the message to be sent to the destination
	 * @param handler
	 *            the handler to call when a reply message is received
	 */
	public void request(Destination destination, Message message,
			ReplyHandler handler, long timeout) throws JMSException,
			TimeoutException;

	/**
	 * The JMS MessageProducer used to send requests from this Requestor
	 */
	public MessageProducer getMessageProducer();

	/**
	 * The JMS connection used by this Requestor
	 */
	public Connection getConnection();

	/**
	 * The JMS session used by this requestor
	 */
	public Session getSession();

	/**
	 * Closes any resources created by this requester
	 */
	public void close() throws JMSException;

	/**
	 * Creates a correlation ID for a request
	 */
	public String createCorrelationID();
}
