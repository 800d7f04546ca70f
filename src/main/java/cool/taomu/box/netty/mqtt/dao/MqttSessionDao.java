/*
 * MyBatis mapper for the mqtt_session table, keeping one session string per client id.
 */
package cool.taomu.box.netty.mqtt.dao;

import cool.taomu.box.netty.mqtt.dao.entity.MqttSessionEntity;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface MqttSessionDao {
	
	/**
	 * Inserts without checking for an existing row for the client, so replacing a session means
	 * deleting it first.
	 */
	@Insert("insert into mqtt_session(clientid,session) values(#{clientId},#{session})")
	public int insert(@Param("clientId") String clientId,@Param("session") String session);
	
	@Delete("delete from mqtt_session where clientid=#{clientId}")
	public int delete(@Param("clientId") String clientId);
	
	/**
	 * MyBatis returns null when the client has no row and throws when more than one row matches.
	 */
	@Select("select * from mqtt_session where clientid=#{clientId}")
	public MqttSessionEntity selectOne(@Param("clientId") String clientId);
}
