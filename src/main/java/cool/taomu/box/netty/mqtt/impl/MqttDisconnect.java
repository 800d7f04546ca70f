/*
 * Handles DISCONNECT for the client bound to the channel: it logs the client id, removes that
 * client's rows through the retain-message DAO, then closes the connection.
 */
package cool.taomu.box.netty.mqtt.impl;

import com.google.inject.Inject;

import cool.taomu.box.netty.mqtt.dao.MqttRetainMessageDao;
import cool.taomu.box.netty.mqtt.extend.MqttUtils;
import cool.taomu.box.netty.mqtt.inter.INettyMqtt;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discards the client's stored will and closes its channel; NettyMqttHandler.channelInactive then
 * marks the client offline.
 */
public class MqttDisconnect implements INettyMqtt {

	private static final Logger LOG = LoggerFactory.getLogger(MqttDisconnect.class);

	@Inject
	private MqttRetainMessageDao dao;

	@Override
	public void request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
		final String clientId = MqttUtils.getClientId(ctx.channel());
		LOG.info("执行了MQTT Disconnect 命令 : {}", clientId);
		// Runs before close, so the row is already gone when the channel goes inactive.
		this.dao.deleteByClientId(clientId, "1");
		ctx.close();
	}
}
