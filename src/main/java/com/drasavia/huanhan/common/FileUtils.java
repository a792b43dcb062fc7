/*
 * Gives the extension of a file name, looking only at its last path segment.
 */
package com.drasavia.huanhan.common;

/**
 * 文件工具
 */
public class FileUtils {

	/** 文件的扩展名（不含点），没有时返回空串 */
	public static String getFileFormat(String fileName) {
		if (StringUtils.isEmpty(fileName))
			return "";
		int point = fileName.lastIndexOf('.');
		// For "a.b/c" the dot is at 1 and the last segment starts at 4, so "" is returned. A name
		// with no dot gives -1, which also returns "".
		if (point < fileName.lastIndexOf('/') + 1)
			return "";
		return fileName.substring(point + 1);
	}
}
