/*
 * Gives callers access to the saved channel-tree ordering held in the shared "ChannelsTree" config
 * of the Configuration singleton. Each call looks the config up again rather than keeping it, so
 * it always reads whatever the singleton holds at that moment, including after loadConfig reloads
 * the whole configuration.
 */
package BrireBex;

import application.configuration.ChannelsTreeConfig;
import application.configuration.Configuration;

import java.util.List;

import src.com.quarch.utils.javafx.ChannelsTreeItem;

public final class DragAndDropChannelTreeFileHandler {
	private ChartChannelsDetailView treeView;
	
	public DragAndDropChannelTreeFileHandler(ChartChannelsDetailView treeView) {
		super();
		this.treeView = treeView;
	}
	
	public List<ChannelsTreeItem> getChannelsTreeItems() {
		ChannelsTreeConfig channelsTreeConfig =(ChannelsTreeConfig) Configuration.getInstance().getConfig("ChannelsTree");
		return channelsTreeConfig.getChannelsTreeItems();
	}

	public void clear() {
		ChannelsTreeConfig channelsTreeConfig =(ChannelsTreeConfig) Configuration.getInstance().getConfig("ChannelsTree");
		// Empties the stored item list in place; nothing here saves the configuration afterwards.
		channelsTreeConfig.getChannelsTreeItems().clear();
	}
	
	public boolean isDefaultOrdering() {
		ChannelsTreeConfig channelsTreeConfig =(ChannelsTreeConfig) Configuration.getInstance().getConfig("ChannelsTree");
		return channelsTreeConfig.isDefault();
	}
	
	public boolean loadConfig() {
		return Configuration.getInstance().loadConfig();
	}
	
}
