/*
 * Computes the apiSign digest of a parameter list: SHA-1 over the UTF-8 bytes of the unencoded
 * name=value text.
 */
package com.pelronor.hybird.module.ybzhy.utils;

import java.security.MessageDigest;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * apiSign：参数按列表顺序写成 name=value，以 & 连接，取 SHA-1 的小写十六进制。空值记为空串。
 */
public class SHA1Util {
	public static String encodeSHA(List<NameValuePair> params) throws Exception {
		StringBuilder text = new StringBuilder();
		for (NameValuePair pair : params) {
			if (text.length() > 0) {
				text.append('&');
			}
			// Values are signed before URL encoding, so a=1 and b=x y give the text a=1&b=x y. The
			// list must hold the same pairs, in the same order, as the request it signs.
			text.append(pair.getName()).append('=').append(pair.getValue() == null ? "" : pair.getValue());
		}
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff stops negative bytes from sign-extending, so each byte gives
			// exactly two hex digits; for example, -1 gives ff.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
