/*
 * Keeps every subscription in one list guarded by the instance lock.
 */
package cool.taomu.box.netty.mqtt.service;

import cool.taomu.box.netty.mqtt.entity.TopicEntity;

import java.util.ArrayList;

import javax.inject.Singleton;

/**
 * The subscriptions of the whole broker: one registration per client and topic filter.
 */
@Singleton
public class MqttSubscribeService {

	private final ArrayList<TopicEntity> topics = new ArrayList<>();

	public synchronized void add(final TopicEntity topic) {
		// Removing first means a repeated subscribe by the same client to the same filter replaces
		// the old entry, so its QoS is updated and it is never delivered twice.
		this.remove(topic.getClientId(), topic.getName());
		this.topics.add(topic);
	}

	public synchronized ArrayList<TopicEntity> get() {
		// A copy, so callers can iterate while other threads add or remove.
		return new ArrayList<>(this.topics);
	}

	public synchronized void remove(final String clientId, final String name) {
		this.topics.removeIf((TopicEntity it) -> it.getClientId().equals(clientId) && it.getName().equals(name));
	}
}
