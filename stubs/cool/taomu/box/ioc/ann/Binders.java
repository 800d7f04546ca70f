package cool.taomu.box.ioc.ann;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the maker's framework (cool.taomu.box.ioc), written from NettMqttModule: the
 * bindings of a module and the classpath properties file bound as named constants.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Binders {

	String properties() default "";

	Binder[] value();
}
