package unnamed;

/**
 * The CRC-32 of PNG chunks (CLDC has no java.util.zip).
 */
public final class Checksum {

	private static int[] table;

	/**
	 * CRC-32 of length bytes from offset: a chunk's type and data.
	 */
	public static int compute(byte[] data, int offset, int length) {
		if (table == null) {
			table = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					if ((c & 1) != 0) {
						c = 0xEDB88320 ^ (c >>> 1);
					} else {
						c = c >>> 1;
					}
				}
				table[n] = c;
			}
		}
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc = table[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
		}
		return crc ^ 0xFFFFFFFF;
	}
}
