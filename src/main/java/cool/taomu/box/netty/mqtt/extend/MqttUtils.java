/*
 * Static helpers shared by the MQTT handlers: they read a channel's peer address text, keep a
 * client id on the channel as an attribute, pull the packet id from a message's variable header,
 * pick the lower of two QoS levels and build storage key strings. getClientId returns null for a
 * channel until setClientId has stored an id on it.
 */
package cool.taomu.box.netty.mqtt.extend;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.util.AttributeKey;

import java.net.SocketAddress;

/**
 * mqtt 工具类
 */
public class MqttUtils {
  private static final AttributeKey<String> clientIdAttr = AttributeKey.<String>valueOf("CLIENT_ID");

  public static String getRemoteAddr(final Channel channel) {
    if ((null == channel)) {
      return "";
    }
    final SocketAddress remote = channel.remoteAddress();
    String addrText = null;
    if (remote != null) {
      addrText = remote.toString();
    } else {
      addrText = "";
    }
    final String addr = addrText;
    final int length = addr.length();
    final boolean greaterThan = (length > 0);
    if (greaterThan) {
      final int index = addr.lastIndexOf("/");
      if ((index >= 0)) {
        return addr.substring((index + 1));
      }
      return addr;
    }
    return "";
  }

  public static void setClientId(final Channel channel, final String clientId) {
    channel.attr(MqttUtils.clientIdAttr).set(clientId);
  }

  public static String getClientId(final Channel channel) {
    return channel.<String>attr(MqttUtils.clientIdAttr).get();
  }

  /**
   * Works only for messages whose variable header is a MqttMessageIdVariableHeader. Any other
   * header type makes the cast throw ClassCastException.
   */
  public static int getMessageId(final MqttMessage mqttMessage) {
    final Object variableHeader = mqttMessage.variableHeader();
    final MqttMessageIdVariableHeader varHeader = ((MqttMessageIdVariableHeader) variableHeader);
    return varHeader.messageId();
  }

  /**
   * Returns the smaller level, so getQos(2, 1) gives 1. Equal inputs give that same value.
   */
  public static int getQos(final int qos1, final int qos2) {
    if ((qos1 < qos2)) {
      return qos1;
    }
    return qos2;
  }

  public static String session(final String id) {
    return ("mqtt-session-" + id);
  }

  /**
   * Unlike session, no separator goes between the prefix and the id, so "abc" gives
   * "mqtt-qos2-messageabc".
   */
  public static String qos2Message(final String id) {
    return ("mqtt-qos2-message" + id);
  }
}
