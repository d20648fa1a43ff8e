package QuarchApplication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The update check reads the published version file and tells whether the running version is the latest
class UpdateInfoTest
{
	@TempDir
	Path dir;

	private String versionFile(String content) throws Exception
	{
		Path file = dir.resolve("current_version.xml");
		Files.writeString(file, content);
		return file.toUri().toString();
	}

	@Test
	void newerPublishedVersionIsAnUpdate() throws Exception
	{
		String url = versionFile("<UpdateInfo><LatestVersion>1.20</LatestVersion><DownloadUrl>https://example.invalid/QPS_1.20.exe</DownloadUrl></UpdateInfo>");

		QuarchUpdateInfo updateInfo = QuarchApplication_2.getUpdateInfo(url);

		assertEquals("1.20", updateInfo.LatestVersion);
		assertEquals("https://example.invalid/QPS_1.20.exe", updateInfo.DownloadUrl);
		assertEquals("update", updateInfo.isLatest("v1.19.4"));
		// Numbers compare as numbers, not as text
		assertEquals("update", QuarchApplication_2.getUpdateInfo(versionFile("<UpdateInfo><LatestVersion>1.10</LatestVersion></UpdateInfo>")).isLatest("1.9"));
	}

	@Test
	void sameVersionIsTheLatest() throws Exception
	{
		QuarchUpdateInfo updateInfo = QuarchApplication_2.getUpdateInfo(versionFile("<UpdateInfo><LatestVersion>1.20</LatestVersion></UpdateInfo>"));

		assertEquals("latest", updateInfo.isLatest("1.20"));
		assertEquals("latest", updateInfo.isLatest("v1.20.0"));
	}

	@Test
	void unreadableVersionFileGivesNoUpdateInfo() throws Exception
	{
		assertNull(QuarchApplication_2.getUpdateInfo(dir.resolve("missing.xml").toUri().toString()));
		assertNull(QuarchApplication_2.getUpdateInfo(versionFile("<UpdateInfo><LatestVersion>")));
	}
}
