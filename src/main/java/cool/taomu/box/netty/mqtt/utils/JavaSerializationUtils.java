/*
 * Implements that byte conversion with Java's built-in object serialization, through Apache
 * Commons Lang.
 */
package cool.taomu.box.netty.mqtt.utils;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

public class JavaSerializationUtils implements ISerializationUtils {

    @Override
    public byte[] serialize(Serializable obj) {
        return SerializationUtils.serialize(obj);
    }

    @Override
    public <T> T deserialize(byte[] bytes) {
        // The caller's target type picks T, so a wrong type throws ClassCastException where the
        // result is assigned.
        return SerializationUtils.deserialize(bytes);
    }
}
