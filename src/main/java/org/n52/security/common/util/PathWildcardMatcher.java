package org.n52.security.common.util;

import java.util.regex.Pattern;

/**
 * Matches a whole path against a pattern in which <code>*</code> stands for any run of characters
 * within one path segment and <code>**</code> for any run including '/'.
 */
public class PathWildcardMatcher {

	private final Pattern m_pattern;

	public PathWildcardMatcher(String pattern, boolean caseSensitive) {
		final StringBuilder regex = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			// "**" has to be tested before '*', or it would become two segment-bound wildcards and
			// never cross '/'.
			if (pattern.startsWith("**", i)) {
				regex.append(".*");
				// Skips the second '*' of "**" so it is not read again as a single '*'.
				i++;
			} else if (pattern.charAt(i) == '*') {
				regex.append("[^/]*");
			} else {
				// Each plain character is quoted, so '.' or '?' in the pattern only match
				// themselves.
				regex.append(Pattern.quote(pattern.substring(i, i + 1)));
			}
		}
		m_pattern = Pattern.compile(regex.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
	}

	public boolean matches(String path) {
		return m_pattern.matcher(path).matches();
	}
}
