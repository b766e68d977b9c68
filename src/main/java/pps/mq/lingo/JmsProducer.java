package pps.mq.lingo;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * A basic interface for sending JMS messages.
 */
public interface JmsProducer {
	/**
	 * The JMS connection used by this Requestor
	 */
	public Connection getConnection();

	/**
	 * The JMS session used by this requestor
	 */
	public Session getSession();

	/**
	 * The JMS MessageProducer used to send requests from this Requestor
	 */
	public MessageProducer getMessageProducer();

	/**
	 * Closes any resources created by this requester
	 */
	public void close() throws JMSException;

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
}
