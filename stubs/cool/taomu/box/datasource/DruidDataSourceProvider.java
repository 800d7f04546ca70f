package cool.taomu.box.datasource;

import com.alibaba.druid.pool.DruidDataSource;

import javax.sql.DataSource;

import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * Stand-in for the maker's data source provider (cool.taomu.box.datasource): hands on to
 * mybatis-guice's Druid provider, whose JDBC.* names come from mybatis.properties, and opens the
 * pool when it is handed out.
 */
public class DruidDataSourceProvider extends org.mybatis.guice.datasource.druid.DruidDataSourceProvider {

	@Override
	public DataSource get() {
		final DruidDataSource dataSource = (DruidDataSource) super.get();
		try {
			dataSource.init();
		} catch (final Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
		return dataSource;
	}
}
