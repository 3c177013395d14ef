/*
 * Builds file paths from two parts with the platform separator.
 */
package base.io.file.util;

import java.io.File;

public class StringUtils {

	/**
	 * Joins two path parts with exactly one separator between them; the second part's trailing
	 * separator stays.
	 */
	public static String joinPaths(String first, String second) {
		String head = first.endsWith(File.separator) ? first.substring(0, first.length() - 1) : first;
		String tail = second.startsWith(File.separator) ? second.substring(1) : second;
		// With the platform separator "/", "a/" and "/b/" give "a/b/", and an empty second part
		// gives "a/".
		return head + File.separator + tail;
	}
}
