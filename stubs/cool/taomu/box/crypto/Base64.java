package cool.taomu.box.crypto;

/**
 * Stand-in for the maker's framework (cool.taomu.box.crypto): decodes Base64 text through
 * java.util.Base64.
 */
public class Base64 {

	private final byte[] data;

	public Base64(final byte[] data) {
		this.data = data;
	}

	public byte[] decode() {
		return java.util.Base64.getDecoder().decode(this.data);
	}
}
