package cool.taomu.box.netty.mqtt.dao;

import cool.taomu.box.netty.mqtt.dao.entity.MqttRetainMessageEntity;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface MqttRetainMessageDao {

	/**
	 * Placeholders read from the parameter named "entity", so they must keep the "entity." prefix.
	 */
	@Insert("insert into mqtt_retain_message(uuid,clientId,message,topic,retain,will) values(#{entity.uuid},#{entity.clientId},#{entity.message},#{entity.topic},#{entity.retain},#{entity.will})")
	public int insert(@Param("entity") MqttRetainMessageEntity entity);
}
