/*
 * Copies the first size bytes of an array into a new one; a size past the array's length makes
 * arraycopy throw.
 */
package ir.galnemex.commons.util.string;

public class ByteUtils {

	public static byte[] truncate(byte[] byteArray, int size) {
		byte[] tempByteArray = new byte[size];
		System.arraycopy(byteArray, 0, tempByteArray, 0, size);
		return tempByteArray;
	}

	public static void main(String[] args) {
		String s = "salam";
		System.out.println(new String(truncate(s.getBytes(),2)));
	}
}
