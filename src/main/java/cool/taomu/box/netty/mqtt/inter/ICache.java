package cool.taomu.box.netty.mqtt.inter;

public interface ICache<T> {
	
	void put(String string, T message);

	T get(String id);

}
