create table if not exists mqtt_user(uuid varchar(64), clientId varchar(255), onLine varchar(1) default '0', enable varchar(1));
create table if not exists mqtt_session(clientid varchar(255), session varchar(255));
create table if not exists mqtt_retain_message(uuid varchar(64), clientId varchar(255), message text, topic varchar(255), retain varchar(1), will varchar(1));
