/*
 * Generates RSA key pairs, encrypts short text with the public key and decrypts it with the
 * private key using PKCS#1 padding, and converts key pairs to and from PEM text through Bouncy
 * Castle. That PEM text is what saveKeypairToSP stores in a private SharedPreferences file and
 * what readKeypairFromSP parses back into a KeyPair, so keyPem and pemKey(…, true) must stay
 * inverses of each other. Most failures print or log the stack trace and return null.
 */
package com.telnovik.socketservice.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.util.encoders.Base64;

@SuppressWarnings("deprecation")
public class CryptoPub {

	private static final String TAG = CryptoPub.class.getName();

	/**
	 * Uses a 1024-bit modulus. Returns null only when no RSA provider exists. Generation can take
	 * noticeable time, which the before and after log lines bracket.
	 */
	public static KeyPair genKeyPair() {
		Log.d(TAG, "before gen rsa keypair ...");
		KeyPairGenerator kpg;
		try {
			kpg = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		kpg.initialize(1024);
		KeyPair keyPair = kpg.generateKeyPair();
		Log.d(TAG, "gen rsa keypair done");
		return keyPair;
	}

	/**
	 * With PKCS#1 v1.5 padding, a 1024-bit key can encrypt at most 128 − 11 = 117 bytes of input.
	 * Longer text makes doFinal throw, and this method returns null. The output is the Base64 form
	 * of one 128-byte block.
	 */
	public static String encrypt(String text, KeyPair keyPair) {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
			byte[] encrypted = c.doFinal(text.getBytes());
			encrypted = Base64.encode(encrypted);
			return new String(encrypted);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Needs the private half of the same pair used to encrypt. Any failure is logged and null is
	 * returned.
	 */
	public static String decrypt(String textBase64, KeyPair keyPair) {
		String result = null;
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			byte[] encrypted = Base64.decode(textBase64.getBytes());
			byte[] original = c.doFinal(encrypted);
			result = new String(original);
		} catch (Exception e) {
			Log.e(TAG, "decrypt failed", e);
		}
		return result;
	}

	/**
	 * Accepts any object PEMWriter can write: a whole KeyPair, which saveKeypairToSP relies on, or
	 * a single public or private key, as test shows. flush and close run before toString, so all
	 * the text has reached baos.
	 */
	public static String keyPem(Object pubKey) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PEMWriter pemWriter = new PEMWriter(new PrintWriter(baos));
		try {
			pemWriter.writeObject(pubKey);
			pemWriter.flush();
			pemWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return baos.toString();
	}

	/**
	 * With toConvert false, the parsed object is returned as is. With true, it is cast to
	 * PEMKeyPair, so the PEM must hold a key pair; a lone public key raises an uncaught
	 * ClassCastException. The converter uses the provider registered as "BC", and a conversion
	 * failure returns null.
	 */
	public static Object pemKey(String pem, boolean toConvert) {
		StringReader sr = new StringReader(pem);
		PEMParser pemParser = new PEMParser(sr);
		Object o = null;
		try {
			o = pemParser.readObject();
			pemParser.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (!toConvert) {
			return o;
		}

		JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
		KeyPair keyPair = null;
		try {
			keyPair = converter.getKeyPair((PEMKeyPair) o);
		} catch (PEMException e) {
			e.printStackTrace();
		}
		return keyPair;
	}

	/**
	 * Nothing is written if PEM encoding fails. commit() writes synchronously before returning.
	 */
	public static void saveKeypairToSP(Context context, String spName, String keyname, KeyPair keyPair) {
		String keypairPem = keyPem(keyPair);
		if (keypairPem != null) {
			SharedPreferences sharedPref = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(keyname, keypairPem);
			editor.commit();
		}
	}

	/**
	 * Returns null if the entry is absent. Otherwise the stored PEM must be a full key pair, which
	 * is what saveKeypairToSP writes.
	 */
	public static KeyPair readKeypairFromSP(Context context, String spName, String keyName) {
		SharedPreferences sharedPref = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		String keypairPem = sharedPref.getString(keyName, null);
		return keypairPem != null ? (KeyPair) pemKey(keypairPem, true) : null;
	}

	public static void test() {
		KeyPair keyPair = genKeyPair();
		if (keyPair == null) {
			return;
		}

		// Round-trips the fresh pair through PEM before use, so the test exercises the same path
		// that readKeypairFromSP takes.
		keyPair = (KeyPair) pemKey(keyPem(keyPair), true);
		Log.d(TAG, "public key pem: \n" + keyPem(keyPair.getPublic()));
		Log.d(TAG, "private key pem: \n" + keyPem(keyPair.getPrivate()));

		String text = "hello, crypto.\"'!@#$%^&*(){}测试";
		Log.d(TAG, "original text: " + text);
		String encrypted = encrypt(text, keyPair);
		Log.d(TAG, "encrypted base64: " + encrypted);
		Log.d(TAG, "decrypted: " + decrypt(encrypted, keyPair));
	}
}
