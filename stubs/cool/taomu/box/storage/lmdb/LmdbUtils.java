package cool.taomu.box.storage.lmdb;

import cool.taomu.box.storage.inter.IStorage;

import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

import org.lmdbjava.Txn;

/**
 * Stand-in for the maker's framework (cool.taomu.box.storage): IStorage on the one LMDB database,
 * where the name of a database and the key are joined into one LMDB key "db:key".
 */
public class LmdbUtils implements IStorage {

	@Inject
	private LmdbDataSource dataSource;

	private static byte[] key(final String db, final String key) {
		return (db + ":" + key).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public byte[] get(final String db, final String key) {
		try (Txn<byte[]> txn = this.dataSource.getEnv().txnRead()) {
			return this.dataSource.getDbi().get(txn, key(db, key));
		}
	}

	@Override
	public void put(final String db, final String key, final byte[] value) {
		this.dataSource.getDbi().put(key(db, key), value);
	}

	@Override
	public void remove(final String db, final String key) {
		this.dataSource.getDbi().delete(key(db, key));
	}
}
