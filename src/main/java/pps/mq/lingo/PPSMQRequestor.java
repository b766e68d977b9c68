package pps.mq.lingo;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pps.mq.lingo.util.DefaultTimeoutMap;
import pps.mq.lingo.util.TimeoutMap;

/**
 * A Requestor used to send requests to a destination and then wait for the
 * response of the request. <br>
 * <br>
 * A temporary queue is created for replies and a {@link ReplyHandler} is used
 * to continue processing when a request completes.
 */
public class PPSMQRequestor implements MessageListener, ExceptionListener {
	private static final Log log = LogFactory.getLog(PPSMQRequestor.class);

	private JmsProducerConfig config;

	private long counter;
	private volatile Connection connection;
	private volatile Session session;
	private volatile MessageProducer producer;
	private volatile Destination inboundDestination;
	private volatile MessageConsumer receiver;
	private TimeoutMap requestMap = new DefaultTimeoutMap();

	private final Object connectionMonitor = new Object();
	private final Object sessionMonitor = new Object();
	private final Object producerMonitor = new Object();
	private final Object inboundDestinationMonitor = new Object();

	public PPSMQRequestor(JmsProducerConfig config,
			PooledConnectionFactory pcf) {
		this.config = config;
		this.config.setConnectionFactory(pcf);
		init();
	}

	/**
	 * The reply queue and its listener are created up front so replies can be consumed before the
	 * first request; a failure here is only logged, and populateHeaders tries again on the next
	 * request.
	 */
	private void init() {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
				1);
		requestMap = new DefaultTimeoutMap(executor, 1000L);
		try {
			inboundDestination = getInboundDestination();
		} catch (JMSException e) {
			if (log.isErrorEnabled())
				log.error(e);
		}
	}

	public void registerHandler(String correlationID, ReplyHandler handler,
			long timeout) {
		requestMap.put(correlationID, handler, timeout);
	}

	/**
	 * Sends the message and waits for a reply.
	 * <p>
	 * If a reply does not arrive within the message producer's time to live
	 * in millis then a {@link TimeoutException} is thrown; a time to live of 0
	 * (unlimited in JMS) waits until the reply comes
	 * 
	 * @param destination
	 *            the destination to send the request to
	 * @param message
	 *            the message to be sent to the destination
	 * 
	 * 
	 * @return the reply message if one is received within the configured
	 *         timeout
	 * @throws IOException
	 */
	public Message request(Destination destination, Message message,
			boolean compressed) throws JMSException, TimeoutException,
			IOException {
		// The wait equals the producer's time to live; 0 means unlimited in JMS, so it waits for ever.
		long timeout = getTimeToLive();
		if (timeout == 0)
			timeout = -1;
		return request(destination, message, timeout, compressed);
	}

	/**
	 * Sends the message and waits for a reply.
	 * <p>
	 * If a reply does not arrive within the given timeout in millis -then a
	 * {@link TimeoutException} will be thrown
	 * 
	 * @param destination
	 *            the destination to send the request to
	 * @param message
	 *            the message to be sent to the destination
	 * @param timeout
	 *            the time in milliseconds to wait for a reply or a negative
	 *            value to wait for ever
	 * 
	 * @return the reply message if one is received within the configured
	 *         timeout
	 * @throws IOException
	 */
	public Message request(Destination destination, Message message,
			long timeout, boolean compressed) throws JMSException,
			TimeoutException, IOException {
		// A caller-set correlation ID is kept; otherwise one is generated so onMessage can match
		// the reply to this request.
		String correlationID = message.getJMSCorrelationID();
		if (correlationID == null) {
			correlationID = createCorrelationID();
			message.setJMSCorrelationID(correlationID);
		}

		FutureHandler future = new FutureHandler();
		// Registered before sending so that a reply arriving quickly is found in onMessage
		// rather than logged as unknown.
		requestMap.put(correlationID, future, timeout);

		populateHeaders(message);

		if (log.isDebugEnabled())
			log.debug("send request message, correlationID="
					+ message.getJMSCorrelationID());
		send(destination, message, compressed);

		try {
			// A negative timeout blocks until a reply. A timeout of 0 returns only if the reply
			// has already arrived, otherwise it throws TimeoutException.
			if (timeout < 0) {
				return (Message) future.get();
			} else {
				return (Message) future.get(timeout, TimeUnit.MILLISECONDS);
			}
		} catch (TimeoutException e) {
			throw e;
		} catch (InterruptedException e) {
			throw createJMSException(e);
		} catch (ExecutionException e) {
			throw createJMSException(e);
		}
	}

	/**
	 * Sends the message and invokes the handler when a message arrives with the
	 * reply.
	 * 
	 * @param destination
	 *            the destination to send the request to
	 * @param message
	 *            the message to be sent to the destination
	 * @param handler
	 *            the handler to call when a reply message is received
	 * @throws IOException
	 */
	public void request(Destination destination, Message message,
			ReplyHandler handler, long timeout, boolean compressed)
			throws JMSException, IOException {
		// Registers the handler and returns without waiting; the handler runs on the listener
		// thread.
		String correlationID = message.getJMSCorrelationID();
		if (correlationID == null) {
			correlationID = createCorrelationID();
			message.setJMSCorrelationID(correlationID);
		}
		requestMap.put(correlationID, handler, timeout);

		populateHeaders(message);
		send(destination, message, compressed);
	}

	/**
	 * Populates the producer headers such as JMSReplyTo.
	 * 
	 * @param message
	 */
	protected void populateHeaders(Message message) throws JMSException {
		message.setJMSReplyTo(getInboundDestination());
	}

	public void onMessage(Message message) {
		try {
			String correlationID = message.getJMSCorrelationID();
			if (log.isDebugEnabled())
				log.debug("receive request message, correlationID="
						+ correlationID);
			// A reply whose correlation ID has no entry is only logged and then dropped.
			Object handler = requestMap.get(correlationID);
			if (handler == null) {
				log.warn("Response received for unknown correlationID: "
						+ correlationID + " request: " + message);
			} else {
				// Entries that are not ReplyHandlers are ignored and stay in the map.
				if (handler instanceof ReplyHandler) {
					ReplyHandler replyHandler = (ReplyHandler) handler;
					boolean complete = replyHandler.handle(message);
					// The entry is removed only when the handler reports completion, so a handler
					// returning false keeps receiving replies with the same ID.
					if (complete) {
						requestMap.remove(correlationID);
					}
				}
			}
		} catch (JMSException e) {
			// onMessage cannot throw checked exceptions, so the JMSException is rethrown
			// unchecked.
			throw new FailedToProcessResponse(message, e);
		}
	}

	/**
	 * Sends a message to the given destination
	 * 
	 * @param destination
	 *            the JMS desintation to send the request to
	 * @param message
	 *            the JMS message to be sent
	 * @throws IOException 
	 */
	public void send(Destination destination, Message message,boolean compressed)
			throws JMSException, IOException {
		// The message must be an ActiveMQMessage, or the cast throws; compression is applied
		// before the send.
		ActiveMQMessage mqMessage = (ActiveMQMessage) message;
			if (compressed)
				mqMessage.compress();
		send(destination, message, getTimeToLive());
	}

	public void send(Destination destination, Message message, long timeToLive)
			throws JMSException {
		doSend(destination, message, timeToLive);
	}

	/**
	 * Sends a message to a destination
	 * 
	 * @param destination
	 *            the JMS destination to send the request to
	 * @param message
	 *            the JMS message to be sent
	 * @param deliveryMode
	 *            the JMS delivery mode
	 * @param priority
	 *            the priority of the message
	 * @param timeToLive
	 *            the time in millis to keep the message live in the JMS
	 *            provider
	 */
	public void send(Destination destination, Message message,
			int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		doSend(destination, message, deliveryMode, priority, timeToLive);
	}

	protected void doSend(Destination destination, Message message,
			long timeToLive) throws JMSException {
		if (log.isDebugEnabled())
			log.debug("Sending message to: " + destination + " message: "
					+ StringUtils.left(message.toString(), 1000));
		MessageProducer producer = getMessageProducer();
		// Timestamps are re-enabled and the send time is set on the message for every send.
		producer.setDisableMessageTimestamp(false);
		message.setJMSTimestamp(System.currentTimeMillis());
		// Delivery mode and priority come from the producer's current settings.
		producer.send(destination, message, this.getDeliveryMode(),
				this.getPriority(), timeToLive);
	}
	
	protected void doSend(Destination destination, Message message,int deliveryMode,int priority,
	       long timeToLive) throws JMSException {
		if (log.isDebugEnabled())
			log.debug("Sending message to: " + destination + " message: "
					+ StringUtils.left(message.toString(), 1000));
		MessageProducer producer = getMessageProducer();
		producer.setDisableMessageTimestamp(false);
		message.setJMSTimestamp(System.currentTimeMillis());
		producer.send(destination, message, deliveryMode,
				 priority, timeToLive);
	}

	// Properties
	// -------------------------------------------------------------------------
	public TimeoutMap getRequestMap() {
		return requestMap;
	}

	/**
	 * Sets the map used to hold the requests waiting for a response
	 */
	public void setRequestMap(TimeoutMap requests) {
		this.requestMap = requests;
	}

	protected JMSException createJMSException(Exception e) {
		JMSException answer = new JMSException(e.toString());
		answer.setLinkedException(e);
		return answer;
	}

	/**
	 * Created lazily under a lock. Registering this as the exception listener makes a connection
	 * failure close everything.
	 */
	public Connection getConnection() throws JMSException {
		if (connection == null) {
			synchronized (connectionMonitor) {
				if (connection == null) {
					if (log.isDebugEnabled())
						log.debug("create new connection...");
					connection = config.createConnection();
					connection.setExceptionListener(this);
					if (log.isDebugEnabled())
						log.debug("create new connection "
								+ (connection == null ? "null" : connection
										.getClientID() + " ok"));
				}
			}
		}
		return connection;
	}

	public Session getSession() throws JMSException {
		if (session == null) {
			synchronized (sessionMonitor) {
				if (session == null) {
					if (log.isDebugEnabled())
						log.debug("create new session...");
					// May create the connection as well, so the session lock is taken before the
					// connection lock.
					session = config.createSession(getConnection());
					if (log.isDebugEnabled())
						log.debug("create new session "
								+ (session == null ? "null" : session.toString()
										+ " ok"));
				}
			}
		}
		return session;
	}

	public MessageProducer getMessageProducer() throws JMSException {
		if (producer == null) {
			synchronized (producerMonitor) {
				if (producer == null) {
					if (log.isDebugEnabled())
						log.debug("create new producer...");
					producer = config.createMessageProducer(getSession());
					if (log.isDebugEnabled())
						log.debug("create new producer "
								+ (producer == null ? "null" : "ok"));
				}
			}
		}
		return producer;
	}

	protected Destination getInboundDestination() throws JMSException {
		// The queue and its consumer are needed together; if either is missing, both are
		// recreated. After close() both are null, so the next request builds a new reply queue.
		if ((inboundDestination == null) || (receiver == null)) {
			synchronized (inboundDestinationMonitor) {
				if ((inboundDestination == null) || (receiver == null)) {
					inboundDestination = getSession().createTemporaryQueue();
					
					receiver = getSession().createConsumer(inboundDestination);
					receiver.setMessageListener(this);
					if (log.isDebugEnabled())
						log.debug("create new receiver "
								+ (receiver == null ? "null" : receiver
										.toString()
										+ " ok"));					
				}
			}
		}
		return inboundDestination;
	}

	public long getTimeToLive() throws JMSException {
		return this.getMessageProducer().getTimeToLive();
	}

	public int getDeliveryMode() throws JMSException {
		return this.getMessageProducer().getDeliveryMode();
	}

	public int getPriority() throws JMSException {
		return this.getMessageProducer().getPriority();
	}

	/**
	 * For example, a clock reading of 1000 ms and counter 7 give "1000.7".
	 */
	public String createCorrelationID() {
		// TODO use a scheme that will avoid clashes when consumers restart
		// for example include a VM-ID or IP-ADDRESS on the end
		return String.valueOf(System.currentTimeMillis()) + "."
				+ Long.toString(nextCounter());
	}

	/**
	 * The increment runs under a lock so concurrent callers get distinct values.
	 */
	protected long nextCounter() {
		synchronized (producerMonitor) {
			counter++;
			return counter;
		}
	}

	/**
	 * Any connection error tears down all resources; the lazy getters rebuild them on next use.
	 */
	public void onException(JMSException exception) {
		if (log.isDebugEnabled())
			log.debug("handle onException...");
		close();
		if (log.isDebugEnabled())
			log.debug("handle onException ok");
	}

	/**
	 * Consumer, producer, session and connection are closed in that order. Each field is cleared
	 * before its close so the getters rebuild it later, and close errors are ignored so the
	 * remaining resources still get closed.
	 */
	public void close() {
		if (receiver != null) {
			MessageConsumer tmp = receiver;
			receiver = null;
			try {
				tmp.close();
			} catch (Exception e) {
			}
		}
		// Cleared so that getInboundDestination creates a new temporary queue.
		inboundDestination = null;

		if (producer != null) {
			MessageProducer tmp = producer;
			producer = null;
			try {
				tmp.close();
			} catch (Exception e) {
			}
		}
		if (session != null) {
			Session tmp = session;
			session = null;
			try {
				tmp.close();
			} catch (Exception e) {
			}
		}
		if (connection != null) {
			Connection tmp = connection;
			connection = null;
			try {
				tmp.close();
			} catch (Exception e) {
			}
		}
	}
}
