/*
 * Holds the fields of one outgoing PUBLISH. Each is set once in the constructor and read through
 * getters, and toString lists every field.
 */
package cool.taomu.box.netty.mqtt.entity;

import io.netty.handler.codec.mqtt.MqttQoS;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

/**
 * One PUBLISH that the broker writes to a subscriber.
 */
@Accessors
public class PublishEntity {
	private final MqttQoS qos;

	private final String topicName;

	/**
	 * Boxed, so it can hold null; the constructor doesn't check it.
	 */
	private final Integer messageId;

	private final byte[] payload;

	private final Boolean dup;

	public PublishEntity(final MqttQoS qos, final String topicName, final Integer messageId, final byte[] payload,
			final Boolean dup) {
		this.qos = qos;
		this.topicName = topicName;
		this.messageId = messageId;
		this.payload = payload;
		this.dup = dup;
	}

	@Pure
	public MqttQoS getQos() {
		return this.qos;
	}

	@Pure
	public String getTopicName() {
		return this.topicName;
	}

	@Pure
	public Integer getMessageId() {
		return this.messageId;
	}

	/**
	 * The array is returned as held, not copied, so writes through it change this entity's payload
	 * too.
	 */
	@Pure
	public byte[] getPayload() {
		return this.payload;
	}

	@Pure
	public Boolean getDup() {
		return this.dup;
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("qos", this.qos);
		b.add("topicName", this.topicName);
		b.add("messageId", this.messageId);
		b.add("payload", this.payload);
		b.add("dup", this.dup);
		return b.toString();
	}
}
