/*
 * Runs a whole request and reply round trip in one process. It starts an embedded broker and a
 * service that sends each text back as a reply, then a requestor sends the texts to it. The
 * requestor first waits for each reply, then takes one more reply through a handler. The static
 * helpers are shared with the tests, which start their broker and service the same way.
 */
package pps.mq.lingo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Example: starts an embedded broker and a service that answers requests, then
 * sends the texts given on the command line through a {@link PPSMQRequestor}
 * and prints each reply. The tests start their broker and service the same
 * way.
 */
public class RequestorExample {
	private static final Log log = LogFactory.getLog(RequestorExample.class);

	/** The queue the service answers on. */
	public static final String REQUESTS = "example.requests";

	/**
	 * Runs the example; exits with status 0, since the requestor's timeout
	 * executor keeps the VM alive.
	 */
	public static void main(String[] args) throws Exception {
		BrokerService broker = startBroker();
		Connection service = startService(brokerURL(broker), REQUESTS);
		PooledConnectionFactory pcf = new PooledConnectionFactory(brokerURL(broker));
		PPSMQRequestor requestor = new PPSMQRequestor(new JmsProducerConfig(), pcf);
		Queue queue = requestor.getSession().createQueue(REQUESTS);

		// With no arguments a single "hello" is sent.
		String[] texts = args.length == 0 ? new String[] { "hello" } : args;
		for (String text : texts) {
			// Each call blocks for up to 5000 ms waiting for the matching reply.
			Message reply = requestor.request(queue, requestor.getSession()
					.createTextMessage(text), 5000, false);
			System.out.println(text + " -> " + ((TextMessage) reply).getText());
		}

		final BlockingQueue<String> handled = new LinkedBlockingQueue<String>();
		requestor.request(queue, requestor.getSession().createTextMessage(
				"handler"), new ReplyHandler() {
			public boolean handle(Message message) throws JMSException {
				handled.add(((TextMessage) message).getText());
				return true;
			}
		}, 5000, false);
		// The handler runs on another thread, so the reply is waited for here for up to 5 s, and
		// null is printed if none came.
		System.out.println("handler got: " + handled.poll(5, TimeUnit.SECONDS));

		// Torn down in reverse order of start-up: the requestor, its pool, the service, then the
		// broker.
		requestor.close();
		pcf.stop();
		service.close();
		broker.stop();
		System.exit(0);
	}

	/**
	 * Starts a non-persistent broker on a loopback TCP port that it picks.
	 */
	public static BrokerService startBroker() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the system pick a free port, and brokerURL reads back the port that was
		// chosen.
		broker.addConnector("tcp://localhost:0");
		broker.start();
		return broker;
	}

	/**
	 * The URL a client connects to the broker with.
	 */
	public static String brokerURL(BrokerService broker) throws Exception {
		// The first connector is the only one startBroker adds.
		return broker.getTransportConnectors().get(0).getConnectUri().toString();
	}

	/**
	 * Starts a service that answers each text message on the queue with
	 * "reply to " and its text, sent to its JMSReplyTo with its
	 * JMSCorrelationID.
	 */
	public static Connection startService(String url, String queue)
			throws JMSException {
		Connection connection = new ActiveMQConnectionFactory(url)
				.createConnection();
		final Session session = connection.createSession(false,
				Session.AUTO_ACKNOWLEDGE);
		// The producer has no fixed destination, since each reply goes to its own request's
		// JMSReplyTo.
		final MessageProducer producer = session.createProducer(null);
		session.createConsumer(session.createQueue(queue)).setMessageListener(
				new MessageListener() {
					public void onMessage(Message request) {
						try {
							Message reply = session.createTextMessage("reply to "
									+ ((TextMessage) request).getText());
							// Copying the correlation ID is what lets the requestor match the
							// reply to its request.
							reply.setJMSCorrelationID(request.getJMSCorrelationID());
							producer.send(request.getJMSReplyTo(), reply);
						} catch (JMSException e) {
							// A listener cannot throw checked exceptions, so a failed reply is
							// only logged and that request goes unanswered.
							log.error(e);
						}
					}
				});
		// Started only after the listener is set, so delivery begins with a handler in place.
		connection.start();
		return connection;
	}
}
