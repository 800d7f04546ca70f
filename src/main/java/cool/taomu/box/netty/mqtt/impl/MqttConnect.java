/*
 * Answers an MQTT CONNECT by reading the protocol version, client id, user name, password,
 * clean-session flag and keep-alive from the packet, then running its checks in a fixed order. On
 * success it installs an idle-time handler, creates or resumes the session and stores the will.
 * The outcome is kept in the code and sessionPresent fields, which response reads to build the
 * CONNACK. request calls response from its finally block, so every CONNECT message gets a CONNACK,
 * refusals and failures included.
 */
package cool.taomu.box.netty.mqtt.impl;

import com.google.inject.Inject;

import cool.taomu.box.netty.mqtt.extend.MqttUtils;
import cool.taomu.box.netty.mqtt.inter.INettyMqtt;
import cool.taomu.box.netty.mqtt.service.MqttConnectService;
import cool.taomu.box.netty.mqtt.service.MqttSessionService;
import cool.taomu.box.netty.mqtt.service.MqttWillService;
import cool.taomu.box.netty.mqtt.utils.CheckConnect;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.IdleStateHandler;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttConnect implements INettyMqtt {
  private static final Logger LOG = LoggerFactory.getLogger(MqttConnect.class);

  /**
   * Return code of the last CONNECT handled. request sets it on each path that ends normally or
   * with an Exception, before response reads it.
   */
  private MqttConnectReturnCode code;

  /**
   * False on every refusal and failure. On acceptance it holds whatever session.create returned.
   */
  private boolean sessionPresent;

  @Inject
  private MqttSessionService session;

  @Inject
  private MqttWillService will;

  @Inject
  private MqttConnectService service;

  @Override
  public void request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
    // Other message types are ignored without any reply. This return comes before the try, so the
    // finally block and its CONNACK do not run.
    if (!(mqttMessage instanceof MqttConnectMessage)) {
      return;
    }
    LOG.info("执行 Connect 操作");
    try {
      final MqttConnectMessage connect = ((MqttConnectMessage) mqttMessage);
      final int version = connect.variableHeader().version();
      MqttConnect.LOG.info("mqtt version:{}", Integer.valueOf(version));
      final boolean isCleanSession = connect.variableHeader().isCleanSession();
      final String clientId = connect.payload().clientIdentifier();
      final String uname = connect.payload().userName();
      final byte[] passwd = connect.payload().passwordInBytes();
      final int heartbeatSec = connect.variableHeader().keepAliveTimeSeconds();
      MqttConnect.LOG.info("clientId:{},cleanSession:{}", clientId, 
        Boolean.valueOf(isCleanSession));
      // Checks run in order: version, client id, remote address, then user name and password. The
      // first one that fails sets its return code and skips the rest, so a bad version is reported
      // even when the password is also wrong.
      final boolean validVersion = CheckConnect.version(version);
      if (!validVersion) {
        this.code = MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION;
        this.sessionPresent = false;
      } else {
        final boolean validClientId = CheckConnect.clientId(ctx.channel(), clientId, this.service);
        if (!validClientId) {
          this.code = MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED;
          this.sessionPresent = false;
        } else {
          final boolean authorized = CheckConnect.authorized(MqttUtils.getRemoteAddr(ctx.channel()), clientId);
          if (!authorized) {
            this.code = MqttConnectReturnCode.CONNECTION_REFUSED_NOT_AUTHORIZED;
            this.sessionPresent = false;
          } else {
            final boolean userAuthorized = CheckConnect.userAuth(clientId, uname, passwd);
            if (!userAuthorized) {
              this.code = MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD;
              this.sessionPresent = false;
            } else {
              // A false result throws an Exception, which the catch below turns into
              // SERVER_UNAVAILABLE.
              final boolean keptAlive = this.keepAlive(clientId, ctx, heartbeatSec);
              if (!keptAlive) {
                final String failure = String.format("set heartbeat failure clientId:%s,heartbeatSec:%d", clientId, 
                  Integer.valueOf(heartbeatSec));
                throw new Exception(failure);
              }
              this.code = MqttConnectReturnCode.CONNECTION_ACCEPTED;
              // The value returned by session.create becomes the CONNACK's session-present flag.
              // The will is stored only after the session exists.
              this.sessionPresent = this.session.create(clientId, ctx, isCleanSession);
              this.will.store(connect, clientId);
            }
          }
        }
      }
    } catch (final Throwable _t) {
      // Any Exception from the checks or from the session or will services becomes
      // SERVER_UNAVAILABLE with sessionPresent false. Other Throwables are rethrown unchecked, but
      // the finally block still sends a CONNACK using whatever the fields already hold.
      if (_t instanceof Exception) {
        final Exception ex = (Exception)_t;
        MqttConnect.LOG.info("服务不可用 :", ex);
        this.code = MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE;
        this.sessionPresent = false;
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    } finally {
      this.response(ctx, mqttMessage);
    }
  }

  public ChannelFuture response(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
    // CONNACK goes out with QoS 0 and no dup or retain flag. The returned future is ignored by
    // request.
    final MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.CONNACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
    final MqttConnAckVariableHeader varHeader = new MqttConnAckVariableHeader(this.code, this.sessionPresent);
    final MqttConnAckMessage connAck = new MqttConnAckMessage(header, varHeader);
    return ctx.writeAndFlush(connAck);
  }

  /**
   * The reader idle time is the heartbeat times 1.5, truncated to whole seconds. For example, 60
   * gives 90 and 5 gives 7 (7.5 truncated). A heartbeat of 0 gives 0, which IdleStateHandler
   * treats as disabling reader idle detection.
   */
  public boolean keepAlive(final String clientId, final ChannelHandlerContext ctx, final int heartbeatSec) {
    MqttConnect.LOG.info("设置keep alive");
    final int keepAlive = ((int) (heartbeatSec * 1.5f));
    // The old handler is removed first because adding a second handler under the same name makes
    // addFirst throw. On a repeated CONNECT over the same channel, the new timeout therefore
    // replaces the old one.
    if (ctx.pipeline().names().contains("idleStateHandler")) {
      ctx.pipeline().remove("idleStateHandler");
    }
    final ChannelPipeline pipeline = ctx.pipeline();
    final IdleStateHandler idleStateHandler = new IdleStateHandler(keepAlive, 0, 0);
    // Placed at the head of the pipeline, so it sees every inbound read before the other handlers.
    pipeline.addFirst("idleStateHandler", idleStateHandler);
    return true;
  }
}
