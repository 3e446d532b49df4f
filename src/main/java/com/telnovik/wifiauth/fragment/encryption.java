package com.telnovik.wifiauth.fragment;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.util.Base64;

import com.obvevio.util.CommonUtil;

/**
 * What the campus portals are sent in place of a plain password: the MD5 of the password for the
 * platform's online-IP list, and for the portal login the time and password enciphered with a
 * key (XXTEA over 32-bit words), in Base64, with a SHA-1 sign over the login's fields.
 */
public class encryption {
	private static final int DELTA = 0x9E3779B9;

	public static String password(String plain) {
		return CommonUtil.getMD5Str(plain);
	}

	/** The message enciphered with the key; each char of the result holds one byte. */
	public static String srun_encode(String msg, String key) {
		int[] v = toWords(bytes(msg), true);
		int[] k = toWords(bytes(key), false);
		if (k.length < 4) {
			int[] k4 = new int[4];
			System.arraycopy(k, 0, k4, 0, k.length);
			k = k4;
		}
		int n = v.length - 1;
		int z = v[n], y, sum = 0, e, p, q = 6 + 52 / (n + 1);
		while (q-- > 0) {
			sum += DELTA;
			e = sum >>> 2 & 3;
			for (p = 0; p <= n; p++) {
				y = v[(p + 1) % (n + 1)];
				z = v[p] += ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
			}
		}
		StringBuilder out = new StringBuilder();
		for (int w : v)
			for (int i = 0; i < 4; i++)
				out.append((char) (w >>> (8 * i) & 0xFF));
		return out.toString();
	}

	public static String srun_base64(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) s.charAt(i);
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}

	public static String sign(int time, String ip, String user, String acId, String password, String key) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] d = sha1.digest(bytes(time + "" + ip + user + acId + password + key));
			StringBuilder hex = new StringBuilder();
			for (byte b : d)
				hex.append(String.format("%02x", b & 0xFF));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] bytes(String s) {
		try {
			return (s == null ? "" : s).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Little-endian words; the message gets its byte length as a last word. */
	private static int[] toWords(byte[] b, boolean withLength) {
		int n = (b.length + 3) / 4;
		int[] w = new int[withLength ? n + 1 : n];
		for (int i = 0; i < b.length; i++)
			w[i >>> 2] |= (b[i] & 0xFF) << (8 * (i & 3));
		if (withLength)
			w[n] = b.length;
		return w;
	}
}
