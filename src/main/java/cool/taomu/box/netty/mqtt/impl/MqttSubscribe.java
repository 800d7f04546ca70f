/*
 * Handles MQTT SUBSCRIBE packets. request passes the requested filters to registerTopics, which
 * checks each one against a pattern, registers the accepted ones with MqttSubscribeService and
 * replays stored retained messages to them. request then answers with a SUBACK that lists one
 * granted QoS or failure code per filter, in request order. Exceptions while handling are logged
 * at debug, and no SUBACK is sent.
 */
package cool.taomu.box.netty.mqtt.impl;

import com.google.inject.Inject;

import cool.taomu.box.netty.mqtt.dao.MqttRetainMessageDao;
import cool.taomu.box.netty.mqtt.entity.MessageEntity;
import cool.taomu.box.netty.mqtt.entity.TopicEntity;
import cool.taomu.box.netty.mqtt.extend.MqttUtils;
import cool.taomu.box.netty.mqtt.inter.INettyMqtt;
import cool.taomu.box.netty.mqtt.service.MqttPublishService;
import cool.taomu.box.netty.mqtt.service.MqttSubscribeService;
import cool.taomu.box.netty.mqtt.utils.ISerializationUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.oro.text.perl.Perl5Util;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttSubscribe implements INettyMqtt {

	private static final Logger LOG = LoggerFactory.getLogger(MqttSubscribe.class);

	@Inject
	private ISerializationUtils isu;

	@Inject
	private MqttPublishService publish;

	@Inject
	private MqttSubscribeService subscribeService;

	@Inject
	private MqttRetainMessageDao retainDao;

	public byte[] toBytes(TopicEntity topic) {
		return isu.serialize(topic);
	}

	@Override
	public void request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
		if (!(mqttMessage instanceof MqttSubscribeMessage)) {
			return;
		}
		String clientId = MqttUtils.getClientId(ctx.channel());
		// When the channel has no client id yet, it waits 100 ms once and reads it again, so the
		// id can still be null; an interrupt during the wait is rethrown unchecked.
		if (clientId == null) {
			try {
				Thread.sleep(100);
				clientId = MqttUtils.getClientId(ctx.channel());
			} catch (InterruptedException e) {
				throw Exceptions.sneakyThrow(e);
			}
		}
		LOG.info("执行了MQTT Subscribe 命令 : " + clientId);
		try {
			MqttSubscribeMessage subscribeMessage = (MqttSubscribeMessage) mqttMessage;
			int messageId = subscribeMessage.variableHeader().messageId();
			// registerTopics returns one entry per requested filter, in order, so the SUBACK codes
			// line up with what the client sent.
			ArrayList<TopicEntity> validTopicList = registerTopics(ctx, subscribeMessage.payload().topicSubscriptions());
			synchronized (validTopicList) {
				// Every filter yields an entry, so the list is empty only when the request named
				// no filters, and then no SUBACK goes out.
				if (validTopicList == null || validTopicList.size() == 0) {
					LOG.info(String.format("Valid all subscribe topic failure,messageId:%s", messageId));
					return;
				}
				// Remaining length is given as 0 because Netty's MQTT encoder works out the real
				// size when writing.
				MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.SUBACK, false, MqttQoS.AT_MOST_ONCE, false,
						0);
				MqttMessageIdVariableHeader var = MqttMessageIdVariableHeader.from(messageId);
				List<Integer> topicQos = getTopicQos(validTopicList);
				MqttSubAckPayload subAckPayload = new MqttSubAckPayload(topicQos);
				MqttSubAckMessage subAckMessage = new MqttSubAckMessage(header, var, subAckPayload);
				ctx.writeAndFlush(subAckMessage);
			}
		} catch (Exception e) {
			LOG.debug("subscribe requst exception:", e);
		}
	}

	public List<Integer> getTopicQos(List<TopicEntity> topics) {
		int size = topics.size();
		ArrayList<Integer> qoss = new ArrayList<>(size);
		for (final TopicEntity topic : topics) {
			qoss.add(topic.getQos());
		}
		return qoss;
	}

	/**
	 * Locks both this handler and the channel context, so registrations run one at a time.
	 */
	public synchronized ArrayList<TopicEntity> registerTopics(ChannelHandlerContext ctx,
			List<MqttTopicSubscription> topics) {
		synchronized (ctx) {
			String clientId = MqttUtils.getClientId(ctx.channel());
			ArrayList<TopicEntity> topicList = new ArrayList<>();
			for (MqttTopicSubscription tpc : topics) {
				String topicFilter = tpc.topicFilter();
				int qos = tpc.qualityOfService().value();
				final TopicEntity topic = new TopicEntity(topicFilter, qos);
				topic.setClientId(clientId);
				LOG.info("订阅Topic {} 的用户{}", topic.getName(), clientId);
				Perl5Util p5 = new Perl5Util();
				// A filter passes if it starts with letters or digits and then has only letters,
				// digits, underscores and slashes, or ends in a single /+ or /#: sensor/temp and
				// sensor/# pass, sensor/+/x and # fail.
				boolean matched = p5.match("/^[A-Za-z0-9]+([\\/A-Za-z0-9_]*|\\/\\+||\\/\\#)$/", topic.getName());
				if (matched) {
					subscribeService.add(topic);
					// Every stored row whose retain column is "1" is offered; publishMessage sends
					// only those whose topic matches this filter.
					final HashSet<MessageEntity> retain = retainDao.selectByRetain("1").stream().map(publish::toMessage)
							.collect(Collectors.toCollection(HashSet::new));
					if ((!IterableExtensions.isNullOrEmpty(retain) && (retain.size() > 0))) {
						retain.forEach((MessageEntity it) -> publish.publishMessage(topic, it));
					}
				}
				// A rejected filter stays in the list with the failure code as its QoS, so the
				// SUBACK reports it.
				topicList.add(matched ? topic : new TopicEntity(topicFilter, MqttQoS.FAILURE.value()));
			}
			return topicList;
		}

	}
}
