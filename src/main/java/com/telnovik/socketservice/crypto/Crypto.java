/*
 * Builds AES keys and IVs from Base64 strings and uses them to encrypt and decrypt text with AES
 * in CBC mode with PKCS5 padding, exchanging ciphertext as Base64. getKeyIV decodes both strings
 * and returns a two-element array holding the Key first and the IV spec second, which encrypt and
 * decrypt then take as separate arguments. makeKey, encrypt and decrypt log a failure and return
 * null rather than throwing.
 */
package com.telnovik.socketservice.crypto;

import android.util.Log;

import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

public class Crypto {

	private static final String TAG = Crypto.class.getName();

	/**
	 * Callers cast element 0 to Key and element 1 to AlgorithmParameterSpec, as test does. Null
	 * comes back only if makeKey fails; malformed Base64 is not caught here and propagates.
	 */
	public static Object[] getKeyIV(String keyBase64, String IVBase64) {
		byte[] key_bytes = Base64.decode(keyBase64.getBytes());
		byte[] iv_bytes = Base64.decode(IVBase64.getBytes());
		Key key = makeKey(key_bytes);
		AlgorithmParameterSpec iv = makeIv(iv_bytes);
		return (key != null && iv != null) ? new Object[] { key, iv } : null;
	}

	/**
	 * The raw bytes are hashed with SHA-256, so input of any length yields a 32-byte AES key. For
	 * example, a 16-byte input still gives 32 key bytes. Returns null if the digest is
	 * unavailable.
	 */
	public static Key makeKey(byte[] key) {
		SecretKeySpec skeySpec = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256"); // use a
																		// 256-bit
																		// digest
																		// for
																		// the
																		// key
			byte[] key_digest = md.digest(key);
			skeySpec = new SecretKeySpec(key_digest, "AES");
		} catch (Exception e) {
			Log.e(TAG, "makeKey() exception");
			e.printStackTrace();
		}

		return skeySpec;
	}

	/**
	 * The IV bytes are used as given. CBC needs 16 bytes, and any other length is only rejected
	 * when encrypt or decrypt calls init, where the error is caught and null is returned.
	 */
	public static AlgorithmParameterSpec makeIv(byte[] iv) {
		AlgorithmParameterSpec iv_spec = new IvParameterSpec(iv);
		return iv_spec;
	}

	public static String encrypt(String text, Key key, AlgorithmParameterSpec iv) {
		String result = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			// getBytes() and new String() use the platform default charset, so both ends must
			// share it for non-ASCII text to round-trip.
			byte[] encrypted = cipher.doFinal(text.getBytes());
			result = new String(Base64.encode(encrypted));
		} catch (Exception e) {
			Log.e(TAG, "encrypt exception");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reverses encrypt. Returns null on a wrong key or IV, on malformed Base64 input, or on bad
	 * padding.
	 */
	public static String decrypt(String textBase64, Key key, AlgorithmParameterSpec iv) {
		String result = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			byte[] encrypted = Base64.decode(textBase64.getBytes());
			byte[] original = cipher.doFinal(encrypted);
			result = new String(original);
		} catch (Exception e) {
			Log.e(TAG, "decrypt exception");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Round-trip self-check that logs the original text, the Base64 ciphertext and the decrypted
	 * text. It assumes getKeyIV did not return null.
	 */
	public static void test() {
		String keyBase64 = "AAAAAAAAAAAAAAAAAAAAAA==";
		String ivBase64 = "AAAAAAAAAAAAAAAAAAAAAA==";
		Object[] keyIv = getKeyIV(keyBase64, ivBase64);
		Key key = (Key) keyIv[0];
		AlgorithmParameterSpec iv = (AlgorithmParameterSpec) keyIv[1];

		String text = "hello, crypto.\"'!@#$%^&*(){}测试";
		Log.d(TAG, "original text: " + text);
		String encrypted = encrypt(text, key, iv);
		Log.d(TAG, "encrypted base64: " + encrypted);
		Log.d(TAG, "decrypted: " + decrypt(encrypted, key, iv));

	}
}
