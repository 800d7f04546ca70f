package cool.taomu.box.task.dataentity;

import java.io.Serializable;

import org.eclipse.xtext.xbase.lib.Pure;

/**
 * Stand-in for the maker's framework (cool.taomu.box.task): the serialized entity a PUBLISH payload
 * carries. clientId is ALL or the one subscriber that may receive the message.
 */
public class DataStructureEntity implements Serializable {

	private String clientId;

	@Pure
	public String getClientId() {
		return this.clientId;
	}

	public void setClientId(final String clientId) {
		this.clientId = clientId;
	}
}
