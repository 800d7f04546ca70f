/*
 * Replies to a keep-alive ping on the same channel, with no lookup and no state.
 */
package cool.taomu.box.netty.mqtt.impl;

import cool.taomu.box.netty.mqtt.extend.MqttUtils;
import cool.taomu.box.netty.mqtt.inter.INettyMqtt;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers PINGREQ with PINGRESP.
 */
public class MqttPingEq implements INettyMqtt {

	private static final Logger LOG = LoggerFactory.getLogger(MqttPingEq.class);

	@Override
	public void request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
		LOG.debug("执行了MQTT PingReq 命令 : {}", MqttUtils.getClientId(ctx.channel()));
		// PINGRESP has no variable header or payload, so its remaining length is 0 and it goes out
		// as the two bytes D0 00 that pingGetsPingResp expects.
		final MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
		ctx.writeAndFlush(new MqttMessage(header));
	}
}
