package cool.taomu.box.netty.mqtt;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Stage;
import com.google.inject.name.Names;

import cool.taomu.box.ioc.guice.TaomuGuiceModule;
import cool.taomu.box.netty.mqtt.extend.MqttUtils;
import cool.taomu.box.netty.mqtt.inter.INettyMqtt;
import cool.taomu.box.netty.mqtt.service.MqttConnectService;
import cool.taomu.box.netty.mqtt.service.MqttWillService;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance may sit in many channel pipelines, so fields must hold no per-channel state.
 */
@ChannelHandler.Sharable
public class NettyMqttHandler extends ChannelInboundHandlerAdapter {

	private final Logger LOG = LoggerFactory.getLogger(NettyMqttHandler.class);
	
	private Module module=new TaomuGuiceModule().build(NettMqttModule.class);

	// One injector for the handler, so its singletons live as long as the broker. PRODUCTION builds
	// them at once, which opens the database and the LMDB store when the broker starts.
	private final Injector injector = Guice.createInjector(Stage.PRODUCTION, module);

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object obj) {
		MqttMessage mqttMessage = (MqttMessage) obj;
		// A message that failed to decode ends the connection instead of being dispatched.
		if (null == mqttMessage || !mqttMessage.decoderResult().isSuccess()) {
			ctx.close();
		} else {
			MqttMessageType messageType = mqttMessage.fixedHeader().messageType();
			LOG.debug("收到请求类型：{}", messageType.name());
			// the handler is looked up by the name of the message type
			INettyMqtt instance = this.injector
					.getInstance(Key.get(INettyMqtt.class,Names.named(messageType.name())));
			// Each handler receives the same context and message it was dispatched with.
			instance.request(ctx, mqttMessage);
		}
	}

	/**
	 * The idle handler that CONNECT installs reports a client silent past 1.5 times its keep-alive:
	 * its connection is closed as a lost one.
	 */
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
		if (evt instanceof IdleStateEvent) {
			ctx.close();
		} else {
			ctx.fireUserEventTriggered(evt);
		}
	}

	/**
	 * A channel carries a client id once its CONNECT passed the id check. When it ends, that client
	 * goes offline and its stored will, if a DISCONNECT has not discarded it, is published.
	 */
	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		final String clientId = MqttUtils.getClientId(ctx.channel());
		if (clientId != null) {
			this.injector.getInstance(MqttConnectService.class).connect(clientId, "0");
			this.injector.getInstance(MqttWillService.class).push(clientId);
		}
		ctx.fireChannelInactive();
	}

}
