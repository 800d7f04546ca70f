/*
 * MyBatis mapper over the mqtt_user table that reads a client's row and sets its onLine flag, both
 * keyed by client id.
 */
package cool.taomu.box.netty.mqtt.dao;

import cool.taomu.box.netty.mqtt.dao.entity.MqttUserEntity;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface MqttUserDao {

	/**
	 * Returns the count of rows changed, so 0 when no row has that client id.
	 */
	@Update("update mqtt_user set onLine=#{onLine} where clientId=#{clientId}")
	public int updateByClientId(@Param("onLine") String onLine, @Param("clientId") String clientId);

	/**
	 * Returns null when no row matches.
	 */
	@Select("select * from mqtt_user where clientId=#{clientId}")
	public MqttUserEntity selectByClientId(@Param("clientId") String clientId);
}
