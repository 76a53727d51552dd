/*
 * strip trims only the space character from both ends of a string, and join concatenates the
 * elements' toString results with a delimiter.
 */
package eu.lorrelia.fdaq.javaext;

public class FutureString {
	public static String strip(String s) {
		int len = s.length();
		int left = 0;
		while (left < len && s.charAt(left) == ' ') {
			left++;
		}
		// Returning here for an empty or all-space string guarantees that the right-hand loop
		// stops at a non-space index at or after left.
		if (left == len) return "";		
		int right = len - 1;
		while (right >= 0 && s.charAt(right) == ' ') {
			right--;
		}		
		return s.substring(left, right + 1);
	}

	public static String join(String delimiter, Object[] o) {
		String out = "";
		for (int i = 0; i < o.length; i++) {
			if (i > 0) { out += delimiter; }
			// A null element throws NullPointerException, and an empty array returns an empty
			// string.
			out += o[i].toString();
		}

		return out;
	}
}
