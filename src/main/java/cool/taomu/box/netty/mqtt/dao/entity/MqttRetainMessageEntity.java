/*
 * Row of mqtt_retain_message that MqttRetainMessageDao writes from and reads into. Each field
 * matches a column by name. retain and will are strings that the queries compare as text.
 */
package cool.taomu.box.netty.mqtt.dao.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class MqttRetainMessageEntity {
	/**
	 * Key of the row. The insert uses it as given, so it must be set before insert.
	 */
	private String uuid;
	private String clientId;
	private String message;
	private String topic;
	/**
	 * Text flag that selectByRetain and deleteByTopic match exactly.
	 */
	private String retain;
	/**
	 * Text flag that selectByClientId and deleteByClientId match exactly.
	 */
	private String will;
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	@Pure
	public String getUuid() {
		return this.uuid;
	}
	@Pure
	public String getClientId() {
		return this.clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	@Pure
	public String getMessage() {
		return this.message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	@Pure
	public String getTopic() {
		return this.topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	@Pure
	public String getRetain() {
		return this.retain;
	}
	public void setRetain(String retain) {
		this.retain = retain;
	}
	@Pure
	public String getWill() {
		return this.will;
	}
	public void setWill(String will) {
		this.will = will;
	}
}
