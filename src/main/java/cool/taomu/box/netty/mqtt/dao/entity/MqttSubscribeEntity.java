/*
 * One subscription: a client id, the topic it subscribed to, the QoS it asked for and a uuid key.
 */
package cool.taomu.box.netty.mqtt.dao.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class MqttSubscribeEntity {

	  private String uuid;
	  private String topic;
	  private String clientId;
	  /**
	   * A primitive int, so an entity whose QoS was never set reads as 0, not null.
	   */
	  private int qos;
	  
	    public String getTopic() {
	        return topic;
	    }

	    public String getClientId() {
	        return clientId;
	    }

		@Pure
		public String getUuid() {
			return uuid;
		}

		public void setUuid(String uuid) {
			this.uuid = uuid;
		}

		public void setTopic(String topic) {
			this.topic = topic;
		}

		public void setClientId(String clientId) {
			this.clientId = clientId;
		}

		@Pure
		public int getQos() {
			return qos;
		}

		public void setQos(int qos) {
			this.qos = qos;
		}
}
