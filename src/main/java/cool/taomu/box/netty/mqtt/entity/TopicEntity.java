package cool.taomu.box.netty.mqtt.entity;

import java.io.Serializable;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * A subscription: the topic filter, its requested QoS and the client that made it.
 */
@Accessors
public class TopicEntity implements Serializable {
	private final String name;

	private final int qos;

	private String clientId;

	public TopicEntity(final String name, final int qos) {
		this.name = name;
		this.qos = qos;
	}

	@Pure
	public String getName() {
		return this.name;
	}

	@Pure
	public int getQos() {
		return this.qos;
	}

	@Pure
	public String getClientId() {
		return this.clientId;
	}

	public void setClientId(final String clientId) {
		this.clientId = clientId;
	}
}
