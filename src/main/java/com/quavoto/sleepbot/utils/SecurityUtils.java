/*
 * Computes an MD5 digest over a string built from a key and compares it with the secret's bytes.
 * It also hashes an installed package's first signing certificate with SHA-1 into Base64 text,
 * returning null if the package is missing or the digest is unavailable.
 */
package com.quavoto.sleepbot.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.quavoto.sleepbot.helpers.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class SecurityUtils {
	
	private static final String TAG="Sb.Security";
	
	public static boolean match(String key, String secret) {
		boolean res=false;
		
		// The remainder sets both the salt digit and how many leading key characters are hashed.
		// For a 10-character key it is 3, so the first 3 characters are used. It never exceeds the
		// key length, so substring stays in range, but a null key throws.
		int test=key.length()%7;
		String s1="SleepBot"+test;
		String s2=""+test+"check";
		
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Unable to check the key-secret pair");
			return res;
		}
		md.update((s1+key.substring(0, test)+s2).getBytes());
		res=Arrays.equals(md.digest(), secret.getBytes());
		return res;
	
	}
	
	public static String getSignature(Context context, String packagename) {
		String retstr=null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			byte[] cert = signatures[0].toByteArray();
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(cert);
			retstr= new String(Base64.encode(md.digest(), 0));
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NoSuchAlgorithmException e1) {
		}
		
		return retstr;
	}
}
