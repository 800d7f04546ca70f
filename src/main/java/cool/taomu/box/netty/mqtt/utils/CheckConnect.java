package cool.taomu.box.netty.mqtt.utils;

import cool.taomu.box.netty.mqtt.dao.entity.MqttUserEntity;
import cool.taomu.box.netty.mqtt.extend.MqttUtils;
import cool.taomu.box.netty.mqtt.service.MqttConnectService;

import io.netty.channel.Channel;

/**
 * 用于检查connect消息主要变量
 */
public class CheckConnect {

    public static boolean version(int ver){
        switch (ver){
            case 3:
            case 4:
                return true;
        }
        return false;
    }

    public static boolean clientId(Channel channel,String clientId, MqttConnectService service){
        //检查clientId是否存在数据库
        MqttUserEntity entity = service.getUserInfo(clientId);
        //检查ID是否占用，如果已经在线则不可登录
        if (entity != null  && entity.getClientId().equals(clientId) && entity.getOnLine().equals("0")){
            MqttUtils.setClientId(channel,clientId);
            return true;
        }
        return false;
    }

    /**
     * 鉴权认证
     * @param addr 客户端地址
     * @param clientId clientId
     * @return true or false
     */
    public static boolean authorized(String addr, String clientId){ //鉴权认证
        return true;
    }

    /**
     * 用户鉴权
     * @param clientId clientId
     * @param userName userName
     * @param password password
     * @return true or false
     */
    public static boolean userAuth(String clientId,String userName,byte[] password){

        return true;
    }


}
