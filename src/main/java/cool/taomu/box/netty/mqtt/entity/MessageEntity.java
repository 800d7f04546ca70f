/*
 * One published message as the broker handles it: sender, packet id, QoS, topic, duplicate and
 * retain flags, a type and the payload bytes. It is Serializable so that it can pass through a
 * serializer such as the JavaSerializationUtils bound in the module. The sender's Channel is
 * transient and does not survive that round trip, so a deserialized copy has a null channel. The
 * ByteBuf overload of setPayload copies bytes out of the Netty buffer, so the stored payload stays
 * valid after that buffer is released.
 */
package cool.taomu.box.netty.mqtt.entity;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.io.Serializable;
import java.nio.ByteBuffer;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

/**
 * The accessors are written out by hand. Besides the usual byte[] setter, setPayload also takes a
 * ByteBuf.
 */
@Accessors
@ToString
public class MessageEntity implements Serializable{
	/**
	 * 消息发送通道Id,非must
	 */
	transient private Channel senderChannel;
	/**
	 * 消息发送者Id,must
	 */
	private String senderId;
	/**
	 * 消息Id,must
	 */
	private int msgId;
	/**
	 * QOS,must
	 */
	private int qos;
	/**
	 * 主题,must
	 */
	private String topic;
	/**
	 * 是否为重发,non
	 */
	private boolean dup;
	/**
	 * 是否为保留消息,non
	 */
	private boolean retain=false;
	/**
	 * 消息类型,non
	 */
	private Integer type;
	/**
	 * 消息数据
	 */
	private byte[] payload;
	
	/**
	 * Copies all unread bytes of the buffer into a new array, stores it as the payload and returns
	 * that same array. A buffer with 5 readable bytes yields a 5-byte array. The buffer's reader
	 * index advances by 5, so a second call on the same buffer stores an empty array.
	 */
	public byte[] setPayload(ByteBuf byteBuf) {
		byte[] binary = null;
		// readableBytes is writerIndex minus readerIndex, so only the unread part is taken, not
		// the buffer's whole capacity.
		ByteBuffer bb = ByteBuffer.allocate(byteBuf.readableBytes());
		byteBuf.readBytes(bb);
		// The heap buffer was allocated at exactly the readable size and readBytes filled it
		// completely, so the backing array needs no trimming.
		binary = bb.array();
		this.payload=binary;
		return binary;
	}
	/**
	 * Null on an entity that was deserialized, because the field is transient.
	 */
	@Pure
	public Channel getSenderChannel() {
		return this.senderChannel;
	}

	public void setSenderChannel(final Channel senderChannel) {
		this.senderChannel = senderChannel;
	}

	@Pure
	public String getSenderId() {
		return this.senderId;
	}

	public void setSenderId(final String senderId) {
		this.senderId = senderId;
	}
	@Pure
	public int getMsgId() {
		return this.msgId;
	}

	public void setMsgId(final int msgId) {
		this.msgId = msgId;
	}
	@Pure
	public int getQos() {
		return this.qos;
	}

	public void setQos(final int qos) {
		this.qos = qos;
	}
	@Pure
	public String getTopic() {
		return this.topic;
	}

	public void setTopic(final String topic) {
		this.topic = topic;
	}
	@Pure
	public boolean isDup() {
		return this.dup;
	}

	public void setDup(final boolean dup) {
		this.dup = dup;
	}
	@Pure
	public boolean isRetain() {
		return this.retain;
	}

	public void setRetain(final boolean retain) {
		this.retain = retain;
	}
	@Pure
	public Integer getType() {
		return this.type;
	}

	public void setType(final Integer type) {
		this.type = type;
	}
	@Pure
	public byte[] getPayload() {
		return this.payload;
	}

	public void setPayload(final byte[] payload) {
		this.payload = payload;
	}
	@Override
	@Pure
	public String toString() {
		// The sender channel is left out of the text. The fields are added in a fixed order from
		// senderId to payload.
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("senderId", this.senderId);
		b.add("msgId", this.msgId);
		b.add("qos", this.qos);
		b.add("topic", this.topic);
		b.add("dup", this.dup);
		b.add("retain", this.retain);
		b.add("type", this.type);
		b.add("payload", this.payload);
		return b.toString();
	}
	
	
}
