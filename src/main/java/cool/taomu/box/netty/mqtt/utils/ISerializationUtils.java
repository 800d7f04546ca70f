/*
 * Contract for turning Serializable objects into bytes and back.
 */
package cool.taomu.box.netty.mqtt.utils;

import java.io.Serializable;

public interface ISerializationUtils {

    byte[] serialize(Serializable obj);

    <T> T deserialize(byte[] bytes);

}
