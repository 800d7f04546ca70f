package cool.taomu.box.ioc.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.binder.ScopedBindingBuilder;
import com.google.inject.name.Names;

import cool.taomu.box.ioc.ann.Binder;
import cool.taomu.box.ioc.ann.Binders;
import cool.taomu.box.ioc.ann.Mybatis;
import cool.taomu.box.ioc.entity.Scope;

import java.io.InputStream;
import java.util.Properties;

import javax.inject.Provider;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.io.ResolverUtil;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.mybatis.guice.MyBatisModule;

/**
 * Stand-in for the maker's framework (cool.taomu.box.ioc): build gives a Guice module that installs
 * the module class itself, binds the properties file and each @Binder of its @Binders, and installs
 * MyBatis for its @Mybatis.
 */
public class TaomuGuiceModule {

	public Module build(final Class<? extends Module> moduleClass) {
		return new AbstractModule() {
			@Override
			protected void configure() {
				try {
					this.install(moduleClass.getDeclaredConstructor().newInstance());
					final Binders binders = moduleClass.getAnnotation(Binders.class);
					if (binders != null) {
						if (!binders.properties().isEmpty()) {
							final Properties properties = new Properties();
							try (InputStream in = moduleClass.getClassLoader().getResourceAsStream(binders.properties())) {
								properties.load(in);
							}
							Names.bindProperties(this.binder(), properties);
						}
						for (final Binder binder : binders.value()) {
							TaomuGuiceModule.bind(this.binder(), binder);
						}
					}
				} catch (final Throwable _e) {
					throw Exceptions.sneakyThrow(_e);
				}
				final Mybatis mybatis = moduleClass.getAnnotation(Mybatis.class);
				if (mybatis != null) {
					this.install(new MyBatisModule() {
						@Override
						protected void initialize() {
							this.bindDataSourceProviderType(mybatis.provider());
							this.bindTransactionFactoryType(JdbcTransactionFactory.class);
							this.addMapperClasses(mybatis.scanMapper(), new ResolverUtil.AnnotatedWith(Mapper.class));
						}
					});
				}
			}
		};
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void bind(final com.google.inject.Binder guice, final Binder binder) {
		if (!binder.value().isEmpty()) {
			// Guice converts the string constant to the type of each injection point.
			guice.bindConstant().annotatedWith(Names.named(binder.named())).to(binder.value());
			return;
		}
		final LinkedBindingBuilder linked = binder.named().isEmpty() ? guice.bind(binder.bind())
				: guice.bind(binder.bind()).annotatedWith(Names.named(binder.named()));
		final ScopedBindingBuilder scoped = Provider.class.isAssignableFrom(binder.to())
				? linked.toProvider((Class) binder.to()) : linked.to(binder.to());
		if (binder.in() == Scope.SINGLETON) {
			scoped.in(Singleton.class);
		}
	}
}
