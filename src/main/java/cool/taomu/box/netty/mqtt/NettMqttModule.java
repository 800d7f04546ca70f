/*
 * Declares the dependency-injection wiring for the MQTT broker: LMDB settings and storage, Java
 * serialization, a MyBatis mapper scan over a Druid data source, and one INettyMqtt handler per
 * MQTT packet type. NettyMqttHandler builds its injector from this module through TaomuGuiceModule
 * and looks handlers up by Names.named(messageType.name()), so each name here must match a Netty
 * MqttMessageType constant exactly. The annotations carry the plain bindings, and configure adds
 * the one generic binding they cannot express.
 */
package cool.taomu.box.netty.mqtt;

import com.google.common.base.Optional;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import cool.taomu.box.datasource.DruidDataSourceProvider;
import cool.taomu.box.ioc.ann.Binder;
import cool.taomu.box.ioc.ann.Binders;
import cool.taomu.box.ioc.ann.Mybatis;
import cool.taomu.box.ioc.entity.Scope;
import cool.taomu.box.netty.mqtt.entity.ClientSessionEntity;
import cool.taomu.box.netty.mqtt.impl.MqttConnect;
import cool.taomu.box.netty.mqtt.impl.MqttDisconnect;
import cool.taomu.box.netty.mqtt.impl.MqttPingEq;
import cool.taomu.box.netty.mqtt.impl.MqttPubAck;
import cool.taomu.box.netty.mqtt.impl.MqttPubComp;
import cool.taomu.box.netty.mqtt.impl.MqttPubRec;
import cool.taomu.box.netty.mqtt.impl.MqttPubRel;
import cool.taomu.box.netty.mqtt.impl.MqttPublish;
import cool.taomu.box.netty.mqtt.impl.MqttSubscribe;
import cool.taomu.box.netty.mqtt.impl.MqttUnSubscribe;
import cool.taomu.box.netty.mqtt.inter.ICache;
import cool.taomu.box.netty.mqtt.inter.INettyMqtt;
import cool.taomu.box.netty.mqtt.utils.ClientSessionEntityCache;
import cool.taomu.box.netty.mqtt.utils.ISerializationUtils;
import cool.taomu.box.netty.mqtt.utils.JavaSerializationUtils;
import cool.taomu.box.storage.inter.IStorage;
import cool.taomu.box.storage.lmdb.LmdbDataSource;
import cool.taomu.box.storage.lmdb.LmdbProvider;
import cool.taomu.box.storage.lmdb.LmdbUtils;

@Binders(properties="mybatis.properties",value={
  @Binder(named="lmdb.path",bind=String.class,value="./"),
  @Binder(named="lmdb.maxSize",bind=int.class,value="1024"),
  @Binder(named="lmdb.maxDbs",bind=int.class,value="1"),
  @Binder(named="lmdb.maxReaders",bind=int.class,value="126"),
  @Binder(bind=LmdbDataSource.class,to=LmdbProvider.class),
  @Binder(bind=IStorage.class,to=LmdbUtils.class,in=Scope.SINGLETON),
  @Binder(bind=ISerializationUtils.class,to=JavaSerializationUtils.class,in=Scope.SINGLETON),
  @Binder(bind=INettyMqtt.class,named="CONNECT",to=MqttConnect.class,in=Scope.SINGLETON),
  @Binder(bind=INettyMqtt.class,named="DISCONNECT",to=MqttDisconnect.class),
  @Binder(bind=INettyMqtt.class,named="PINGREQ",to=MqttPingEq.class),
  @Binder(bind=INettyMqtt.class,named="PUBACK",to=MqttPubAck.class),
  @Binder(bind=INettyMqtt.class,named="PUBCOMP",to=MqttPubComp.class),
  @Binder(bind=INettyMqtt.class,named="PUBREC",to=MqttPubRec.class),
  @Binder(bind=INettyMqtt.class,named="PUBREL",to=MqttPubRel.class),
  @Binder(bind=INettyMqtt.class,named="UNSUBSCRIBE",to=MqttUnSubscribe.class),
  @Binder(bind=INettyMqtt.class,named="SUBSCRIBE",to=MqttSubscribe.class),
  @Binder(bind=INettyMqtt.class,named="PUBLISH",to=MqttPublish.class)
})
@Mybatis(provider=DruidDataSourceProvider.class,scanMapper="cool.taomu.box.netty.mqtt.dao")
public class NettMqttModule extends AbstractModule {

	@Override
	public void configure() {
		// A TypeLiteral is needed because a generic type such as
		// ICache<Optional<ClientSessionEntity>> cannot be written as a class literal. Consumers
		// must ask for that exact type with the name "ClientSessionEntity". Singleton gives them
		// one shared cache per injector.
		bind(new TypeLiteral<ICache<Optional<ClientSessionEntity>>>(){})
		  .annotatedWith(Names.named("ClientSessionEntity"))
		  .to(ClientSessionEntityCache.class)
		  .in(Singleton.class);
	}

}
