/*
 * Two checks built on message digests: match compares an MD5 hash built from a key against its
 * secret's bytes, and getSignature hashes the first signing certificate of an installed package
 * with SHA.
 */
package com.quavoto.sleepbot.helpers.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;


public class SecurityUtils {
	private static final String TAG = "Sb.Security";

	// Checks a key against its secret using a salted MD5 of the key's prefix.
	@SuppressWarnings("finally")
	public static boolean match(String SP_key, String SP_secret) {
		// With n = key length mod 7, the digest input is "SleepBot"+n, then the key's first n
		// characters, then n+"check"; for a 10-character key n is 3. The key must not be null.
		String purity = "";
		int nchar = SP_key.length();
		purity += nchar % 7;
		purity = "SleepBot" + purity;

		String suf = "";
		suf += nchar % 7;
		suf += "check";

		MessageDigest s;
		try {
			s = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Unable to check the key-secret pair");
			return false;
		}
		s.update((purity + SP_key.substring(0, nchar % 7) + suf).getBytes());

		return MessageDigest.isEqual(s.digest(), SP_secret.getBytes());
	}

	/**
	 * Returns null when the package is unknown, when it has no signatures or when the algorithm is
	 * missing.
	 */
	public static String getSignature(Context pContext, String pkgname) {
		String sig = null;
		try {
			PackageInfo packageInfo =
					pContext.getPackageManager()
							.getPackageInfo(
									pkgname,
									PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			if (signatures.length == 0)
				return null;

			byte[] cert = signatures[0].toByteArray();
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(cert);

			sig = new String(Base64.encode(md.digest(), 0));
		} catch (PackageManager.NameNotFoundException e) {
			sig = null;
		} catch (NoSuchAlgorithmException e) {
			sig = null;
		}
		return sig;
	}
}
