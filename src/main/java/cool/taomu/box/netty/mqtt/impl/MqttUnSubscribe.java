/*
 * Handles UNSUBSCRIBE by removing this client's registration of every listed filter from the
 * shared subscription list. It then acknowledges with the message id of the request. Messages of
 * other types are ignored with no reply.
 */
package cool.taomu.box.netty.mqtt.impl;

import com.google.inject.Inject;

import cool.taomu.box.netty.mqtt.extend.MqttUtils;
import cool.taomu.box.netty.mqtt.inter.INettyMqtt;
import cool.taomu.box.netty.mqtt.service.MqttSubscribeService;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes this client's registration of each filter and answers UNSUBACK with the message id.
 */
public class MqttUnSubscribe implements INettyMqtt {

	private static final Logger LOG = LoggerFactory.getLogger(MqttUnSubscribe.class);

	@Inject
	private MqttSubscribeService subscribeService;

	@Override
	public void request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
		if (!(mqttMessage instanceof MqttUnsubscribeMessage)) {
			return;
		}
		final MqttUnsubscribeMessage unsubscribe = (MqttUnsubscribeMessage) mqttMessage;
		final String clientId = MqttUtils.getClientId(ctx.channel());
		LOG.info("执行了MQTT UnSubscribe 命令 : {}", clientId);
		// Removal matches on client id and exact filter text, so a filter the client never
		// subscribed to removes nothing and causes no error.
		for (final String topic : unsubscribe.payload().topics()) {
			this.subscribeService.remove(clientId, topic);
		}
		final MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.UNSUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
		// The UNSUBACK repeats the request's message id; for example, an UNSUBSCRIBE with id 12 is
		// answered with UNSUBACK id 12, whatever the filters were.
		final MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(unsubscribe.variableHeader().messageId());
		ctx.writeAndFlush(new MqttUnsubAckMessage(header, varHeader));
	}
}
