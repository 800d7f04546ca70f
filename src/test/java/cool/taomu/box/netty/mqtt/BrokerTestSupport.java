package cool.taomu.box.netty.mqtt;

import cool.taomu.box.task.dataentity.DataStructureEntity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Assert;
import org.junit.BeforeClass;

/**
 * Starts the broker once for the test JVM, as its README command does, on a free port, and talks to
 * it with real clients and its own database settings.
 */
public abstract class BrokerTestSupport {

	protected static int port;

	/** Whether the database and the LMDB store were open when the broker first listened. */
	protected static boolean storesOpenAtStart;

	@BeforeClass
	public static synchronized void startBroker() throws Exception {
		if (port != 0) {
			return;
		}
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final Thread broker = new Thread(() -> {
			try {
				NettyMqttServer.main(new String[] { String.valueOf(port) });
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		broker.setDaemon(true);
		broker.start();
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				break;
			} catch (final IOException e) {
				if (i > 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		storesOpenAtStart = new File("mqtt.lock.db").isFile() && new File("data.mdb").isFile();
	}

	protected static Connection db() throws Exception {
		final Properties jdbc = new Properties();
		try (InputStream in = BrokerTestSupport.class.getClassLoader().getResourceAsStream("mybatis.properties")) {
			jdbc.load(in);
		}
		return DriverManager.getConnection(jdbc.getProperty("JDBC.url"), jdbc.getProperty("JDBC.username"),
				jdbc.getProperty("JDBC.password"));
	}

	/** The first column of the first row, or null when there is none. */
	protected static String query(final String sql, final String clientId) throws Exception {
		try (Connection connection = db(); PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, clientId);
			try (ResultSet rows = statement.executeQuery()) {
				return rows.next() ? rows.getString(1) : null;
			}
		}
	}

	protected static String onLine(final String clientId) throws Exception {
		return query("select onLine from mqtt_user where clientId=?", clientId);
	}

	/** Waits until the query gives the expected value. */
	protected static void await(final String expected, final String sql, final String clientId) throws Exception {
		for (int i = 0; i < 100 && !expected.equals(query(sql, clientId)); i++) {
			Thread.sleep(50);
		}
		Assert.assertEquals(expected, query(sql, clientId));
	}

	/** A new client id with a mqtt_user row, offline. */
	protected static String user() throws Exception {
		final String clientId = unique("c");
		try (Connection connection = db();
				PreparedStatement statement = connection.prepareStatement("insert into mqtt_user(uuid,clientId) values(?,?)")) {
			statement.setString(1, UUID.randomUUID().toString());
			statement.setString(2, clientId);
			statement.executeUpdate();
		}
		return clientId;
	}

	protected static String unique(final String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}

	/** A payload that the broker routes: the Base64 text of a serialized DataStructureEntity. */
	protected static byte[] payload(final String clientId) {
		final DataStructureEntity entity = new DataStructureEntity();
		entity.setClientId(clientId);
		return Base64.getEncoder().encode(SerializationUtils.serialize(entity));
	}

	protected static MqttConnectOptions options() {
		final MqttConnectOptions options = new MqttConnectOptions();
		options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
		return options;
	}

	protected static MqttClient client(final String clientId) throws MqttException {
		final MqttClient client = new MqttClient("tcp://localhost:" + port, clientId, new MemoryPersistence());
		client.setTimeToWait(5000);
		return client;
	}

	protected static MqttClient connect(final String clientId) throws MqttException {
		final MqttClient client = client(clientId);
		client.connect(options());
		return client;
	}

	/**
	 * Subscribes and gives the queue that the messages of the filter arrive in, with any message that
	 * the broker sends the client on none of its filters, which Paho would otherwise drop.
	 */
	protected static BlockingQueue<MqttMessage> subscribe(final MqttClient client, final String filter, final int qos)
			throws MqttException {
		final BlockingQueue<MqttMessage> queue = new LinkedBlockingQueue<>();
		client.setCallback(new MqttCallback() {
			@Override
			public void messageArrived(final String topic, final MqttMessage message) {
				queue.add(message);
			}

			@Override
			public void connectionLost(final Throwable cause) {
			}

			@Override
			public void deliveryComplete(final IMqttDeliveryToken token) {
			}
		});
		client.subscribe(filter, qos, (topic, message) -> queue.add(message));
		return queue;
	}

	protected static MqttMessage next(final BlockingQueue<MqttMessage> queue) throws InterruptedException {
		final MqttMessage message = queue.poll(5, TimeUnit.SECONDS);
		Assert.assertNotNull("no message arrived", message);
		return message;
	}

	/** Sends a CONNECT by hand, as a client that Paho can't be made to act as. */
	protected static Socket rawConnect(final int level, final String clientId, final int keepAlive, final String willTopic,
			final byte[] will) throws IOException {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(body);
		out.writeUTF("MQTT");
		out.write(level);
		out.write(will == null ? 0x02 : 0x06);
		out.writeShort(keepAlive);
		if (level == 5) {
			out.write(0);
		}
		out.writeUTF(clientId);
		if (will != null) {
			out.writeUTF(willTopic);
			out.writeShort(will.length);
			out.write(will);
		}
		final Socket socket = new Socket("localhost", port);
		socket.setSoTimeout(5000);
		final OutputStream os = socket.getOutputStream();
		os.write(0x10);
		int length = body.size();
		do {
			os.write(length > 127 ? length & 0x7f | 0x80 : length);
			length >>= 7;
		} while (length > 0);
		body.writeTo(os);
		return socket;
	}

	/** Reads the CONNACK and gives its return code. */
	protected static int connAck(final Socket socket) throws IOException {
		final byte[] connAck = new byte[4];
		new DataInputStream(socket.getInputStream()).readFully(connAck);
		Assert.assertEquals(0x20, connAck[0]);
		return connAck[3];
	}
}
