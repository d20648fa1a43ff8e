/*
 * Stand-in for the update information class of Quarch's application library (not available),
 * written from its callers (appBase.AppVersionChecker, appBase.CheckForUpdatesDialogController).
 */
package QuarchApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The latest version of the application, as read from the version file, and where its installer is.
 */
public class QuarchUpdateInfo {
	private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

	public String LatestVersion;
	public String DownloadUrl;


	public QuarchUpdateInfo(String latestVersion, String downloadUrl) {
		this.LatestVersion = latestVersion;
		this.DownloadUrl = downloadUrl;
	}

	/**
	 * Compares a version with the latest one, number by number (e.g. "v1.19.2" with "1.20").
	 *
	 * @param currentVersion the running version
	 * @return "latest" when currentVersion is the latest version or newer, else "update"
	 */
	public String isLatest(String currentVersion) {
		List<Integer> current = versionNumbers(currentVersion);
		List<Integer> latest = versionNumbers(LatestVersion);

		for (int i = 0; i < Math.max(current.size(), latest.size()); i++) {
			int c = i < current.size() ? current.get(i) : 0;
			int l = i < latest.size() ? latest.get(i) : 0;
			if (c != l) {
				return c > l ? "latest" : "update";
			}
		}
		return current.isEmpty() ? "update" : "latest";
	}

	private static List<Integer> versionNumbers(String version) {
		List<Integer> numbers = new ArrayList<>();
		if (version != null) {
			Matcher matcher = NUMBER_PATTERN.matcher(version);
			while (matcher.find()) {
				numbers.add(Integer.parseInt(matcher.group()));
			}
		}
		return numbers;
	}

}
