/*
 * Entries in the "mqtt-qos2-message" space are keyed as client id, "#", packet id, so client
 * "sub1" with id 7 looks up "sub1#7". This handler ends the QoS 2 relay: the entry is consumed
 * here and not stored again.
 */
package cool.taomu.box.netty.mqtt.impl;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import cool.taomu.box.netty.mqtt.entity.ClientSessionEntity;
import cool.taomu.box.netty.mqtt.entity.MessageEntity;
import cool.taomu.box.netty.mqtt.extend.MqttUtils;
import cool.taomu.box.netty.mqtt.inter.ICache;
import cool.taomu.box.netty.mqtt.inter.INettyMqtt;
import cool.taomu.box.netty.mqtt.utils.ISerializationUtils;
import cool.taomu.box.storage.inter.IStorage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On PUBCOMP, drops the stored QoS 2 entry for this client and message id, and forwards a PUBCOMP
 * with the same id to the sender stored in that entry, through its session.
 */
public class MqttPubComp implements INettyMqtt {
  private static final Logger LOG = LoggerFactory.getLogger(MqttPubComp.class);

  @Inject
  private IStorage storage;

  @Inject
  private ISerializationUtils isu;

  @Inject
  @Named("ClientSessionEntity")
  private ICache<Optional<ClientSessionEntity>> sessions;

  /**
   * Thin wrappers over the injected serializer. The caller casts toObject's result to
   * MessageEntity.
   */
  public byte[] toBytes(final MessageEntity s) {
    return this.isu.serialize(s);
  }

  public Object toObject(final byte[] b) {
    return this.isu.deserialize(b);
  }

  @Override
  public void request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
    // If no client id was set on this channel, it is null and the key becomes "null#7".
    final String clientId = MqttUtils.getClientId(ctx.channel());
    MqttPubComp.LOG.info(("执行了MQTT PubComp 命令 : " + clientId));
    // Throws ClassCastException when the message carries no packet-id header.
    final int msgId = MqttUtils.getMessageId(mqttMessage);
    final byte[] qos2 = this.storage.get("mqtt-qos2-message", clientId + "#" + msgId);
    // With no entry, nothing is sent, so a repeated PUBCOMP for an id already handled is dropped
    // silently.
    if ((qos2 != null)) {
      final MessageEntity msg = (MessageEntity) this.toObject(qos2);
      // The entry is removed before the reply is written, so even if the session lookup below
      // throws, the entry stays gone.
      this.storage.remove("mqtt-qos2-message", clientId + "#" + msgId);
      final MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBCOMP, false, MqttQoS.AT_MOST_ONCE, false, 0);
      final MqttMessageIdVariableHeader idHeader = MqttMessageIdVariableHeader.from(msgId);
      final MqttMessage reply = new MqttMessage(header, idHeader);
      // The same packet id is reused, so the sender can match this reply to its own PUBREL.
      // Optional.get throws IllegalStateException when the sender has no cached session.
      this.sessions.get(msg.getSenderId()).get().getCtx().writeAndFlush(reply);
    }
  }
}
