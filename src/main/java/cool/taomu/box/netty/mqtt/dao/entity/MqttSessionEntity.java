/*
 * Row of mqtt_session that MqttSessionDao.selectOne returns: a client id and that client's session
 * held as a string.
 */
package cool.taomu.box.netty.mqtt.dao.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class MqttSessionEntity {

	 /**
	  * Filled from the clientid column, which MyBatis auto-mapping matches to this field
	  * regardless of letter case.
	  */
	 private String clientId;
	    private String session;

	    public String getSession() {
	        return session;
	    }

	    @Pure
	    public String getClientId() {
	        return clientId;
	    }

	    public void setClientId(String clientId) {
	        this.clientId = clientId;
	    }

	    public void setSession(String session) {
	        this.session = session;
	    }
}
