/*
 * A ConcurrentHashMap keyed by client id; put replaces any earlier session for the id.
 */
package cool.taomu.box.netty.mqtt.utils;

import com.google.common.base.Optional;

import cool.taomu.box.netty.mqtt.entity.ClientSessionEntity;
import cool.taomu.box.netty.mqtt.inter.ICache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sessions of the connected clients, by client id, in memory.
 */
public class ClientSessionEntityCache implements ICache<Optional<ClientSessionEntity>> {

	private final Map<String, Optional<ClientSessionEntity>> sessions = new ConcurrentHashMap<>();

	@Override
	public void put(final String id, final Optional<ClientSessionEntity> session) {
		this.sessions.put(id, session);
	}

	@Override
	public Optional<ClientSessionEntity> get(final String id) {
		// An unknown id gives Optional.absent() rather than null.
		return this.sessions.getOrDefault(id, Optional.absent());
	}
}
