/*
 * Stores and fetches values by a string id.
 */
package cool.taomu.box.netty.mqtt.inter;

public interface ICache<T> {
	
	void put(String id, T value);

	T get(String id);

}
