/*
 * Encrypts request text with AES under a fixed key and IV, and decrypts hex strings back to bytes.
 * encrypt returns raw bytes, which bytesToHex turns into the lowercase hex that decrypt reads.
 * Each call builds a fresh Cipher from the chosen transformation.
 */
package io.fennotia.dataspinads;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//AES encryption of the requests, in the hex that the ad server reads.
public class MCrypt {
	private static final byte[] KEY = "fnt-dataspin-key".getBytes();
	private static final byte[] IV = "fnt-dataspin-iv0".getBytes();
	
	private String transformation;
	
	public MCrypt() {
		this("AES/CBC/NoPadding");
	}
	
	public MCrypt(String transformation) {
		this.transformation = transformation;
	}
	
	public byte[] encrypt(String text) throws Exception {
		byte[] data = text.getBytes("UTF-8");
		// The cipher rejects input that is not a multiple of 16 bytes, so 5 bytes become 16 and 16
		// stay 16. Readers strip the added zeros after decryption, as the tests do with trim.
		if (transformation.endsWith("/NoPadding")) {
			//Zero padding up to a whole number of blocks
			data = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
		}
		return cipher(Cipher.ENCRYPT_MODE).doFinal(data);
	}
	
	public byte[] decrypt(String code) throws Exception {
		// Two hex digits make one byte, so an odd last digit is dropped. Both upper and lower case
		// parse.
		byte[] data = new byte[code.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(code.substring(2 * i, 2 * i + 2), 16);
		return cipher(Cipher.DECRYPT_MODE).doFinal(data);
	}
	
	public static String bytesToHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
	
	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher;
	}
}
