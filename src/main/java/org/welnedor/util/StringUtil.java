/*
 * Maps null and zero-length strings to null; any other string passes through unchanged.
 */
package org.welnedor.util;

public class StringUtil {

	public static String emptyToNull(String x) {
		return x == null || x.length() == 0 ? null : x;
	}
	
}
