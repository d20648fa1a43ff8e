package application.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import src.com.quarch.utils.javafx.ChannelsTreeItem;

// The user's channel tree order is kept in the recording's conf.xml and read back when the recording is opened
class ChannelsTreeConfigTest
{
	@TempDir
	Path recordingDir;

	private static ChannelsTreeConfig channelsTreeConfig()
	{
		// The tree's part of the configuration is looked up by the name "ChannelsTree".
		return (ChannelsTreeConfig) Configuration.getInstance().getConfig("ChannelsTree");
	}

	@Test
	void userOrderSurvivesSaveAndLoad()
	{
		Configuration configuration = Configuration.getInstance();
		// Configuration is a single shared instance; this points its conf.xml at the temporary
		// recording folder.
		configuration.setConfFileDir(recordingDir.toFile());
		// A resizable list, since the list read back through getChannelsTreeItems is cleared
		// further down.
		channelsTreeConfig().setChannelsTreeItems(new ArrayList<>(Arrays.asList(
				new ChannelsTreeItem("root", "Channels"),
				new ChannelsTreeItem("group", "Voltage"),
				new ChannelsTreeItem("channel", "5V"),
				new ChannelsTreeItem("channel", "12V"))));

		// Save and load each return true on success; the order checked below is what came back
		// from the file.
		assertTrue(configuration.saveConfig());
		assertTrue(configuration.loadConfig());

		List<ChannelsTreeItem> loaded = channelsTreeConfig().getChannelsTreeItems();
		assertEquals(4, loaded.size());
		String[][] expected = { { "root", "Channels" }, { "group", "Voltage" }, { "channel", "5V" }, { "channel", "12V" } };
		for (int i = 0; i < expected.length; i++)
		{
			// the comparators that apply the order match types ignoring case
			assertTrue(expected[i][0].equalsIgnoreCase(loaded.get(i).type), loaded.get(i).type);
			assertEquals(expected[i][1], loaded.get(i).name);
		}

		// Back to the device's order: an empty ordering is saved and read back as the default
		channelsTreeConfig().getChannelsTreeItems().clear();
		assertTrue(configuration.saveConfig());
		assertTrue(configuration.loadConfig());
		assertTrue(channelsTreeConfig().isDefault());
	}
}
