/*
 * Describes one row of the synthetic channel functions table: its position, channel and group
 * names, the function name with its argument list, and the command expression. Setting the channel
 * or group name rebuilds a summaryValue string property that a table column can bind to; other
 * setters leave it untouched. equals and hashCode cover every field except the summary, so two
 * rows with equal content but different indexes are not equal.
 */
package application.chartWindow.tabPanes.controls.synchls;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;

public final class ChannelFunctionsTableRowEntry {

  private int index;
  private String channelName;
  private String groupName;
  private String functionName;
  private List<String> functionArguments = new ArrayList<>();
  private String commandExpression;

  /**
   * Holds null until setChannelName or setGroupName is first called.
   */
  private final SimpleStringProperty summaryValue;

  public ChannelFunctionsTableRowEntry(int rowIndex) {
    index = rowIndex;
    summaryValue = new SimpleStringProperty();
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * Table display summary value (ie "Ch0,Voltage")
   *
   * @return summary value
   */
  public String getSummaryValue() {
    return summaryValue.get();
  }

  public void setSummaryValue(String summaryValue) {
    this.summaryValue.set(summaryValue);
  }

  public SimpleStringProperty summaryValueProperty() {
    return summaryValue;
  }

  @Override
  public String toString() {
    return "ChannelFunctionsTableRowEntry{" +
        "index=" + index +
        ", channelName='" + getChannelName() + '\'' +
        ", groupName='" + getGroupName() + '\'' +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ChannelFunctionsTableRowEntry rowEntry = (ChannelFunctionsTableRowEntry) o;
    // Every compared field is mutable, so the hash changes after any setter runs; an entry must
    // not be changed while it sits in a hash-based collection.
    return index == rowEntry.index &&
        Objects.equals(getChannelName(), rowEntry.getChannelName()) &&
        Objects.equals(getGroupName(), rowEntry.getGroupName()) &&
        Objects.equals(getFunctionName(), rowEntry.getFunctionName()) &&
        Objects.equals(getFunctionArguments(), rowEntry.getFunctionArguments()) &&
        Objects.equals(getCommandExpression(), rowEntry.getCommandExpression());
  }

  @Override
  public int hashCode() {
    return Objects
        .hash(index, getChannelName(), getGroupName(), getFunctionName(), getFunctionArguments(),
            getCommandExpression());
  }

  /**
   * Display channel name value (ie "Ch0")
   *
   * @return channel name
   */
  public String getChannelName() {
    return channelName;
  }

  public void setChannelName(String channelName) {
    this.channelName = channelName;
    updateSummaryValue();
  }

  /**
   * Display group name value (ie "Current")
   *
   * @return group name
   */
  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
    updateSummaryValue();
  }

  public String getFunctionName() {
    return functionName;
  }

  public void setFunctionName(String functionName) {
    this.functionName = functionName;
  }

  public List<String> getFunctionArguments() {
    return functionArguments;
  }

  public void setFunctionArguments(List<String> functionArguments) {
    // Stores the caller's list as given, so later changes to that list show through this entry and
    // its equality.
    this.functionArguments = functionArguments;
  }

  public String getCommandExpression() {
    return commandExpression;
  }

  public void setCommandExpression(String commandExpression) {
    this.commandExpression = commandExpression;
  }

  private void updateSummaryValue() {
    // A missing part becomes "?", so after only setChannelName("Ch0") the summary reads "Ch0,?";
    // the group half is passed through convertAbbreviatedGroupToDisplayGroup before display.
    String text = channelName != null ? channelName : "?";
    text += ",";
    text += groupName != null ? SyntheticChannelCommandUtils
        .convertAbbreviatedGroupToDisplayGroup(groupName) : "?";
    summaryValue.set(text);
  }

}
