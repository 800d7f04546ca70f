package cool.taomu.box.storage.lmdb;

import org.lmdbjava.Dbi;
import org.lmdbjava.Env;

/**
 * Stand-in for the maker's framework (cool.taomu.box.storage): an open LMDB environment and its one
 * database.
 */
public class LmdbDataSource {

	private final Env<byte[]> env;

	private final Dbi<byte[]> dbi;

	public LmdbDataSource(final Env<byte[]> env, final Dbi<byte[]> dbi) {
		this.env = env;
		this.dbi = dbi;
	}

	public Env<byte[]> getEnv() {
		return this.env;
	}

	public Dbi<byte[]> getDbi() {
		return this.dbi;
	}
}
