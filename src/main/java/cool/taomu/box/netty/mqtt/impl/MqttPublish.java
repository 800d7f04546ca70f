/*
 * Turns a decoded PUBLISH into a MessageEntity carrying the sender channel, client id, packet id,
 * QoS, topic, dup and retain flags and the payload. If retain is set, it first stores the message
 * for its topic. Then it hands the entity to the publish service and, at QoS 1 only, sends the
 * PUBACK afterwards. The decoded message is released on every exit path.
 */
package cool.taomu.box.netty.mqtt.impl;

import com.google.inject.Inject;

import cool.taomu.box.netty.mqtt.dao.MqttRetainMessageDao;
import cool.taomu.box.netty.mqtt.dao.entity.MqttRetainMessageEntity;
import cool.taomu.box.netty.mqtt.entity.MessageEntity;
import cool.taomu.box.netty.mqtt.extend.MqttUtils;
import cool.taomu.box.netty.mqtt.inter.INettyMqtt;
import cool.taomu.box.netty.mqtt.service.MqttPublishService;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each PUBLISH on to MqttPublishService.message, and answers QoS 1 with a PUBACK of the
 * packet id. A PUBLISH with the retain flag replaces the message retained for its topic.
 */
public class MqttPublish implements INettyMqtt {

	private static final Logger LOG = LoggerFactory.getLogger(MqttPublish.class);

	@Inject
	private MqttPublishService publishService;

	@Inject
	private MqttRetainMessageDao dao;

	@Override
	public void request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
		// Any other message type is ignored with no reply.
		if (!(mqttMessage instanceof MqttPublishMessage)) {
			return;
		}
		final MqttPublishMessage publish = (MqttPublishMessage) mqttMessage;
		try {
			final String clientId = MqttUtils.getClientId(ctx.channel());
			final int packetId = publish.variableHeader().packetId();
			final MqttQoS qos = publish.fixedHeader().qosLevel();
			LOG.info("执行了MQTT Publish 命令 : {} messageId : {}", clientId, packetId);
			final MessageEntity message = new MessageEntity();
			message.setSenderChannel(ctx.channel());
			message.setSenderId(clientId);
			message.setMsgId(packetId);
			message.setQos(qos.value());
			message.setTopic(publish.variableHeader().topicName());
			message.setDup(publish.fixedHeader().isDup());
			message.setRetain(publish.fixedHeader().isRetain());
			message.setPayload(publish.payload());
			// The retained row is written before the message is handed on, so it is already in
			// place when delivery starts.
			if (message.isRetain()) {
				final MqttRetainMessageEntity retained = new MqttRetainMessageEntity();
				retained.setUuid(UUID.randomUUID().toString());
				retained.setClientId(clientId);
				// ISO-8859-1 maps each byte to one char and back, so any binary payload survives
				// as text; for example, the bytes 77 FF FE become three chars that give the same
				// three bytes again.
				retained.setMessage(new String(message.getPayload(), StandardCharsets.ISO_8859_1));
				retained.setTopic(message.getTopic());
				retained.setRetain("1");
				// Deleting before inserting leaves one retained row per topic, so a later
				// subscriber gets only the newest one.
				this.dao.deleteByTopic(message.getTopic(), "1");
				this.dao.insert(retained);
			}
			this.publishService.message(message);
			// For example, a QoS 1 PUBLISH with packet id 7 gets a PUBACK with id 7; QoS 0 and QoS
			// 2 get nothing here.
			if (qos == MqttQoS.AT_LEAST_ONCE) {
				final MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
				ctx.writeAndFlush(new MqttPubAckMessage(header, MqttMessageIdVariableHeader.from(packetId)));
			}
		} finally {
			// The decoded message is reference-counted; releasing it in finally balances the count
			// even when storing or handing on throws.
			publish.release();
		}
	}
}
