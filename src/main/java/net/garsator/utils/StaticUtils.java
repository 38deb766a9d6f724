/*
 * Turns a text into a fixed-length digest, 64 hex characters, two for each byte of the 32-byte
 * hash.
 */
package net.garsator.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class StaticUtils {

	/**
	 * SHA-256 of the text's UTF-8 bytes, in lower-case hex.
	 */
	public static String hashString(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// getInstance can throw NoSuchAlgorithmException only on a platform without SHA-256, which
		// every Java platform must provide.
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		return HexFormat.of().formatHex(digest.digest(text.getBytes("UTF-8")));
	}
}
