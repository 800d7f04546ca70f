/*
 * On PUBACK, records the acknowledged packet id in a set of ids kept per client id in the
 * "mqtt-message" storage space. Each call reads the whole set, deserializes it, adds the id, then
 * serializes the set and writes it back.
 */
package cool.taomu.box.netty.mqtt.impl;

import com.google.inject.Inject;

import cool.taomu.box.netty.mqtt.extend.MqttUtils;
import cool.taomu.box.netty.mqtt.inter.INettyMqtt;
import cool.taomu.box.netty.mqtt.utils.ISerializationUtils;
import cool.taomu.box.storage.inter.IStorage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttPubAck implements INettyMqtt {
  private static final Logger LOG = LoggerFactory.getLogger(MqttPubAck.class);

  @Inject
  private IStorage storage;

  @Inject
  private ISerializationUtils isu;

  @Override
  public void request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
    final String clientId = MqttUtils.getClientId(ctx.channel());
    // Assumes only PUBACK messages reach this handler; any other message type makes the cast throw
    // ClassCastException.
    final MqttPubAckMessage puback = ((MqttPubAckMessage) mqttMessage);
    final int msgId = puback.variableHeader().messageId();
    HashSet<Integer> ackMsg = null;
    // A missing key, which IStorage.get gives as null, starts a fresh empty set.
    final byte[] stored = this.storage.get("mqtt-message", clientId);
    if ((stored == null)) {
      ackMsg = new HashSet<Integer>();
    } else {
      ackMsg = this.isu.deserialize(stored);
    }
    // The set ignores duplicates. A repeated PUBACK for id 7 leaves the set unchanged but still
    // rewrites it to storage.
    ackMsg.add(Integer.valueOf(msgId));
    this.storage.put("mqtt-message", clientId, this.isu.serialize(ackMsg));
    MqttPubAck.LOG.info("执行了MQTT PubAck 命令 clientId : {} messageId : {}", clientId, Integer.valueOf(msgId));
  }
}
