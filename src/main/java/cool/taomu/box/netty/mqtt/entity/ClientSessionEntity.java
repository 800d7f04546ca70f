package cool.taomu.box.netty.mqtt.entity;

import io.netty.channel.ChannelHandlerContext;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * A connected client: its id, the context its messages are written through, and the message ids
 * given out for its deliveries.
 */
@Accessors
public class ClientSessionEntity {
	private final String clientId;

	private final ChannelHandlerContext ctx;

	private final boolean cleanSession;

	/**
	 * The last message id given out; the first is 1, and 65535 is followed by 1 again.
	 */
	private int messageId = 0;

	public ClientSessionEntity(final String clientId, final ChannelHandlerContext ctx, final boolean cleanSession) {
		this.clientId = clientId;
		this.ctx = ctx;
		this.cleanSession = cleanSession;
	}

	public synchronized int generateMessageId() {
		this.messageId = this.messageId % 65535 + 1;
		return this.messageId;
	}

	@Pure
	public String getClientId() {
		return this.clientId;
	}

	@Pure
	public ChannelHandlerContext getCtx() {
		return this.ctx;
	}

	@Pure
	public boolean isCleanSession() {
		return this.cleanSession;
	}
}
