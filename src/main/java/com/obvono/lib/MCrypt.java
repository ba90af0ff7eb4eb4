package com.obvono.lib;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the device details sent to the push server.
 */
public class MCrypt {

	// Placeholders for the push server's shared secret: the server's own key and IV go here.
	private static final String SECRET_KEY = "0123456789abcdef";
	private static final String IV = "fedcba9876543210";

	private final String mTransformation;

	/**
	 * Every init passes an IV, so the transformation must name a mode that takes one.
	 */
	public MCrypt(String transformation) {
		mTransformation = transformation;
	}

	/** With "NoPadding" the text is padded with spaces to a whole 16-byte block first. */
	public byte[] encrypt(String text) throws Exception {
		byte[] data = text.getBytes("UTF-8");
		if (mTransformation.endsWith("NoPadding")) {
			int length = data.length;
			// Rounds up to a whole block: 20 bytes become 32, 16 stay 16, and empty text stays
			// empty.
			data = Arrays.copyOf(data, (length + 15) / 16 * 16);
			Arrays.fill(data, length, data.length, (byte) ' ');
		}
		Cipher cipher = Cipher.getInstance(mTransformation);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "AES"),
				new IvParameterSpec(IV.getBytes("UTF-8")));
		return cipher.doFinal(data);
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		// Two lowercase hex digits per byte. The mask makes byte -1 print as ff, not ffffffff.
		for (byte b : data)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
