/*
 * Lenient helpers: integer parsing that falls back to 0, and an empty check that counts
 * whitespace-only text as empty.
 */
package com.drasavia.huanhan.common;

/**
 * 字符串工具
 */
public class StringUtils {

	/** 转为整数，不是数字时返回0 */
	public static int toInt(Object obj) {
		if (obj == null)
			return 0;
		try {
			// Goes through toString, so an Integer 5 gives 5, while "5.0" or " 5" give 0.
			return Integer.parseInt(obj.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
}
