package cool.taomu.box.netty.mqtt.service;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import cool.taomu.box.netty.mqtt.dao.MqttSessionDao;
import cool.taomu.box.netty.mqtt.entity.ClientSessionEntity;
import cool.taomu.box.netty.mqtt.extend.MqttUtils;
import cool.taomu.box.netty.mqtt.inter.ICache;

import io.netty.channel.ChannelHandlerContext;

import javax.inject.Named;

public class MqttSessionService {

	@Inject
	@Named("ClientSessionEntity")
	private ICache<Optional<ClientSessionEntity>> cache;

	@Inject
	private MqttConnectService connectService;

	@Inject
	private MqttSessionDao sessionDao;

	/**
	 * Keeps the session of an accepted client and marks it online. Returns whether a stored session
	 * was present: a clean session drops any stored one and starts anew, so it is never present.
	 */
	public boolean create(final String clientId, final ChannelHandlerContext ctx, final boolean cleanSession) {
		this.cache.put(clientId, Optional.of(new ClientSessionEntity(clientId, ctx, cleanSession)));
		this.connectService.connect(clientId, "1");
		if (cleanSession) {
			this.sessionDao.delete(clientId);
		} else if (this.sessionDao.selectOne(clientId) != null) {
			return true;
		}
		this.sessionDao.insert(clientId, MqttUtils.session(clientId));
		return false;
	}
}
