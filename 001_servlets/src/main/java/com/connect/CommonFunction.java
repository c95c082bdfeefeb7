/*
 * Gives the empty string for null and returns any other string unchanged, without trimming.
 */
package com.connect;

public class CommonFunction {

	public static String checkNull(String value) {
		return value == null ? "" : value;
	}
}
