package net.wellevo.lib.base64;

/**
 * Base64 of the purchase data sent to the monetization server, on one line.
 */
public class Base64 {
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
