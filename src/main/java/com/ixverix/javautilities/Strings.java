package com.ixverix.javautilities;

/**
 * String helpers shared by the utility classes.
 */
public class Strings {
	/**
	 * Compares dotted release strings part by part as numbers, so "4.0.3" is older than "15". A
	 * missing part counts as 0, so "1.6" equals "1.6.0".
	 * @return negative when left is older than right, 0 when equal, positive when newer
	 */
	public static int versionCompare(String left, String right) {
		String[] leftParts = left.split("\\.");
		String[] rightParts = right.split("\\.");
		for (int i = 0; i < Math.max(leftParts.length, rightParts.length); ++i) {
			int leftPart = (i < leftParts.length) ? Integer.parseInt(leftParts[i]) : 0;
			int rightPart = (i < rightParts.length) ? Integer.parseInt(rightParts[i]) : 0;
			if (leftPart != rightPart) {
				return Integer.compare(leftPart, rightPart);
			}
		}
		return 0;
	}
}
