package cool.taomu.box.ioc.ann;

import cool.taomu.box.ioc.entity.Scope;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the maker's framework (cool.taomu.box.ioc), written from NettMqttModule: one binding
 * that TaomuGuiceModule turns into Guice. A non-empty value makes a named constant; otherwise bind is
 * bound (under named, if given) to the class or Provider in to, in the given scope.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Binder {

	String named() default "";

	Class<?> bind();

	String value() default "";

	Class<?> to() default Void.class;

	Scope in() default Scope.DEFAULT;
}
