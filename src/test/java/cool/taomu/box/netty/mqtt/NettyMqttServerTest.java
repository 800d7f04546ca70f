/*
 * Runs the broker through real Paho clients and hand-built sockets, and checks its replies, its
 * database rows and its LMDB store. Every test makes fresh client ids and topics with user and
 * unique, so tests sharing the one broker don't see each other's data. Waits poll the database or
 * store because the broker writes them after it replies.
 */
package cool.taomu.box.netty.mqtt;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Assert;
import org.junit.Test;
import org.lmdbjava.ByteArrayProxy;
import org.lmdbjava.Dbi;
import org.lmdbjava.EnvFlags;
import org.lmdbjava.Env;
import org.lmdbjava.Txn;

/**
 * The broker's work, through the real server and real clients.
 */
public class NettyMqttServerTest extends BrokerTestSupport {

	@Test
	public void startListensWithDatabaseAndStoreOpen() throws Exception {
		// Set once in startBroker, when the port first accepted a connection.
		Assert.assertTrue(storesOpenAtStart);
		for (final String table : new String[] { "mqtt_user", "mqtt_session", "mqtt_retain_message" }) {
			// count(*) always gives a row, so a non-null result shows the table exists; the "? is
			// null" clause gives query its one parameter.
			Assert.assertNotNull(query("select count(*) from " + table + " where ? is null", null));
		}
	}

	@Test
	public void connectAcceptsAnOfflineUserAndMarksItOnline() throws Exception {
		final String clientId = user();
		final MqttClient client = client(clientId);
		final MqttConnectOptions options = options();
		// The bytes FF and FE are not valid UTF-8, so only a byte-for-byte store passes the check
		// below.
		final byte[] will = { 'w', (byte) 0xff, (byte) 0xfe };
		options.setWill("will/binary", will, 0, false);
		client.connect(options);
		Assert.assertTrue(client.isConnected());
		Assert.assertEquals("1", onLine(clientId));
		// The stored will gives back its bytes whole, as toMessage reads them.
		final String stored = query("select message from mqtt_retain_message where clientId=?", clientId);
		Assert.assertArrayEquals(will, stored.getBytes(StandardCharsets.ISO_8859_1));
		client.disconnect();
	}

	@Test
	public void connectRefusesUnknownOnlineIdsAndOtherVersions() throws Exception {
		try {
			// An id with no mqtt_user row is refused with CONNACK code 2, which Paho reports as an
			// invalid client id.
			client(unique("unknown")).connect(options());
			Assert.fail("an unknown id was accepted");
		} catch (final MqttException e) {
			Assert.assertEquals(MqttException.REASON_CODE_INVALID_CLIENT_ID, e.getReasonCode());
		}
		final String clientId = user();
		final MqttClient first = connect(clientId);
		try {
			// The same id while the first is online is refused the same way, and the first
			// connection stays up.
			client(clientId).connect(options());
			Assert.fail("an id already online was accepted");
		} catch (final MqttException e) {
			Assert.assertEquals(MqttException.REASON_CODE_INVALID_CLIENT_ID, e.getReasonCode());
		}
		Assert.assertTrue(first.isConnected());
		first.disconnect();
		// A hand-built CONNECT with protocol level 5, which the Paho v3 client can't send, gets
		// CONNACK code 1, unacceptable protocol version.
		try (Socket socket = rawConnect(5, user(), 60, null, null)) {
			Assert.assertEquals(1, connAck(socket));
		}
	}

	@Test
	public void connectTellsWhetherAKeptSessionIsPresent() throws Exception {
		final String clientId = user();
		final MqttClient client = client(clientId);
		final MqttConnectOptions options = options();
		options.setCleanSession(false);
		// The first connect without a clean session finds nothing stored.
		Assert.assertFalse(client.connectWithResult(options).getSessionPresent());
		client.disconnect();
		// Waits until the id is offline, because a reconnect while it is still online would be
		// refused.
		await("0", "select onLine from mqtt_user where clientId=?", clientId);
		Assert.assertTrue(client.connectWithResult(options).getSessionPresent());
		client.disconnect();
	}

	@Test
	public void pingGetsPingResp() throws Exception {
		try (Socket socket = rawConnect(4, user(), 60, null, null)) {
			Assert.assertEquals(0, connAck(socket));
			// The bytes C0 00 are a PINGREQ with remaining length 0.
			socket.getOutputStream().write(new byte[] { (byte) 0xC0, 0 });
			final byte[] pingResp = new byte[2];
			new DataInputStream(socket.getInputStream()).readFully(pingResp);
			Assert.assertArrayEquals(new byte[] { (byte) 0xD0, 0 }, pingResp);
		}
	}

	@Test
	public void subscribeAcksTheQosAndRegistersOnceAClientAndFilter() throws Exception {
		final String topic = unique("sub/t");
		final MqttClient subscriber = connect(user());
		// A filter that registerTopics' pattern refuses is answered with the failure code 0x80.
		final IMqttToken token = subscriber.subscribeWithResponse(new String[] { topic, topic + "/two", topic + "/a/+" },
				new int[] { 1, 2, 1 });
		Assert.assertArrayEquals(new int[] { 1, 2, 0x80 }, token.getGrantedQos());
		// Subscribing again to the first filter at QoS 1 replaces its registration; if it added a
		// second one, each publish would arrive twice and the queue would not end up empty.
		final BlockingQueue<MqttMessage> messages = subscribe(subscriber, topic, 1);
		final MqttClient publisher = connect(user());
		publisher.publish(topic, payload("ALL"), 1, false);
		// A payload that isn't a serialized entity is not delivered, so only two messages arrive.
		publisher.publish(topic, "not an entity".getBytes(), 1, false);
		publisher.publish(topic, payload("ALL"), 0, false);
		Assert.assertEquals(1, next(messages).getQos());
		// The QoS 0 publish is delivered at QoS 0, the lower of the publish and subscription
		// levels.
		Assert.assertEquals(0, next(messages).getQos());
		Assert.assertTrue(messages.isEmpty());
		subscriber.disconnect();
		publisher.disconnect();
	}

	@Test
	public void publishReachesMatchingNamedSubscribersAtTheLowerQos() throws Exception {
		final String topic = unique("pub");
		final String firstId = user();
		final MqttClient first = connect(firstId);
		final BlockingQueue<MqttMessage> atOne = subscribe(first, topic + "/+", 1);
		final MqttClient second = connect(user());
		final BlockingQueue<MqttMessage> atZero = subscribe(second, topic + "/#", 0);
		final MqttClient publisher = connect(user());
		// Addressed to firstId, so it reaches first and not second, even though both filters match
		// topic/a.
		publisher.publish(topic + "/a", payload(firstId), 1, false);
		// A filter matches the whole topic, not a part of it.
		publisher.publish("x" + topic + "/a", payload("ALL"), 1, false);
		// Matches only the /# filter, so second gets it at QoS 0, the lower of 1 and 0; it is
		// therefore the first message in atZero.
		publisher.publish(topic + "/a/b", payload("ALL"), 1, false);
		// The + filter matches one level, so b_1 reaches first as its second message.
		publisher.publish(topic + "/b_1", payload(firstId), 1, false);
		final MqttMessage named = next(atOne);
		Assert.assertArrayEquals(payload(firstId), named.getPayload());
		Assert.assertEquals(1, named.getQos());
		Assert.assertArrayEquals(payload(firstId), next(atOne).getPayload());
		final MqttMessage toAll = next(atZero);
		Assert.assertArrayEquals(payload("ALL"), toAll.getPayload());
		Assert.assertEquals(0, toAll.getQos());
		first.disconnect();
		second.disconnect();
		publisher.disconnect();
	}

	@Test
	public void subscriberAcksAreStoredFromTheFirst() throws Exception {
		final String topic = unique("ack/t");
		final String subscriberId = user();
		final MqttClient subscriber = connect(subscriberId);
		final BlockingQueue<MqttMessage> messages = subscribe(subscriber, topic, 1);
		final MqttClient publisher = connect(user());
		publisher.publish(topic, payload("ALL"), 1, false);
		publisher.publish(topic, payload("ALL"), 1, false);
		// The two ids the broker gave out for the two deliveries to this subscriber.
		final Set<Integer> ids = Set.of(next(messages).getId(), next(messages).getId());
		// Polls for up to about five seconds until the store holds the same two ids, the first
		// included.
		for (int i = 0; i < 100 && !ids.equals(acks(subscriberId)); i++) {
			Thread.sleep(50);
		}
		Assert.assertEquals(ids, acks(subscriberId));
		subscriber.disconnect();
		publisher.disconnect();
	}

	/** The ids stored for a client's PUBACKs, read from the broker's LMDB store without its locks. */
	private static Set<Integer> acks(final String clientId) {
		// Opens the store in the working directory read-only and without locks, with a 1 GiB map
		// (1024 << 20 bytes) and room for one named database.
		try (Env<byte[]> env = Env.create(ByteArrayProxy.PROXY_BA).setMapSize(1024L << 20).setMaxDbs(1)
				.open(new File("."), EnvFlags.MDB_RDONLY_ENV, EnvFlags.MDB_NOLOCK)) {
			final Dbi<byte[]> dbi = env.openDbi("box");
			try (Txn<byte[]> txn = env.txnRead()) {
				final byte[] stored = dbi.get(txn, ("mqtt-message:" + clientId).getBytes(StandardCharsets.UTF_8));
				// A missing key means no acks were stored yet and gives an empty set.
				return stored == null ? Set.of() : SerializationUtils.deserialize(stored);
			}
		}
	}

	@Test
	public void qosTwoExchangeCompletesEndToEnd() throws Exception {
		final String topic = unique("qos/t");
		final MqttClient subscriber = connect(user());
		final BlockingQueue<MqttMessage> messages = subscribe(subscriber, topic, 2);
		final MqttClient publisher = connect(user());
		// Returns once the PUBCOMP arrives, and throws when it doesn't in time.
		publisher.publish(topic, payload("ALL"), 2, false);
		final MqttMessage message = next(messages);
		// QoS 2 on both sides, so the message arrives at QoS 2.
		Assert.assertEquals(2, message.getQos());
		Assert.assertArrayEquals(payload("ALL"), message.getPayload());
		subscriber.disconnect();
		publisher.disconnect();
	}

	@Test
	public void lostConnectionPublishesTheWillAndFreesTheId() throws Exception {
		final String topic = unique("will/t");
		final MqttClient subscriber = connect(user());
		final BlockingQueue<MqttMessage> messages = subscribe(subscriber, topic, 0);
		final String clientId = user();
		// A keep-alive of 1 second and a will on the subscriber's topic, sent by hand so the
		// client sends no pings afterwards.
		try (Socket silent = rawConnect(4, clientId, 1, topic, payload("ALL"))) {
			Assert.assertEquals(0, connAck(silent));
			// Silent past 1.5 times its keep-alive, the connection is closed by the broker.
			Assert.assertEquals(-1, silent.getInputStream().read());
		}
		// The will is published to the subscriber once the broker drops the connection.
		Assert.assertArrayEquals(payload("ALL"), next(messages).getPayload());
		await("0", "select onLine from mqtt_user where clientId=?", clientId);
		// The will row is gone after being published.
		await("0", "select count(*) from mqtt_retain_message where clientId=?", clientId);
		// Connecting again succeeds only if the id was freed.
		connect(clientId).disconnect();
		subscriber.disconnect();
	}

	@Test
	public void disconnectDiscardsTheStoredWill() throws Exception {
		final String topic = unique("will/t");
		final String subscriberId = user();
		final MqttClient subscriber = connect(subscriberId);
		final BlockingQueue<MqttMessage> messages = subscribe(subscriber, topic, 0);
		final String clientId = user();
		final MqttClient client = client(clientId);
		final MqttConnectOptions options = options();
		options.setWill(topic, payload("ALL"), 0, false);
		client.connect(options);
		// While connected, the will is stored with its will column set to "1".
		Assert.assertEquals("1", query("select will from mqtt_retain_message where clientId=?", clientId));
		client.disconnect();
		// After a normal disconnect the row is removed.
		await("0", "select count(*) from mqtt_retain_message where clientId=?", clientId);
		// The first message to arrive is this one, which shows that the will was never published.
		connect(user()).publish(topic, payload(subscriberId), 0, false);
		Assert.assertArrayEquals(payload(subscriberId), next(messages).getPayload());
		subscriber.disconnect();
	}

	@Test
	public void laterSubscriberGetsOnlyTheLastRetainedMessage() throws Exception {
		final String topic = unique("retain/t");
		final String subscriberId = user();
		final MqttClient publisher = connect(user());
		publisher.publish(topic, payload("ALL"), 1, true);
		// Replaces the retained message sent just before it.
		publisher.publish(topic, payload(subscriberId), 1, true);
		final MqttClient subscriber = connect(subscriberId);
		final BlockingQueue<MqttMessage> messages = subscribe(subscriber, topic, 0);
		// A later subscriber gets only the newest retained message.
		Assert.assertArrayEquals(payload(subscriberId), next(messages).getPayload());
		// A live publish after the retained one arrives next, in order.
		publisher.publish(topic, payload(subscriberId), 0, false);
		Assert.assertArrayEquals(payload(subscriberId), next(messages).getPayload());
		subscriber.disconnect();
		publisher.disconnect();
	}

	@Test
	public void unsubscribeEndsDeliveriesOnTheFilter() throws Exception {
		final String topic = unique("unsub");
		final String subscriberId = user();
		final MqttClient subscriber = connect(subscriberId);
		subscriber.subscribe(topic + "/x", 0);
		// Paho hands whatever still arrives on topic/x to this listener too.
		final BlockingQueue<MqttMessage> messages = subscribe(subscriber, topic + "/#", 0);
		// From now on topic/x is covered only by the /# registration.
		subscriber.unsubscribe(topic + "/x");
		final MqttClient publisher = connect(user());
		publisher.publish(topic + "/x", payload("ALL"), 0, false);
		publisher.publish(topic + "/y", payload(subscriberId), 0, false);
		// The topic/x message arrives once, through /#, because the next one is the topic/y
		// message.
		Assert.assertArrayEquals(payload("ALL"), next(messages).getPayload());
		Assert.assertArrayEquals(payload(subscriberId), next(messages).getPayload());
		subscriber.disconnect();
		publisher.disconnect();
	}

	@Test
	public void disconnectClosesAndLetsTheIdConnectAgain() throws Exception {
		final String clientId = user();
		final MqttClient client = connect(clientId);
		// Disconnect closes the channel, and the id is then marked offline.
		client.disconnect();
		await("0", "select onLine from mqtt_user where clientId=?", clientId);
		// Succeeds only because the id is offline again; an online id would be refused.
		final MqttClient again = connect(clientId);
		Assert.assertTrue(again.isConnected());
		again.disconnect();
	}

}
