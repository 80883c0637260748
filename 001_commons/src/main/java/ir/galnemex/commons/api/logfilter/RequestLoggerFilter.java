/*
 * Logs every request except those matched by an ignore list whose entries have the form *-METHOD,
 * segment-METHOD or segment-*.
 */
package ir.galnemex.commons.api.logfilter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RequestLoggerFilter extends AbstractRequestLoggerFilter {
	private Set<String> ignoreList;

	public void setIgnoreList(String ignoreList) {
		// Spaces are removed before splitting, so "users-GET, *-DELETE" yields users-GET and
		// *-DELETE.
		this.ignoreList = new HashSet<String>(Arrays.asList(ignoreList.replace(" ", "").split(",")));
	}

	public Set<String> getIgnoreList() {
		if (ignoreList == null) {
			return new HashSet<String>();
		}
		return ignoreList;
	}

	public boolean isInIgnoreList(MultiReadHttpServletRequest request) {
		String method = request.getMethod().toUpperCase();
		if (getIgnoreList().contains("*-" + method)) {
			return true;
		}
		// With a limit of 5, /app/api/users/7 splits into "", app, api, users, 7, so index 3 is
		// users. A path with fewer than four parts can match only the *-METHOD rule.
		String[] url_split = request.getRequestURI().toString().split("/", 5);
		if (url_split.length < 4) {
			return false;
		}
		if (getIgnoreList().contains(url_split[3] + "-" + method)) {
			return true;
		}
		if (getIgnoreList().contains(url_split[3] + "-*")) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean shouldLog(MultiReadHttpServletRequest request) {
		return !isInIgnoreList(request);
	}

}
