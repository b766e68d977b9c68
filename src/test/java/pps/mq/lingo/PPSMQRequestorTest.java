/*
 * Runs a PPSMQRequestor against one embedded broker and answering service that are started once
 * for the whole class, while each test gets a new pooled factory and requestor, closed afterwards.
 * Requests go either to the answering queue or to one with no consumer. Replies come back through
 * a handler into a blocking queue. The broker's consumers on temporary queues are counted to tell
 * whether the requestor is listening for replies.
 */
package pps.mq.lingo;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pps.mq.lingo.util.DefaultTimeoutMap;

/**
 * The jobs of {@link PPSMQRequestor} against an embedded broker, where a
 * service answers on {@link RequestorExample#REQUESTS} and nobody answers on
 * "silent".
 */
public class PPSMQRequestorTest {
	private static BrokerService broker;
	private static Connection service;
	private static Session serviceSession;

	private PooledConnectionFactory pcf;
	private PPSMQRequestor requestor;
	private Queue requests;
	private Queue silent;
	/**
	 * Filled by collect on a delivery thread and drained by the tests with a timed poll.
	 */
	private final BlockingQueue<Message> replies = new LinkedBlockingQueue<Message>();
	private final ReplyHandler collect = new ReplyHandler() {
		public boolean handle(Message message) throws JMSException {
			replies.add(message);
			// Returning true ends the handler's registration, as
			// onMessageDispatchesByCorrelationID checks.
			return true;
		}
	};

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = RequestorExample.startBroker();
		service = RequestorExample.startService(RequestorExample.brokerURL(broker),
				RequestorExample.REQUESTS);
		serviceSession = service.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		service.close();
		broker.stop();
	}

	@Before
	public void connect() throws Exception {
		pcf = new PooledConnectionFactory(RequestorExample.brokerURL(broker));
		requestor = new PPSMQRequestor(new JmsProducerConfig(), pcf);
		requests = serviceSession.createQueue(RequestorExample.REQUESTS);
		// Nothing in these tests consumes this queue, so requests sent to it time out.
		silent = serviceSession.createQueue("silent");
	}

	@After
	public void close() {
		// The requestor is closed before its factory is stopped, because its connections come from
		// that pool.
		requestor.close();
		pcf.stop();
	}

	private TextMessage text(String text) throws JMSException {
		// Messages come from the requestor's current session, so this also calls getSession after
		// a close or a failure.
		return requestor.getSession().createTextMessage(text);
	}

	private static String body(Message message) throws JMSException {
		return ((TextMessage) message).getText();
	}

	/**
	 * Counts consumers over all temporary queues. The service listens on an ordinary queue, so the
	 * count is the number of reply listeners the requestor has.
	 */
	private static int replyQueuesListenedTo() throws Exception {
		int n = 0;
		RegionBroker region = (RegionBroker) broker.getRegionBroker();
		for (Destination d : region.getTempQueueRegion().getDestinationMap().values())
			n += d.getConsumers().size();
		return n;
	}

	@Test
	public void connectListensOnReplyQueueAtOnce() throws Exception {
		// Construction alone must already have put one consumer on a reply queue.
		assertEquals(1, replyQueuesListenedTo());

		// Binding port 0 and closing at once gives a port where no broker listens; the constructor
		// must still return without throwing.
		ServerSocket free = new ServerSocket(0);
		free.close();
		PooledConnectionFactory nowhere = new PooledConnectionFactory(
				"tcp://localhost:" + free.getLocalPort());
		new PPSMQRequestor(new JmsProducerConfig(), nowhere);
		nowhere.stop();
	}

	@Test(timeout = 20000)
	public void requestWaitsForMatchingReply() throws Exception {
		// The message has no correlation ID, yet its reply is matched, so request supplies one
		// that the service copies back.
		assertEquals("reply to a", body(requestor.request(requests, text("a"), 5000, false)));

		TextMessage own = text("b");
		// A caller's own correlation ID must be kept and must come back on the reply.
		own.setJMSCorrelationID("own");
		Message reply = requestor.request(requests, own, 5000, false);
		assertEquals("own", reply.getJMSCorrelationID());
		assertEquals("reply to b", body(reply));

		try {
			// After 200 ms with no consumer the call must end in a TimeoutException, not a null
			// reply.
			requestor.request(silent, text("c"), 200, false);
			fail();
		} catch (TimeoutException expected) {
		}
		// A negative timeout must still return the reply.
		assertEquals("reply to d", body(requestor.request(requests, text("d"), -1, false)));
	}

	@Test(timeout = 20000)
	public void requestWaitsForTimeToLive() throws Exception {
		// Without a timeout argument the producer's time to live sets the wait, and its default of
		// 0 must not end the wait at once.
		assertEquals("reply to z", body(requestor.request(requests, text("z"), false)));

		requestor.getMessageProducer().setTimeToLive(5000);
		assertEquals("reply to a", body(requestor.request(requests, text("a"), false)));

		requestor.getMessageProducer().setTimeToLive(200);
		long start = System.currentTimeMillis();
		try {
			requestor.request(silent, text("b"), false);
			fail();
		} catch (TimeoutException expected) {
		}
		// The 200 ms time to live must bound the wait well below 2 s.
		assertTrue(System.currentTimeMillis() - start < 2000);
	}

	@Test
	public void requestHandsRepliesToHandler() throws Exception {
		final BlockingQueue<Thread> threads = new LinkedBlockingQueue<Thread>();
		// The reply is waited for through the handler, not through a return value.
		requestor.request(requests, text("a"), new ReplyHandler() {
			public boolean handle(Message message) throws JMSException {
				threads.add(Thread.currentThread());
				return collect.handle(message);
			}
		}, 5000, false);
		Message reply = replies.poll(5, TimeUnit.SECONDS);
		assertEquals("reply to a", body(reply));
		// The handler queues its thread before collect queues the reply, so a plain poll finds it.
		// That thread must be a delivery thread, not the caller's.
		assertNotSame(Thread.currentThread(), threads.poll());
	}

	@Test
	public void registeredHandlerGetsReplies() throws Exception {
		TextMessage message = text("a");
		// The ID is set and the handler registered before sending, so the reply cannot arrive
		// before its handler is in place.
		message.setJMSCorrelationID("registered");
		requestor.populateHeaders(message);
		requestor.registerHandler("registered", collect, 5000);
		requestor.send(requests, message, false);
		assertEquals("reply to a", body(replies.poll(5, TimeUnit.SECONDS)));
	}

	@Test
	public void sendKeepsDeliverySettings() throws Exception {
		Queue oneWay = serviceSession.createQueue("oneWay");
		MessageConsumer consumer = serviceSession.createConsumer(oneWay);
		MessageProducer producer = requestor.getMessageProducer();
		// Settings on the shared producer must carry through a send that gives no time to live of
		// its own.
		producer.setTimeToLive(60000);
		producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		producer.setPriority(7);
		long start = System.currentTimeMillis();

		requestor.send(oneWay, text("a"), false);
		Message received = consumer.receive(5000);
		assertEquals(DeliveryMode.NON_PERSISTENT, received.getJMSDeliveryMode());
		assertEquals(7, received.getJMSPriority());
		assertTrue(received.getJMSTimestamp() >= start);
		// The expiration is the send timestamp plus the time to live, so a timestamp of 1000 gives
		// 61000.
		assertEquals(received.getJMSTimestamp() + 60000, received.getJMSExpiration());

		// An explicit time to live replaces only the expiry, and priority 7 stays.
		requestor.send(oneWay, text("b"), 30000);
		received = consumer.receive(5000);
		assertEquals(7, received.getJMSPriority());
		assertEquals(received.getJMSTimestamp() + 30000, received.getJMSExpiration());

		// Explicit mode, priority and time to live all override the producer, and a time to live
		// of 0 gives an expiration of 0, meaning the message never expires.
		requestor.send(oneWay, text("c"), DeliveryMode.PERSISTENT, 2, 0);
		received = consumer.receive(5000);
		assertEquals(DeliveryMode.PERSISTENT, received.getJMSDeliveryMode());
		assertEquals(2, received.getJMSPriority());
		assertEquals(0, received.getJMSExpiration());
		consumer.close();
	}

	@Test
	public void compressedSendReadsBackWhole() throws Exception {
		Queue compressed = serviceSession.createQueue("compressed");
		MessageConsumer consumer = serviceSession.createConsumer(compressed);
		// 1200 characters of repeated text give compression something to shrink; String.repeat
		// needs Java 11 or later.
		String content = "compress me ".repeat(100);
		requestor.send(compressed, text(content), true);
		Message received = consumer.receive(5000);
		assertTrue(((ActiveMQMessage) received).isCompressed());
		// The consumer must see the compressed flag and still read the original text.
		assertEquals(content, body(received));
		consumer.close();
	}

	@Test
	public void onMessageDispatchesByCorrelationID() throws Exception {
		ActiveMQTextMessage reply = new ActiveMQTextMessage();
		reply.setJMSCorrelationID("unknown");
		// A reply that no handler waits for must be dropped without an exception.
		requestor.onMessage(reply);

		// An array element serves as a counter that the anonymous handler can change.
		final int[] calls = { 0 };
		requestor.registerHandler("twice", new ReplyHandler() {
			public boolean handle(Message message) {
				return ++calls[0] == 2;
			}
		}, -1);
		reply.setJMSCorrelationID("twice");
		requestor.onMessage(reply);
		// The first call returned false, which keeps the handler registered; the true on the
		// second call removes it.
		assertNotNull(requestor.getRequestMap().get("twice"));
		requestor.onMessage(reply);
		assertNull(requestor.getRequestMap().get("twice"));
		assertEquals(2, calls[0]);

		final JMSException failure = new JMSException("bad reply");
		requestor.registerHandler("failing", new ReplyHandler() {
			public boolean handle(Message message) throws JMSException {
				throw failure;
			}
		}, -1);
		reply.setJMSCorrelationID("failing");
		try {
			requestor.onMessage(reply);
			fail();
		} catch (FailedToProcessResponse e) {
			// The handler's JMSException must be the cause, unchanged.
			assertSame(failure, e.getCause());
		}
	}

	@Test
	public void requestMapDropsExpiredEntries() throws Exception {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
		requestor.setRequestMap(new DefaultTimeoutMap(executor, 50));
		requestor.registerHandler("forever", collect, -1);
		requestor.registerHandler("later", collect, 60000);
		TextMessage message = text("a");
		try {
			requestor.request(silent, message, 100, false);
			fail();
		} catch (TimeoutException expected) {
		}
		// Purging every 50 ms, the map has run several purges within 300 ms, well past the request
		// entry's 100 ms, while the -1 and 60000 entries must survive.
		Thread.sleep(300);
		// request wrote its correlation ID onto the message, which is read back here to find the
		// entry.
		assertNull(requestor.getRequestMap().get(message.getJMSCorrelationID()));
		assertSame(collect, requestor.getRequestMap().get("forever"));
		assertSame(collect, requestor.getRequestMap().get("later"));
		// Stops the purge task so that the executor's thread does not outlive the test.
		executor.shutdownNow();
	}

	@Test
	public void connectionFailureRebuildsOnNextRequest() throws Exception {
		Connection connection = requestor.getConnection();
		Session session = requestor.getSession();
		// Stands in for a connection failure; afterwards no reply queue may have a listener.
		requestor.onException(new JMSException("broker gone"));
		assertEquals(0, replyQueuesListenedTo());

		assertEquals("reply to a", body(requestor.request(requests, text("a"), 5000, false)));
		// The next request must have built a new connection and session.
		assertNotSame(connection, requestor.getConnection());
		assertNotSame(session, requestor.getSession());
	}

	@Test
	public void closeReleasesAndLaterUseRebuilds() throws Exception {
		Session session = requestor.getSession();
		requestor.close();
		assertEquals(0, replyQueuesListenedTo());
		try {
			// The old session must refuse use once the requestor is closed.
			session.createTextMessage();
			fail();
		} catch (IllegalStateException expected) {
		}
		assertEquals("reply to a", body(requestor.request(requests, text("a"), 5000, false)));
		// Using the requestor again brings back exactly one reply listener.
		assertEquals(1, replyQueuesListenedTo());
	}

	@Test
	public void correlationIDsAreDistinctAcrossThreads() throws Exception {
		// Synchronized because four threads add to it at once; any repeated ID would leave the set
		// below 4000.
		final Set<String> ids = Collections.synchronizedSet(new HashSet<String>());
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread() {
				public void run() {
					for (int j = 0; j < 1000; j++)
						ids.add(requestor.createCorrelationID());
				}
			};
			threads[i].start();
		}
		for (Thread thread : threads)
			thread.join();
		assertEquals(4000, ids.size());
		for (String id : ids)
			assertTrue(id, id.matches("\\d+\\.\\d+"));
	}
}
