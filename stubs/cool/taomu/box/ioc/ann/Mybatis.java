package cool.taomu.box.ioc.ann;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Provider;
import javax.sql.DataSource;

/**
 * Stand-in for the maker's framework (cool.taomu.box.ioc), written from NettMqttModule: the data
 * source provider and the package whose @Mapper interfaces MyBatis serves.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mybatis {

	Class<? extends Provider<DataSource>> provider();

	String scanMapper();
}
