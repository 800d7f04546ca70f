/*
 * Saves and sends MQTT will messages. store copies the will from a CONNECT packet into the
 * retain-message table as a row with will set to "1". push later sends each row returned for a
 * client through MqttPublishService.message, then deletes the client's rows.
 */
package cool.taomu.box.netty.mqtt.service;

import com.google.inject.Inject;

import cool.taomu.box.netty.mqtt.dao.MqttRetainMessageDao;
import cool.taomu.box.netty.mqtt.dao.entity.MqttRetainMessageEntity;
import cool.taomu.box.netty.mqtt.entity.MessageEntity;
import cool.taomu.box.netty.mqtt.utils.ISerializationUtils;
import cool.taomu.box.storage.inter.IStorage;

import io.netty.handler.codec.mqtt.MqttConnectMessage;

import java.util.UUID;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttWillService {

	private static final Logger LOG = LoggerFactory.getLogger(MqttWillService.class);

	@Inject
	private IStorage storage;

	@Inject
	private ISerializationUtils isu;

	@Inject
	private MqttRetainMessageDao dao;

	@Inject
	private MqttPublishService publishService;

	public byte[] toBytes(MessageEntity message) {
		return isu.serialize(message);
	}

	public void store(final MqttConnectMessage connectMessage, final String clientId) {
		final boolean willFlag = connectMessage.variableHeader().isWillFlag();
		if (willFlag) {
			LOG.info("保存遗嘱消息 ： clientId:{}", clientId);
			final MessageEntity will = new MessageEntity();
			will.setSenderId(clientId);
			will.setRetain(connectMessage.variableHeader().isWillRetain());
			will.setQos(connectMessage.variableHeader().willQos());
			will.setTopic(connectMessage.payload().willTopic());
			will.setPayload(connectMessage.payload().willMessageInBytes());
			this.saveWill(will);
		}
	}

	private void saveWill(final MessageEntity will) {
		try {
			final MqttRetainMessageEntity entity = new MqttRetainMessageEntity();
			entity.setUuid(UUID.randomUUID().toString());
			entity.setClientId(will.getSenderId());
			final byte[] payload = will.getPayload();
			// Each byte becomes one ISO-8859-1 character, which toMessage turns back into the same
			// bytes; the encoding exception the constructor declares is rethrown unchecked.
			final String message = new String(payload, "ISO-8859-1");
			entity.setMessage(message);
			entity.setTopic(will.getTopic());
			entity.setWill("1");
			dao.insert(entity);
		} catch (final Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	/**
	 * 推送遗嘱
	 * @param clientId
	 */
	public void push(String clientId) {
		// Each row goes through message, which expects its payload to be Base64 of a serialized
		// DataStructureEntity and only logs when it is not.
		for (final MqttRetainMessageEntity entity : this.dao.selectByClientId(clientId, "1")) {
			LOG.info("推送遗嘱消息 ： clientId:{}", clientId);
			this.publishService.message(this.publishService.toMessage(entity));
		}
		// Deletion runs even if delivery failed, since message catches its exceptions.
		this.dao.deleteByClientId(clientId, "1");
	}

}
