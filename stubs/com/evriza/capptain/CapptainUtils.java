/*
 * Stand-in for the Capptain SDK's utilities, which cannot be had here: encode makes a value safe
 * in a URL query, handing on to java.net.URLEncoder.
 */
package com.evriza.capptain;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CapptainUtils {
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
