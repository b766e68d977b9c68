/*
 * Builds the three JMS objects a requestor sends with, each from the one before: a started
 * connection from the set factory, a session on that connection, and a producer on that session.
 */
package pps.mq.lingo;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Creates the JMS connection, session and message producer used by a
 * {@link PPSMQRequestor}.
 */
public class JmsProducerConfig {
	/**
	 * Must be set before createConnection is called.
	 */
	private ConnectionFactory connectionFactory;

	/**
	 * Sets the factory the connections are created from.
	 */
	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	/**
	 * Creates a connection and starts it, so that replies on the temporary
	 * queue are delivered.
	 */
	public Connection createConnection() throws JMSException {
		Connection connection = connectionFactory.createConnection();
		// Until start is called the connection delivers nothing to consumers, so replies would
		// never arrive.
		connection.start();
		return connection;
	}

	/**
	 * Creates a non-transacted, auto-acknowledge session.
	 */
	public Session createSession(Connection connection) throws JMSException {
		return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	/**
	 * Creates a producer with no fixed destination, since every send names
	 * its destination.
	 */
	public MessageProducer createMessageProducer(Session session)
			throws JMSException {
		// A null destination gives a producer with no destination of its own, so every send has to
		// pass one.
		return session.createProducer(null);
	}
}
