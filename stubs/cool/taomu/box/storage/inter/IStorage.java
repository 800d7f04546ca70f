package cool.taomu.box.storage.inter;

/**
 * Stand-in for the maker's framework (cool.taomu.box.storage): a byte store of keys in named
 * databases. get gives null when nothing is stored under the key.
 */
public interface IStorage {

	byte[] get(String db, String key);

	void put(String db, String key, byte[] value);

	void remove(String db, String key);
}
