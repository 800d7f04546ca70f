/*
 * Binds a Netty server socket on one event loop group, which serves both the listening channel and
 * the accepted ones. Each accepted connection gets a pipeline that decodes MQTT frames, encodes
 * replies and passes decoded messages to one handler instance shared by all connections. main
 * blocks until the server channel closes.
 */
package cool.taomu.box.netty.mqtt;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;

/**
 * Starts the broker on port 1883, or on the port given as the first argument.
 */
public class NettyMqttServer {

	public static void main(final String[] args) throws InterruptedException {
		// A non-numeric first argument makes parseInt throw NumberFormatException before anything
		// binds.
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 1883;
		final NettyMqttHandler handler = new NettyMqttHandler();
		new ServerBootstrap().group(new NioEventLoopGroup()).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(final SocketChannel channel) {
						channel.pipeline().addLast(new MqttDecoder(), MqttEncoder.INSTANCE, handler);
					}
				}).bind(port).sync().channel().closeFuture().sync();
	}
}
