package cool.taomu.box.storage.lmdb;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.lmdbjava.ByteArrayProxy;
import org.lmdbjava.DbiFlags;
import org.lmdbjava.Env;

/**
 * Stand-in for the maker's framework (cool.taomu.box.storage): opens the LMDB environment from the
 * lmdb.* constants (lmdb.maxSize in MiB) and its database.
 */
public class LmdbProvider implements Provider<LmdbDataSource> {

	@Inject
	@Named("lmdb.path")
	private String path;

	@Inject
	@Named("lmdb.maxSize")
	private int maxSize;

	@Inject
	@Named("lmdb.maxDbs")
	private int maxDbs;

	@Inject
	@Named("lmdb.maxReaders")
	private int maxReaders;

	@Override
	public LmdbDataSource get() {
		final Env<byte[]> env = Env.create(ByteArrayProxy.PROXY_BA).setMapSize(this.maxSize * 1024L * 1024L)
				.setMaxDbs(this.maxDbs).setMaxReaders(this.maxReaders).open(new File(this.path));
		return new LmdbDataSource(env, env.openDbi("box", DbiFlags.MDB_CREATE));
	}
}
