package quataLio;

import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.text.Text;

import properties.ChannelProperties;
import properties.ChannelPropertyRecord;
import properties.StatsGridProperties;

import src.com.quarch.utils.ScalableUnits;
import src.com.quarch.utils.UnitsFormatRecord;

/**
 * A sub-class of TableColumn, used to provide extra methods used by the StatsGrid.
 * Headers are formatted into lines so that there are either one or three elements in each header.
 *
 */
public class StatsGridTableColumn<S, T> extends TableColumn<S, T> {

  private static final int DefaultMinWidth = 20;
  private static final int DefaultMaxWidth = 200;
  private static final int DefaultPrefWidth = 100;
  private static final int DefaultAdditionalWidth = 25;     // Additional white space

  public static final String keySeparator = ":";

  /** A key that can be saved in the stats grid properties (JSON) in order to record
   * the order the columns were created.
   */
  private String saveKey;

  /** The base of the jfxTreeView that represents the stats grid columns.
   * This is the parent node from which all visibility (checkbox) leafs grow.
   */
  private CheckBoxTreeItem<String> baseTreeItem;

  private final ScalableUnits scalableUnits;

  private ObjectProperty<UnitsFormatRecord> unitsFormatRecordProperty = new SimpleObjectProperty<>();

  /*
   * 3 element header in the order 'device:channel:statistic'
   */
  private final String headerParts[];

  /*
   * After formatting and splitting the header on the new line (\n) character we can have either
   * a single element or 3 elements. If the header has 3 elements then the propertiesKey is the string
   * that used to control the visibility of the column using JSON in the properties file.
   * If there is only one element then statsKey has the length zero ("").
   *
   * e.g. For all statistics columns the propertiesKey            =   "Filtered Force:Fz" (header:channel)
   *      statsKey                                                =   "Mean" (header)
   */
  private final String propertiesKeyStr, statsKeyStr;

  private final ChannelPropertyRecord channelPropertyRecord;

  /**
   * Needed to create the tree view node used to control the visibility of the stats grid columns
   */
  private final String columnName;

  public StatsGridTableColumn(String header, ChannelPropertyRecord channelPropertyRecord) {
    super(header);

    this.channelPropertyRecord = channelPropertyRecord;

    // A three-part header "Dev\nCh\nMean" gives columnName "Ch", propertiesKey "Dev:Ch" and
    // statsKey "Mean". A one-part header uses the whole text as the name and key, with an empty
    // statsKey. Any other part count gives "Unknown" and empty keys.
    headerParts = header.split("\n");
    if (headerParts.length == 1) {
      columnName = headerParts[0];

      propertiesKeyStr = headerParts[0];

      statsKeyStr = "";

    } else if (headerParts.length == 3) {
      columnName = headerParts[1];

      propertiesKeyStr = headerParts[0] + keySeparator + headerParts[1];

      statsKeyStr = headerParts[2];

    } else {
      columnName = "Unknown";

      propertiesKeyStr = "";
      statsKeyStr = "";
    }

    // Without a ChannelPropertyRecord the column has no units, so width is measured on the name
    // alone.
    if(channelPropertyRecord != null)
      scalableUnits = channelPropertyRecord.getScalableUnits();
    else
      scalableUnits = null;


    String unitsStr = getUnitsString();
    Text txt = new Text(columnName + unitsStr);

    // Set width
    double minTxtWidth = txt.getLayoutBounds().getWidth() + DefaultAdditionalWidth;

    // Start from the default width, then widen the column
    // so that the entire column name is visible.
    this.setPrefWidth(DefaultPrefWidth);

    if (this.getPrefWidth() < minTxtWidth){
      this.setMinWidth(DefaultMinWidth);
      this.setPrefWidth(minTxtWidth);

      // Max is raised to the text width when needed, so max never falls below pref. For example,
      // text 190 wide gives pref and max of 215.
      if (minTxtWidth > DefaultMaxWidth)
        this.setMaxWidth(minTxtWidth);
      else
        this.setMaxWidth(DefaultMaxWidth);

    } else {
      this.setMinWidth(DefaultMinWidth);
      this.setMaxWidth(DefaultMaxWidth);
    }

  }

  private String getUnitsString() {
    if(getScalableUnits() == null)
      return "";
    else
      return getScalableUnits().getUnits();
  }

  public void setSaveKey(String key) {
    saveKey = key;
  }

  public String getSaveKey() {
    return saveKey;
  }

  /**
   * baseTreeItem must be assigned before setChannelProperties, which writes to it.
   */
  public void setTreeViewNode(CheckBoxTreeItem<String> treeItem, StatsGridProperties copyDefaultStatsGridProperties) {
    baseTreeItem = treeItem;
    setChannelProperties(copyDefaultStatsGridProperties);
  }

  public CheckBoxTreeItem<String> getTreeViewNode() {
    return baseTreeItem;
  }

  public void setHeaderUnitsContextMenu() {
    ContextMenu cm = new ContextMenu();

    /// Set the updated context menu
    super.setContextMenu(cm);
  }

  public ScalableUnits getScalableUnits() {
    return scalableUnits;
  }

  public ChannelPropertyRecord getChannelPropertyRecord() {
    return channelPropertyRecord;
  }

  /**
   * Read the StatsGridProperties and set the value of the baseTreeItem appropriately
   *
   * @param copyDefaultStatsGridProperties
   */
  private void setChannelProperties(StatsGridProperties copyDefaultStatsGridProperties) {
    // The selection is changed only when both propertiesKey and statsKey are found. Otherwise the
    // tree item keeps its current state. Columns without a record are selected.
    Map<String, ChannelProperties> channels = copyDefaultStatsGridProperties.getChannels();
    if (channels.containsKey(propertiesKeyStr)) {
      ChannelProperties channel = channels.get(propertiesKeyStr);
      if (channel.getStatistics().containsKey(statsKeyStr)) {
        if (getChannelPropertyRecord() == null) {
          baseTreeItem.setSelected(true);

        } else {
          baseTreeItem.setSelected(getChannelPropertyRecord().isVisible());
        }
      }
    }

  }


  /**
   * Set the UnitsFormatRecord associated with this column.
   *
   * @param value
   */
  public void setUnitsFormatRecord(UnitsFormatRecord value) {
    // Needs a non-null ChannelPropertyRecord. The record's default units are updated before the
    // property fires.
    channelPropertyRecord.setDefaultUnitsStr(value.units);
    unitsFormatRecordProperty.set(value);
  }

  public UnitsFormatRecord getUnitsFormatRecord() {
    return unitsFormatRecordProperty.get();
  }

  String getPropertiesKeyStr() {
    return propertiesKeyStr;
  }

  public String getStatsKeyStr() {
    return statsKeyStr;
  }

  public BooleanProperty getVisibleProperty() {
    return visibleProperty();
  }

  @Override
  public String toString() {
    // Joins the header parts with keySeparator, so "Dev\nCh\nMean" becomes "Dev:Ch:Mean".
    String retVal = "";
    for(String str : headerParts) {
      if(retVal.isEmpty()) {
        retVal += str;
      } else {
        retVal += keySeparator + str;
      }
    }

    return retVal;
  }

}
