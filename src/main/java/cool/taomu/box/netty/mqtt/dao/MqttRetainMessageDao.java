/*
 * MyBatis mapper over the mqtt_retain_message table. Rows are found and removed either by client
 * id plus will flag, or by topic plus retain flag. Both flags are strings compared as text.
 */
package cool.taomu.box.netty.mqtt.dao;

import cool.taomu.box.netty.mqtt.dao.entity.MqttRetainMessageEntity;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface MqttRetainMessageDao {

	/**
	 * Each entity property goes to the column of the same name. The uuid is taken from the entity
	 * as given, so the caller must set it before inserting.
	 */
	@Insert("insert into mqtt_retain_message(uuid,clientId,message,topic,retain,will) values(#{entity.uuid},#{entity.clientId},#{entity.message},#{entity.topic},#{entity.retain},#{entity.will})")
	public int insert(@Param("entity") MqttRetainMessageEntity entity);

	@Select("select * from mqtt_retain_message where clientId=#{clientId} and will=#{will}")
	public List<MqttRetainMessageEntity> selectByClientId(@Param("clientId") String clientId,@Param("will") String will);

	/**
	 * Removes every row of that client with the given will flag and returns how many went, zero
	 * when none matched.
	 */
	@Delete("delete from mqtt_retain_message where clientId=#{clientId} and will=#{will}")
	public int deleteByClientId(@Param("clientId") String clientId,@Param("will") String will);

	@Select("select * from mqtt_retain_message where retain=#{retain}")
	public List<MqttRetainMessageEntity> selectByRetain(@Param("retain") String retain);

	/**
	 * The topic is matched by plain equality, so a wildcard filter removes only a row stored with
	 * that literal text.
	 */
	@Delete("delete from mqtt_retain_message where topic=#{topic} and retain=#{retain}")
	public int deleteByTopic(@Param("topic") String topic,@Param("retain") String retain);
}
