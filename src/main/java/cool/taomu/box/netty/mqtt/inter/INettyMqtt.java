package cool.taomu.box.netty.mqtt.inter;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public interface INettyMqtt {

	/**
	 * MQTT 的操作
	 * @param ctx
	 * @param mqttMessage
	 */
	void request(ChannelHandlerContext ctx, MqttMessage mqttMessage);

}
