/*
 * Delivers published messages to matching subscribers. message decodes the payload to find a
 * target client id, then hands each registered subscription to publishMessage. publishMessage
 * turns the subscription's filter into a Perl5 pattern. On a match it writes a PUBLISH to the
 * subscriber's channel, taken from the shared ClientSessionEntity cache, first storing a copy when
 * QoS 2 applies. toMessage rebuilds messages from retained or will rows for MqttSubscribe and
 * MqttWillService.
 */
package cool.taomu.box.netty.mqtt.service;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import cool.taomu.box.crypto.Base64;
import cool.taomu.box.netty.mqtt.dao.entity.MqttRetainMessageEntity;
import cool.taomu.box.netty.mqtt.entity.ClientSessionEntity;
import cool.taomu.box.netty.mqtt.entity.MessageEntity;
import cool.taomu.box.netty.mqtt.entity.PublishEntity;
import cool.taomu.box.netty.mqtt.entity.TopicEntity;
import cool.taomu.box.netty.mqtt.extend.MqttUtils;
import cool.taomu.box.netty.mqtt.inter.ICache;
import cool.taomu.box.netty.mqtt.utils.ISerializationUtils;
import cool.taomu.box.storage.inter.IStorage;
import cool.taomu.box.task.dataentity.DataStructureEntity;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.inject.Named;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.oro.text.perl.Perl5Util;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttPublishService {

	private static final Logger LOG = LoggerFactory.getLogger(MqttPublishService.class);

	@Inject
	@Named("ClientSessionEntity")
	private ICache<Optional<ClientSessionEntity>> cache;

	@Inject
	private ISerializationUtils isu;

	@Inject
	private MqttSubscribeService subscribeService;

	/**
	 * Holds QoS 2 copies under the name "mqtt-qos2-message".
	 */
	@Inject
	private IStorage storage;

	public byte[] toBytes(MessageEntity message) {
		return isu.serialize(message);
	}

	/**
	 * A will or a retained message stored in mqtt_retain_message, as a message from its client. The
	 * column holds the payload's bytes as ISO-8859-1 text, one character a byte, so they come back whole.
	 */
	public MessageEntity toMessage(final MqttRetainMessageEntity stored) {
		final MessageEntity message = new MessageEntity();
		message.setSenderId(stored.getClientId());
		message.setTopic(stored.getTopic());
		message.setPayload(stored.getMessage().getBytes(StandardCharsets.ISO_8859_1));
		return message;
	}

	public void message(final MessageEntity senderMessage) {
		LOG.debug("推送消息");
		final ArrayList<TopicEntity> subscribes = this.subscribeService.get();
		try {
			final byte[] payload = senderMessage.getPayload();
			// The payload must be Base64 text of a serialized DataStructureEntity; if decoding or
			// deserializing fails, this is logged and nothing is sent. Subscribers still get the
			// original payload bytes, not the decoded ones.
			final byte[] msg = new Base64(payload).decode();
			final DataStructureEntity messageEntity = this.isu.deserialize(msg);
			final Consumer<TopicEntity> consumer = (TopicEntity it) -> {

				// A client id of "ALL" targets every subscription; otherwise only subscriptions
				// with the same client id, and publishMessage still checks the topic.
				final boolean isAll = messageEntity.getClientId().equals("ALL");
				if (isAll) {
					publishMessage(it, senderMessage);
				} else {
					final boolean isSameClient = it.getClientId().equals(messageEntity.getClientId());
					if (isSameClient) {
						publishMessage(it, senderMessage);
					}
				}
			};
			IterableExtensions.<TopicEntity>filterNull(subscribes).forEach(consumer);
		} catch (final Throwable _t) {
			if (_t instanceof Exception) {
				final Exception ex = (Exception) _t;
				MqttPublishService.LOG.info("序列化错误:{}", ex.getMessage());
			} else {
				throw Exceptions.sneakyThrow(_t);
			}
		}
	}

	public void publishMessage(final TopicEntity topic, final MessageEntity senderMessage) {
		try {
			final Perl5Util p5 = new Perl5Util();
			// The whole topic must match: `+` stands for one level of any characters, `#` for all below.
			final String subTopicName = topic.getName().replace("/+", "/[^/]+").replace("/#",
					"/.*").replace("/", "\\/");
			// For example a/+/c becomes ^a\/[^\/]+\/c$ and matches a/b/c but not a/b/x/c; a/#
			// becomes ^a\/.*$ and matches a/ and a/x/y but not a.
			final boolean matched = p5.match(("/^" + subTopicName) + "$/", senderMessage.getTopic());
			if (matched) {
				MqttPublishService.LOG.info("发送者id : {},  Topic : {}", senderMessage.getSenderId(),
						senderMessage.getTopic());
				// This level, from MqttUtils.getQos given the publisher's and subscription's QoS,
				// is also the outgoing PUBLISH's QoS.
				final int minQos = MqttUtils.getQos(senderMessage.getQos(), topic.getQos());
				if ((minQos == MqttQoS.EXACTLY_ONCE.value())) {
					// At QoS 2 a serialized copy is stored before sending, under key
					// subscriberId#msgId, e.g. dev1#42; the sender channel is set on the clone
					// after cloning.
					final MessageEntity cloneMsg = SerializationUtils.<MessageEntity>clone(senderMessage);
					cloneMsg.setSenderChannel(senderMessage.getSenderChannel());
					this.storage.put("mqtt-qos2-message", topic.getClientId() + "#" + senderMessage.getMsgId(), this.toBytes(cloneMsg));
				}
				// Optional.get throws when no session is cached for the subscriber; that is logged
				// at debug and this subscriber is skipped.
				final ClientSessionEntity clientSession = this.cache.get(topic.getClientId()).get();
				MqttPublishService.LOG.info("clientSession is not null {}", Boolean.valueOf((clientSession != null)));
				final int generatedId = clientSession.generateMessageId();
				// The QoS 2 relay answers each side with the id it received, so it keeps the publisher's id.
				final Integer msgId = Integer.valueOf(minQos == MqttQoS.EXACTLY_ONCE.value() ? senderMessage.getMsgId() : generatedId);
				MqttPublishService.LOG.info("订阅者id : {},  Topic : {}, 发送内容长度： {} messageId : {}",
						topic.getClientId(), topic.getName(),
						Integer.valueOf(senderMessage.getPayload().length), msgId);
				final MqttQoS qos = MqttQoS.valueOf(minQos);
				final String name = senderMessage.getTopic();
				final byte[] payload = senderMessage.getPayload();
				final PublishEntity entity = new PublishEntity(qos, name, msgId, payload, false);
				clientSession.getCtx().writeAndFlush(this.response(entity));
			}
		} catch (final Throwable _t) {
			if (_t instanceof Exception) {
				final Exception ex = (Exception) _t;
				MqttPublishService.LOG.debug("publishMessage 方法出现错误 : ", ex);
			} else {
				throw Exceptions.sneakyThrow(_t);
			}
		}
	}

	/**
	 * Builds the PUBLISH with retain off and remaining length 0, which Netty's encoder replaces
	 * with the real size. A null payload becomes an empty buffer; otherwise the array is wrapped
	 * without copying.
	 */
	private MqttPublishMessage response(final PublishEntity entity) {
		MqttPublishService.LOG.debug("------<>{}", entity);
		final Boolean dup = entity.getDup();
		final MqttQoS qos = entity.getQos();
		final MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBLISH, dup.booleanValue(), qos, false, 0);
		final String topicName = entity.getTopicName();
		final Integer messageId = entity.getMessageId();
		final MqttPublishVariableHeader varHeader = new MqttPublishVariableHeader(topicName, messageId);
		ByteBuf heapBuf = null;
		final byte[] payload = entity.getPayload();
		if (payload == null) {
			heapBuf = Unpooled.EMPTY_BUFFER;
		} else {
			try {
				heapBuf = Unpooled.wrappedBuffer(entity.getPayload());
			} catch (final Throwable _t) {
				// After an IllegalArgumentException the stack trace is printed and heapBuf stays
				// null when the message is built.
				if (_t instanceof IllegalArgumentException) {
					final IllegalArgumentException e = (IllegalArgumentException) _t;
					e.printStackTrace();
				} else {
					throw Exceptions.sneakyThrow(_t);
				}
			}
		}
		return new MqttPublishMessage(header, varHeader, heapBuf);
	}

}
