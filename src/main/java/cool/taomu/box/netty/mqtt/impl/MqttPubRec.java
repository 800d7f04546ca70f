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
 * On PUBREC, stores the QoS 2 entry again under the previous sender's id, so the next step from
 * that side can find it, then relays a PUBREC with the same id to that sender, through its session.
 */
public class MqttPubRec implements INettyMqtt {
  private static final Logger LOG = LoggerFactory.getLogger(MqttPubRec.class);

  @Inject
  private IStorage storage;

  @Inject
  private ISerializationUtils isu;

  @Inject
  @Named("ClientSessionEntity")
  private ICache<Optional<ClientSessionEntity>> sessions;

  public byte[] toBytes(final MessageEntity s) {
    return this.isu.serialize(s);
  }

  public Object toObject(final byte[] b) {
    return this.isu.deserialize(b);
  }

  @Override
  public void request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
    final String clientId = MqttUtils.getClientId(ctx.channel());
    MqttPubRec.LOG.info(("执行了MQTT PubRec 命令 : " + clientId));
    final int msgId = MqttUtils.getMessageId(mqttMessage);
    // The key is "clientId#msgId", e.g. "sub1#7". If there is no entry, nothing is sent or stored.
    final byte[] qos2 = this.storage.get("mqtt-qos2-message", clientId + "#" + msgId);
    if ((qos2 != null)) {
      final MessageEntity msg = (MessageEntity) this.toObject(qos2);
      final MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBREC, false, MqttQoS.AT_MOST_ONCE, false, 0);
      final MqttMessageIdVariableHeader idHeader = MqttMessageIdVariableHeader.from(msgId);
      final MqttMessage reply = new MqttMessage(header, idHeader);
      // The old key is removed before re-storing, so each message id has one entry at a time per
      // step.
      this.storage.remove("mqtt-qos2-message", clientId + "#" + msgId);
      // The sender fields swap: the entry now names this client. An entry found under "sub1#7" with
      // sender "pub1" is saved under "pub1#7" with sender "sub1", and the next reply goes back to
      // this client.
      msg.setSenderChannel(ctx.channel());
      final String senderId = msg.getSenderId();
      msg.setSenderId(clientId);
      this.storage.put("mqtt-qos2-message", senderId + "#" + msgId, this.toBytes(msg));
      // The reply goes out once the entry is stored, since the answer to it may come at once.
      this.sessions.get(senderId).get().getCtx().writeAndFlush(reply);
    }
  }
}
