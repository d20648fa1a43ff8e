package src.com.quarch.utils.javafx;

// One item of the user's channel tree ordering: its type ("root", "group" or "channel") and its name.
public class ChannelsTreeItem {
	public String type;
	public String name;

	public ChannelsTreeItem(String type, String name) {
		this.type = type;
		this.name = name;
	}
}
