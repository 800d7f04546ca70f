/*
 * A client's user record: a uuid, the client id, and online and enabled flags kept as strings
 * rather than booleans. toString renders all four fields by name.
 */
package cool.taomu.box.netty.mqtt.dao.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

/**
 * Mqtt 用户对象
 */
@Accessors
@ToString
public class MqttUserEntity {
	/**
	 * Record key, separate from the client id.
	 */
	private String uuid;
	private String clientId;
	/**
	 * 是否在线
	 */
	private String onLine;
	/**
	 * 是否禁用
	 */
	private String enable;
	
	@Pure
	public String getUuid() {
		return this.uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	@Pure
	public String getClientId() {
		return this.clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	@Pure
	public String getOnLine() {
		return this.onLine;
	}
	public void setOnLine(String onLine) {
		this.onLine = onLine;
	}
	@Pure
	public String getEnable() {
		return this.enable;
	}
	public void setEnable(String enable) {
		this.enable = enable;
	}
	/**
	 * Fields are added in a fixed order: uuid, clientId, onLine, enable.
	 */
	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
	    b.add("uuid", this.uuid);
	    b.add("clientId", this.clientId);
	    b.add("onLine", this.onLine);
	    b.add("enable", this.enable);
	    return b.toString();
	}
}
