package com.selsania.util;

/**
 * The app's keys are kept encoded in the classes that use them and pass through decodeString
 * before use. The decoding is not part of this code base: decodeString hands back the value it
 * is given, unchanged, so every key reaches its user still encoded.
 */
public class APIKeys {

	public static String decodeString(String encoded) {
		return encoded;
	}

}
