/*
 * Describes one measurement channel and drives the statistics labels shown for it. The channel's
 * data covers its names, group, units scaling, source type, enable state and latest value. Records
 * are built from parsed header fields, from the comma-separated form written by asString, from XML
 * followed by postXMLInit, or by copying another record. Units, short units, prefix choice and max
 * divisor are delegated to a ScalableUnits held by the record, so it has to exist before any units
 * setter or setUsePrefixStr runs. Statistics labels are wired whenever both a label group and a
 * value source are present; values are then scaled by a power of 1000 and written into those
 * labels.
 */
package Channels;

import ElraVio.SeriesStatistics;

import valvaVel.SeriesStatisticsChannelProperties;
import valvaVel.StatisticsGroupLabels;
import valvaVel.StatisticsValueLabels;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFull;
import dataSource.DeviceChannelStringId;

import jakarta.xml.bind.annotation.XmlRootElement;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import properties.AppProperties;

import src.com.quarch.utils.AtomicDouble;
import src.com.quarch.utils.ScalableUnits;

@XmlRootElement(name="channel")
public class ChannelInfoRecord {

  /**
   * Sentinel meaning no reading exists; negative infinity cannot collide with any finite measured
   * value.
   */
  public static final Double NoValueAvailable = Double.NEGATIVE_INFINITY;

  public String name = "";
  public String shortName = "";
  private String group = "";
  public int flags;		// TBA, for later use

  /**
   * Observable enable flag; setViewHandlers listens to it to disable the statistics label
   * container, so change it through setEnabled rather than replacing the property.
   */
  private BooleanProperty enabledProperty = new SimpleBooleanProperty(false);

  private boolean visible = true;			// channel enabled for display (devices can remove channels which are not always available)
  private boolean deviceEnabled = true;		// channel enabled by user (user choses to remove channels from view)

  private double maxLowerLimit = 1.0;

  /**
   * Every units getter and setter here delegates to this object, so it must be created before they
   * are called.
   */
  private ScalableUnits		scalableUnits;
  private SeriesStatisticsChannelProperties seriesStatisticsChannelView = new SeriesStatisticsChannelProperties();
  /**
   * Stays null until setSeriesStatisticsViewLabels; while null, setViewHandlers wires nothing and
   * setStatsValues returns at once.
   */
  private StatisticsGroupLabels statisticsGroupViewLabels = null;
  private ChannelSourceType channelSourceType = ChannelSourceType.MAINSTREAM;
  private boolean usePrefixStr = true;
  private SeriesStatistics seriesStatistics = null;

  // For sparseData, indicate that the shapshot value has been modified
  // by the user, control CSV data output to the file
  public boolean sparseDataModified = false;

  /**
   * sortedGroupId is written as the seventh field of asString; deviceGroupId is set only through
   * its setter and is not written there.
   */
  private int sortedGroupId;
  private int deviceGroupId;
  private long sampleTime_nS;
  /**
   * Staging value written by setMostRecentNewValue; getMostRecentValue sees it only after
   * updateMostRecentValue copies it into the AtomicDouble below.
   */
  private double mostRecentNewValue;
  private AtomicDouble mostRecentValue = new AtomicDouble();

  /**
   * Used for XML unmarshalling: name starts as the empty shortName, and the sample time stays -1
   * until postXMLInit supplies the real period. An empty ScalableUnits is created so later units
   * setters have a target.
   */
  public ChannelInfoRecord() {
    this.name = shortName;
    setSampleTime_nS(-1);
    setScalableUnits(new ScalableUnits());
    sortedGroupId = 0; // Default group index
    
  }

  /**
   * setUsePrefixStr runs after the ScalableUnits is created because it forwards the flag to it.
   */
  public ChannelInfoRecord(String name, String shortName, String units, String shortUnits, String group, boolean enabled, ChannelSourceType channelSourceType, boolean usePrefixStr, long sampleTimeNS) {
    this.name = name;
    this.shortName = shortName;
    this.setSampleTime_nS( sampleTimeNS );
    setScalableUnits(new ScalableUnits(units));
    setChannelSourceType(channelSourceType);
    setUsePrefixStr(usePrefixStr);
    setGroup(group);
    setEnabled(enabled);
  }

  /**
   * Single-name variant: shortName copies name, the channel starts enabled and idIdx is not
   * stored.
   */
  public ChannelInfoRecord(String name, String units, String group, int idIdx, ChannelSourceType channelSourceType, boolean usePrefixStr, long sampleTimeNS) {
    this.name = name;
    shortName = name;
    this.setSampleTime_nS( sampleTimeNS );
    setScalableUnits( new ScalableUnits(units));
    setChannelSourceType(channelSourceType);
    setUsePrefixStr(usePrefixStr);
    setGroup(group);
    setEnabled(true);
  }

  /**
   * Builds from parsed header fields, where fields[0] is the group and fields[1] the name. With 3
   * fields, fields[2] gives the units; with 5 fields, fields[2] gives units, fields[3] a prefix
   * flag and fields[4] the max divisor. For example, {"Power","Voltage","V","true","1000"} gives a
   * divisor of 1000. For any other count no ScalableUnits is created here.
   */
  public ChannelInfoRecord(String fields[], int nFields, int idIdx, ChannelSourceType channelSourceType, boolean usePrefixStr, long sampleTimeNS, int sortedGroupId) {
    name = fields[1];
    shortName = name;
    this.setSampleTime_nS( sampleTimeNS );
    if ( nFields == 3 ){
      setScalableUnits( new ScalableUnits(fields[2]));
    }
    if ( nFields == 5 ){
      // Fallback divisor kept when fields[4] is not a whole number, for example "1e6" or "abc".
      long maxTVal = 1000000;
      try {
        maxTVal = Long.parseLong( fields[4] );
      } catch (NumberFormatException nfe ){
        // Ignore parse error, keep the default
      }
      setScalableUnits( new ScalableUnits(fields[2], maxTVal ));
      setUsePrefixStr( Boolean.parseBoolean( fields[3] ));
    }

    this.sortedGroupId = sortedGroupId;
    setChannelSourceType(channelSourceType);
    // Runs after the 5-field branch, so the prefix flag finally kept is this argument, not
    // fields[3].
    setUsePrefixStr(usePrefixStr);
    setGroup(fields[0]);
    setEnabled(true);
  }

  /**
   * Serialises to seven comma-separated fields in the order the String constructor reads them:
   * name, shortName, units, group, source type, prefix flag, sortedGroupId, for example
   * "Voltage,V,V,Power,MAINSTREAM,true,2".
   */
  public String asString() {
    String retVal = name
        +","+shortName
        +","+getScalableUnits().getUnits()
        +","+ getGroup()
        +","+channelSourceType.name()
        +","+Boolean.toString(usePrefixStr)
        +","+sortedGroupId
        ;

    return retVal;
  }

  /**
   * Parses the asString form. parts[4] must be an exact ChannelSourceType name or valueOf throws
   * IllegalArgumentException, and a missing seventh field falls back to group 0. The string is
   * split on every comma, so a value holding a comma shifts all later positions.
   */
  public ChannelInfoRecord(String string) {
    String parts[] = string.split(",");

    name = parts[0];
    shortName = parts[1];
    setSampleTime_nS(-1);
    setScalableUnits(new ScalableUnits(parts[2]));
    setChannelSourceType(ChannelSourceType.valueOf(parts[4]));
    setUsePrefixStr(Boolean.valueOf(parts[5]));
    // Only prefixed channels pass the stored units to forceBaseUnits; unprefixed ones keep the
    // units as set above.
    if ( isUsePrefixStr()){
      forceBaseUnits(parts[2]);
    }
    setGroup( parts[3]);
    if ( parts.length > 6 )
      setSortedGroupId( Integer.valueOf(parts[6]));
    else
      setSortedGroupId( 0 ); // default to 0 when no group id is present
    setEnabled(true);
  }

  /**
   * Copies names, sample time, units string, source type, prefix flag, group and enable state.
   * Sort and device group ids, visibility, max lower limit and statistics wiring stay at their
   * defaults, and the ScalableUnits is rebuilt from the units string only.
   */
  public ChannelInfoRecord( ChannelInfoRecord cir ){
    this.name = cir.name;
    this.shortName = cir.shortName;
    this.setSampleTime_nS( cir.getSampleTime_nS() );
    setScalableUnits( new ScalableUnits( cir.getUnits() ));
    setChannelSourceType(cir.getChannelSourceType());
    setUsePrefixStr(cir.isUsePrefixStr());
    setGroup(cir.getGroup());
    setEnabled(cir.isEnabled());
  }
  
  private void setBaseUnits(String units) {
    getScalableUnits().setBaseUnits(units);
  }

  /**
   * Run after unmarshalling: it sets base units and max divisor on the ScalableUnits, and fills an
   * empty shortName from name and empty short units from units. It then stores the sample period
   * and enables the channel.
   */
  public  void postXMLInit(int deviceHeaderVersion, long samplePeriod_nS ){
    // Called after unmarshalling XML information file. prefix and units previously set
    getScalableUnits().setBaseUnits( getUnits() );
    getScalableUnits().setMaxDivisor( getMaxTValue());

    if ( shortName.equals( "")){
      shortName = name;
    }
    if ( getShortUnits().equals("")){
      setShortUnits(getUnits());
    }
    this.setSampleTime_nS( samplePeriod_nS );

    setEnabled(true);		// TODO: Deal with enable /disable channels.
  }

  /**
   * The identifier is always 0 here; only name and units carry over.
   */
  public ChanelDetails asChanelDetails() {
    ChanelDetails retVal = new ChanelDetails( name, getUnits(), 0 );

    return retVal;
  }

  /**
   * Chooses a power-of-1000 step for display by threshold: 2500 gives 1 and 3.2e6 gives 2, so
   * doublePropertyView divides by 1000 to that power. Values below 1000, including every negative
   * value, give 0 and are shown unscaled.
   */
  public int getUnitModifier(double scaleFactor) {
    int unitModifier = 0;

    if( scaleFactor >= 1000.0 * 1000.0 * 1000 * 1000 ){		// T: Tera
      unitModifier = 3;
    }
    else
    if( scaleFactor >= 1000.0 * 1000.0 * 1000 ){		// G: Giga
      unitModifier = 3;
    }
    else
    if( scaleFactor >= 1000.0 * 1000.0 ){		// M: Mega:
      unitModifier = 2;
    }
    else
    if( scaleFactor >= 1000 ){			// k kilo:
      unitModifier = 1;
    }
    return unitModifier;
  }


  /**
   * Both overloads return the plain units when prefixes are off, whatever the scale.
   */
  private String getUnitsStringFor(int unitModifier) {

    if(usePrefixStr) {
      return getScalableUnits().getUnitsStringFor(unitModifier);
    }
    else {
      return getScalableUnits().getUnits();
    }
  }

  public String getUnitsStringFor(double scaleFactor) {
    if(usePrefixStr) {
      return getScalableUnits().getUnitsStringFor(scaleFactor);
    }
    else {
      return getScalableUnits().getUnits();
    }
  }


  public String getUnits() {
    return getScalableUnits().getUnits();
  }

  public void setUnits(String units) {
    getScalableUnits().setUnits(units);
  }

  public String getShortUnits() {
    return getScalableUnits().getShortUnits();
  }

  public void setShortUnits(String shortUnits) {
    getScalableUnits().setShortUnits(shortUnits);
  }

  public boolean isEnabled() {
    return getEnabledProperty().get();
  }

  public void setEnabled( boolean val ) {
    getEnabledProperty().set( val );
  }

  public boolean isDeviceEnabled() {
    return deviceEnabled;
  }

  public void setDeviceEnabled(boolean visible) {
    this.deviceEnabled = visible;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public SeriesStatisticsChannelProperties getSeriesStatisticsView() {
    return seriesStatisticsChannelView;
  }

  public void setSeriesStatisticsViewData(SeriesStatisticsChannelProperties seriesStatisticsChannelView) {
    this.seriesStatisticsChannelView = seriesStatisticsChannelView;
    setViewHandlers();
  }

  public void setSeriesStatisticsViewLabels(StatisticsGroupLabels statisticsGroupLabels) {
    this.statisticsGroupViewLabels = statisticsGroupLabels;
    setViewHandlers();
  }

  /**
   * Called from every setter that supplies labels or a value source, so wiring happens whichever
   * of them arrives last. The first block binds the external view properties and the second an
   * assigned SeriesStatistics; both run if both exist. Each block mirrors the enable flag onto the
   * label container and applies the current state immediately.
   */
  private void setViewHandlers() {
    if ( statisticsGroupViewLabels != null && seriesStatisticsChannelView != null ) {
      this.getEnabledProperty().addListener(
          new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

              statisticsGroupViewLabels.container.setDisable( !newValue );
            }
          }
      );
      statisticsGroupViewLabels.container.setDisable( !getEnabledProperty().get() );

      setViewHandler( statisticsGroupViewLabels.max,		seriesStatisticsChannelView.maxPropertyView.property );
      setViewHandler( statisticsGroupViewLabels.min,		seriesStatisticsChannelView.minPropertyView.property );
      setViewHandler( statisticsGroupViewLabels.mean,		seriesStatisticsChannelView.meanPropertyView.property );
      setViewHandler( statisticsGroupViewLabels.rms,		seriesStatisticsChannelView.rmsPropertyView.property );
    }
    // The same except with the internal series statistics provider
    if ( statisticsGroupViewLabels != null && getSeriesStatistics() != null ) {
      this.getEnabledProperty().addListener(
          new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

              statisticsGroupViewLabels.container.setDisable( !newValue );
            }
          }
      );
      statisticsGroupViewLabels.container.setDisable( !getEnabledProperty().get() );

      setViewHandler( statisticsGroupViewLabels.max,		getSeriesStatistics().getMaxProperty() );
      setViewHandler( statisticsGroupViewLabels.min,		getSeriesStatistics().getMinProperty() );
      setViewHandler( statisticsGroupViewLabels.mean,		getSeriesStatistics().getMeanProperty() );
      setViewHandler( statisticsGroupViewLabels.rms,		getSeriesStatistics().getRmsProperty() );
    }
  }


  /**
   * Shows the property's current value at once, then re-renders on every change; a null property
   * leaves that label untouched.
   */
  private void setViewHandler( StatisticsValueLabels valueLabels, DoubleProperty property ) {
    if ( property == null ){
      return;
    }
    doublePropertyView(valueLabels, property.doubleValue());
    property.addListener(
        new ChangeListener<Number>() {
          @Override
          public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            doublePropertyView(valueLabels, newValue.doubleValue());
          }
        }
    );
  }


  /**
   * Scales the value to its power-of-1000 step and formats it with the label's format string. For
   * example, 2500 with format %.2f gives step 1, text "2.50" and units from getUnitsStringFor(1).
   * Units go to the separate units label when one exists; otherwise they are appended after a
   * space.
   */
  private void doublePropertyView(StatisticsValueLabels valueLabels, double newValue){
    boolean needUnits	= true;
    String labelStr 	= "";
    String unitsStr 	= "";
    
    int unitModifier = getUnitModifier( newValue );
    double scaleFactor = Math.pow( 1000.0, unitModifier );
    double value = newValue/ scaleFactor;
    
    String labelFormat = valueLabels.format;
    labelStr = String.format(labelFormat, value);

    if ( valueLabels.hasUnits ){
      // Separate the units value from the numeric value
      // Handle the units
      unitsStr = getUnitsStringFor(unitModifier);
      final String displayUnit = unitsStr;
      if ( valueLabels.units != null ){
        // The units label is updated on the JavaFX application thread through runLater.
        Platform.runLater( () -> valueLabels.units.setText( displayUnit) );
        needUnits = false;
      }
    }
    else{
      needUnits = false;
    }

    if ( needUnits ){
      labelStr = labelStr + " " + unitsStr;
    }

    final String displayStr2 = labelStr;
    valueLabels.value.setText( displayStr2);
  }

  /**
   * Wires the labels to this series' properties if labels are already set.
   */
  public void assignSeries(SeriesStatistics seriesStatistics) {
    this.setSeriesStatistics(seriesStatistics);
    setViewHandlers();
  }

  /**
   * Clears the reference only; isAssigned then reports false.
   */
  public void unAssignSeries() {
    this.setSeriesStatistics(null);
  }

  public boolean isAssigned(){
    return getSeriesStatistics() != null ;
  }

  public BooleanProperty getEnabledProperty() {
    return enabledProperty;
  }

  private void setEnabledProperty(BooleanProperty enabledProperty) {
    this.enabledProperty = enabledProperty;
  }

  public ChannelSourceType getChannelSourceType() {
    return channelSourceType;
  }

  public void setChannelSourceType(ChannelSourceType channelSourceType) {
    this.channelSourceType = channelSourceType;
  }

  public boolean isUsePrefixStr() {
    return usePrefixStr;
  }

  /**
   * Keeps the flag here and in ScalableUnits in step, so the ScalableUnits must already exist.
   */
  public void setUsePrefixStr(boolean usePrefixStr) {
    this.usePrefixStr = usePrefixStr;
    getScalableUnits().setUsePrefixStr( usePrefixStr );
  }

  public void forceBaseUnits(String baseUnitsStr){
    getScalableUnits().forceBaseUnits( baseUnitsStr );
  }

  public SeriesStatistics getSeriesStatistics() {
    return seriesStatistics;
  }

  private void setSeriesStatistics(SeriesStatistics seriesStatistics) {
    this.seriesStatistics = seriesStatistics;
  }

  public ScalableUnits getScalableUnits() {
    return scalableUnits;
  }

  private void setScalableUnits(ScalableUnits scalableUnits) {
    this.scalableUnits = scalableUnits;
  }
  
  /**
   * A new instance built from the units string alone, so changes to it do not reach this record's
   * own ScalableUnits.
   */
  public ScalableUnits copyScalableUnits() {
    return new ScalableUnits( this.scalableUnits.getUnits() );
  }

  /**
   * Identity is the group and name pair, the same pair getStringId builds and toString prints as
   * group:name.
   */
  public boolean stringIdMatches(DeviceChannelStringId stringId) {
    return stringId.getGroup().equals( this.getGroup())
        && stringId.getName().equals( this.name );
  }

  public DeviceChannelStringId getStringId(){
    return new DeviceChannelStringId( this.getGroup(), this.name );
  }

  @Override
  public String toString(){
    return getGroup() + ":" + name;
  }

  public String getName() {
    return name;
  }

  public void setSortedGroupId(int groupId) {
    this.sortedGroupId = groupId;
  }

  public int getSortedGroupId(){
    return sortedGroupId;
  }

  public int getDeviceGroupId() {
    return deviceGroupId;
  }

  public void setDeviceGroupId(int deviceGroupId) {
    this.deviceGroupId = deviceGroupId;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String groupName) {
    this.group = groupName;
  }

  public double getMaxLowerLimit() {
    return maxLowerLimit;
  }

  public void setMaxLowerLimit(double maxLowerLimit) {
    this.maxLowerLimit = maxLowerLimit;
  }

  /**
   * Pushes a stats snapshot into the labels, first syncing each label's precision with the
   * application setting. Does nothing until labels are set, and bufferDataStats must be a
   * BufferDataStatsFull or the casts throw ClassCastException.
   */
  public void setStatsValues(BufferDataStats bufferDataStats) {
    if ( statisticsGroupViewLabels == null ){
      return;
    }
    int valuePrecision = AppProperties.getInstance().getDisplayValuePrecision();
    // Keep the label formats in step with the configured display precision
    if ( statisticsGroupViewLabels.max.getFormatPrecision() != valuePrecision ){
      statisticsGroupViewLabels.max.setFormatPrecision( valuePrecision );
    }
    if ( statisticsGroupViewLabels.min.getFormatPrecision() != valuePrecision ){
      statisticsGroupViewLabels.min.setFormatPrecision( valuePrecision );
    }
    if ( statisticsGroupViewLabels.mean.getFormatPrecision() != valuePrecision ){
      statisticsGroupViewLabels.mean.setFormatPrecision( valuePrecision );
    }
    if ( statisticsGroupViewLabels.rms.getFormatPrecision() != valuePrecision ){
      statisticsGroupViewLabels.rms.setFormatPrecision( valuePrecision );
    }
    doublePropertyView( statisticsGroupViewLabels.max,  	((BufferDataStatsFull)bufferDataStats).getMeasuredDataMax()  );

    doublePropertyView( statisticsGroupViewLabels.min,  	((BufferDataStatsFull)bufferDataStats).getMeasuredDataMin()  	  );
    doublePropertyView( statisticsGroupViewLabels.mean,  	((BufferDataStatsFull)bufferDataStats).getMean()  );
    doublePropertyView( statisticsGroupViewLabels.rms,  	((BufferDataStatsFull)bufferDataStats).getRMS()  );
  }

  public long getSampleTime_nS() {
    return sampleTime_nS;
  }

  public void setSampleTime_nS(long sampleTime_nS) {
    this.sampleTime_nS = sampleTime_nS;
  }

  public void setMostRecentNewValue(double mostRecentNewValue) {
    this.mostRecentNewValue = mostRecentNewValue;
  }

  /**
   * Publishes the staged value, so getMostRecentValue returns the value from the last publish, not
   * from the last setMostRecentNewValue.
   */
  public void updateMostRecentValue() {
    mostRecentValue.set(mostRecentNewValue );
  }

  public double getMostRecentValue() {
    return mostRecentValue.get();
  }

  /**
   * Max divisor of the ScalableUnits, truncated to a long.
   */
  public long getMaxTValue()
  {
    return (long) scalableUnits.getMaxDivisor();
  }

}
