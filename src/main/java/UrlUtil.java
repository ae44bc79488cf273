/**
 * Resolves a link against the URL of the page it is on.
 */
public final class UrlUtil {

	/**
	 * Absolute links (with a scheme), "ext:" commands and "$(var)" links are returned as they
	 * are; "//host" takes the base's scheme, "/path" its host, "#card", "?query" and relative
	 * paths its path, with "." and ".." segments removed.
	 */
	public static String resolve(String base, String href) {
		if (href == null)
			return null;
		href = href.trim();
		// href is trimmed first, so the scheme test sees its first character.
		if (base == null || base.length() == 0 || hasScheme(href) || href.startsWith("$"))
			return href;
		int schemeEnd = base.indexOf("://");
		if (schemeEnd == -1)
			return href;
		if (href.startsWith("//"))
			return base.substring(0, schemeEnd + 1) + href;
		int hostEnd = base.indexOf('/', schemeEnd + 3);
		int queryStart = firstOf(base, "?#", schemeEnd + 3);
		if (hostEnd == -1 || queryStart != -1 && queryStart < hostEnd)
			hostEnd = queryStart;
		String root = hostEnd == -1 ? base : base.substring(0, hostEnd);
		// A base with no path acts as "/".
		String path = hostEnd == -1 ? "/" : base.substring(hostEnd);
		// An empty href returns the base whole, query and fragment included.
		if (href.length() == 0)
			return base;
		if (href.charAt(0) == '#') {
			int hash = path.indexOf('#');
			// A "#card" link replaces only the base's fragment and keeps its query.
			return root + (hash == -1 ? path : path.substring(0, hash)) + href;
		}
		int end = firstOf(path, "?#", 0);
		if (end != -1)
			path = path.substring(0, end);
		if (href.charAt(0) == '?')
			return root + path + href;
		if (href.charAt(0) != '/')
			href = path.substring(0, path.lastIndexOf('/') + 1) + href;
		return root + normalize(href);
	}

	private static boolean hasScheme(String href) {
		int colon = href.indexOf(':');
		// Only letters, digits, '+', '-' and '.' may come before the colon, so "ext:cmd" counts
		// and "a/b:c" does not.
		if (colon <= 0)
			return false;
		for (int i = 0; i < colon; i++) {
			char c = href.charAt(i);
			if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.'))
				return false;
		}
		return true;
	}

	/** The index of the first of chars in s from from on, or -1. */
	static int firstOf(String s, String chars, int from) {
		for (int i = from; i < s.length(); i++)
			if (chars.indexOf(s.charAt(i)) != -1)
				return i;
		return -1;
	}

	// Removes "." and ".." segments from an absolute path, keeping any query.
	private static String normalize(String path) {
		int q = firstOf(path, "?#", 0);
		String tail = q == -1 ? "" : path.substring(q);
		if (q != -1)
			path = path.substring(0, q);
		java.util.Vector parts = new java.util.Vector();
		int start = 1;
		// The <= lets a trailing slash make an empty last segment, so "/a/" stays "/a/".
		while (start <= path.length()) {
			int slash = path.indexOf('/', start);
			if (slash == -1)
				slash = path.length();
			String seg = path.substring(start, slash);
			if (seg.equals("..")) {
				// ".." above the root is dropped: "/../x" gives "/x".
				if (parts.size() > 0)
					parts.removeElementAt(parts.size() - 1);
				// A final "." or ".." keeps a trailing slash: "/a/b/.." gives "/a/".
				if (slash == path.length())
					parts.addElement("");
			}
			else if (seg.equals(".")) {
				if (slash == path.length())
					parts.addElement("");
			}
			else
				parts.addElement(seg);
			start = slash + 1;
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < parts.size(); i++)
			out.append('/').append((String) parts.elementAt(i));
		// An empty path still gives "/".
		if (out.length() == 0)
			out.append('/');
		return out.append(tail).toString();
	}
}
