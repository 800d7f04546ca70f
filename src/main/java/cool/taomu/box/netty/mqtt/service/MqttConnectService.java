/*
 * Passes through to MqttUserDao: connect writes the online value to a client's user row, and
 * getUserInfo reads that row.
 */
package cool.taomu.box.netty.mqtt.service;

import cool.taomu.box.netty.mqtt.dao.MqttUserDao;
import cool.taomu.box.netty.mqtt.dao.entity.MqttUserEntity;

import javax.inject.Inject;

public class MqttConnectService {

	@Inject
	private MqttUserDao userDao;

	public void connect(String clientId, String online) {
		userDao.updateByClientId(online, clientId);
	}

	public MqttUserEntity getUserInfo(String clientId) {
		return userDao.selectByClientId(clientId);
	}
}
