/*
 * Represents one region row in a table: a start record number taken from an annotation, an end
 * record number set from outside, and observable strings for display. It is created empty and then
 * set up by one of init, initDefaultStart or initDefaultEnd. Those set the annotation and, for
 * init and initDefaultEnd, bind the start property to it. A reader thread hands in buffer lists
 * through setCompletedReadDataBufferList and later appendCompletedReadDataBufferList; these build
 * per-channel stats and bump a counter that processors listen on. unbindProperties detaches the
 * bindings when the cell is discarded.
 */
package quataLio;

import Channels.ChannelInfoRecord;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import dataSource.BufferDataStatsFull;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import src.com.quarch.utils.UnitsFormatRecord;

public class RegionCellData extends CellDataBase
{
	public static final String textStyle = "-fx-alignment: CENTER-LEFT;";

	// This is the actual data for this view

	// this is the input param - dummyAnno is the current object at this time
	public Annotation dummyAnno = null;

	/**
	 * Supplies the sample period for time strings; while null, getRecNoAsTimeString uses a period
	 * of 0.
	 */
	public Annotations annotations = null;

	/**
	 * Set only by initDefaultStart; NodeEntryComparator puts such cells ahead of others with the
	 * same start.
	 */
	private boolean defaultStart = false;
	/**
	 * Set only by initDefaultEnd; it enables setRangeStartRecordNumber and makes the end text show
	 * dashes.
	 */
	private boolean defaultEnd = false;
	
	/**
	 * Incremented by EndRecNoListener each time the tracked recording end moves, so listeners see
	 * a new value on every move.
	 */
	public IntegerProperty changed = new SimpleIntegerProperty(0);
	
	private BooleanProperty deletedProperty = new SimpleBooleanProperty(false);
	private LongProperty startRecordNumberProperty = new SimpleLongProperty(-1);
	/**
	 * -1 means no end assigned yet; invalidate puts it back to -1.
	 */
	private LongProperty rangeEndRecordNumberProperty = new SimpleLongProperty(-1);
	/**
	 * Incremented rather than set, so each completed read gives a new value and change listeners
	 * always fire.
	 */
	private IntegerProperty dataReadCompleteProperty = new SimpleIntegerProperty(0);
	
	private IntegerProperty textChangedProperty = new SimpleIntegerProperty(0);
	
	public RecordNumberFormat recordNumberFormat;

	private boolean readRequired = true;
	
	private  SourceDataBufferList readDataBufferList = null;
	
	public boolean taskTerminate = false;
	
	/**
	 * Keeps the dummy annotation's start equal to an external end record number, so a "Recording
	 * End" cell follows the recording as it grows.
	 */
	class EndRecNoListener implements ChangeListener<Number>
	{
		private final Annotation dummyEndOfRecordingAnno;
		private final IntegerProperty changed;
		
		public EndRecNoListener(Annotation dummyAnno, IntegerProperty changed)
		{
			super();
			dummyEndOfRecordingAnno = dummyAnno;
			this.changed = changed;
		}


		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldRecNo, Number newRecNo)
		{
			dummyEndOfRecordingAnno.setStartRecordNumber(newRecNo.longValue());

			changed.set(changed.get()+1);
		}

	}
	
	private EndRecNoListener endRecNoListener = null;
	
	private LongProperty endRecNo;

	
	private StringProperty observableStartTimeProperty = new SimpleStringProperty();
	private StringProperty observableEndTimeProperty = new SimpleStringProperty();
	private StringProperty observableTextProperty = new SimpleStringProperty();
	
	/**
	 * Outer index is the idx passed by the reader (a device group per the accessor); the inner
	 * list holds one entry per read buffer, in buffer order.
	 */
	private final List<List<RegionCellChannelStats>> regionCellChannelStatsLists = new ArrayList <List<RegionCellChannelStats>>();

	public RegionCellData(RecordNumberFormat recordNumberFormat)
	{
		this.recordNumberFormat = recordNumberFormat;
	}
	
	public RegionCellData(RecordNumberFormat recordNumberFormat, Annotations annotations, Annotation anno)
	{
		this.recordNumberFormat = recordNumberFormat;
		init(annotations, anno);
	}
	
	public RegionCellData()
	{
	}
	
	// this class serves the dual purpose of storing the anno that could be undergoing modification via
	// the ui aswell as storing the associated record data ..
	public void init(Annotations annotations, Annotation anno)
	{
		this.annotations = annotations;
		this.dummyAnno = anno;
		
		getStartRecordNumberProperty().set(dummyAnno.getStartRecordNumber());
		
		addHandlers();
	}

	public void initTaskTerminate()
	{
		taskTerminate = true;
	}
	
	
	
	/**
	 * Unlike init, no handlers are added and the start property stays unbound, so the start stays
	 * at datasetStartRecNo.
	 */
	public void initDefaultStart(Annotations annotations, long datasetStartRecNo)
	{
		this.annotations = annotations;

		setDefaultStart(true);
		
		getStartRecordNumberProperty().set(datasetStartRecNo);

		dummyAnno = new Annotation(AnnotationTypes.ANNOTATION, datasetStartRecNo, -1, "Recording Start"); 
	}
	
	public List<List<RegionCellChannelStats>> getRegionCellChannelStatsLists()
	{
		return regionCellChannelStatsLists;
	}

	public List<RegionCellChannelStats> getRegionCellChannelStatsLists(int deviceGrp)
	{
		return regionCellChannelStatsLists.get(deviceGrp);
	}

	
	/**
	 * Replaces the stats at idx with one new entry per buffer in the list. The outer list is first
	 * padded with nulls so idx is valid: with size 1 and idx 3, three nulls are added before the
	 * entry at 3 is replaced.
	 */
	protected void setCompletedReadDataBufferList(int idx, SourceDataBufferList readDataBufferList)
	{
		// this is set in the read data thread context ..
		// and this value is only read/applied when dataReadCompleteProperty is registered for by processor..
		
		this.readDataBufferList = readDataBufferList;
		
		while (regionCellChannelStatsLists.size() <= idx)
		{
			regionCellChannelStatsLists.add(null);
		}
		
		List<RegionCellChannelStats> rccsl = regionCellChannelStatsLists.get(idx);
	
		rccsl = null;
		rccsl = new ArrayList<RegionCellChannelStats>(readDataBufferList.bufferList.size());
		
		// Remove followed by insert at the same index acts as a replacement, keeping later entries
		// in place.
		regionCellChannelStatsLists.remove(idx);
		regionCellChannelStatsLists.add(idx, rccsl);

		
		for (SourceDataBuffer_double sdb: readDataBufferList.bufferList)
		{
			rccsl.add(new RegionCellChannelStats(sdb));
		}
		
		
		
		
		// this is done at the end of the routine to ensure that the processor sees all the data
		setDataReadComplete();
	}
	
	
	
	/**
	 * Extends existing stats by position. The list at idx must exist and hold at least as many
	 * entries as there are buffers here, in the same order, or get throws.
	 */
	protected void appendCompletedReadDataBufferList(int idx, SourceDataBufferList readDataBufferList)
	{
		List<RegionCellChannelStats> regionCellChannelStatsList = regionCellChannelStatsLists.get(idx);
		
		int sdbIdx = 0;
		for (SourceDataBuffer_double sdb: readDataBufferList.bufferList)
		{
			regionCellChannelStatsList.get(sdbIdx).append(sdb);
			sdbIdx++;
		}
		
		// this is done at the end of the routine to ensure that the processor sees all the data
		setDataReadComplete();
	}

	/**
	 * Summary of one channel's read data: the channel definition, its record span and its
	 * accumulated statistics.
	 */
	public class RegionCellChannelStats
	{
		public BufferDataStatsFull statsProp;

		public ChannelInfoRecord cir;
		
		public String name;
		public String group;
		
		public long startRecordNo;
		public long endRecordNo;
		
		public RegionCellChannelStats(SourceDataBuffer_double sdb)
		{
			cir = sdb.getChanelDefinition();
			name = cir.name;
			group = cir.getGroup();
			
			// Holds the buffer's own stats object by reference, so later merges change that
			// object.
			statsProp = (BufferDataStatsFull)sdb.bufferDataStats;
			
			startRecordNo = sdb.getStartRecNumber();
			endRecordNo = sdb.getEndRecNumber();	
		}

		
		/**
		 * The start stays fixed while the end moves to the new buffer's end. Stats from an empty
		 * buffer are not merged, but its end record still counts.
		 */
		public void append(SourceDataBuffer_double sdb)
		{
			endRecordNo = sdb.getEndRecNumber();
			
			BufferDataStatsFull sbdStats = (BufferDataStatsFull)sdb.bufferDataStats;
			
			if (sbdStats.isEmpty == false)
			{
				// only non-empty stats are merged into the accumulated stats ..
				statsProp.merge(sbdStats);
			}
		}

		
		public long getSampleTime_nS()
		{
			return cir.getSampleTime_nS();
		}
	}

	public List<RegionCellChannelStats> getRegionCellChannelStatsList(int idx)
	{
		List<RegionCellChannelStats> regionCellChannelStatsList = regionCellChannelStatsLists.get(idx);
		
		return regionCellChannelStatsList;
	}
	
	
	
	/**
	 * True only when stats exist at idx, their first entry starts at the current range start, and
	 * it ends before the current range end. Stats for 100..199 with a range of 100..299 give true.
	 * A moved start, or an end that has shrunk or not grown, gives false and forces a full read.
	 */
	public boolean isCanOptimiseRead(int idx)
	{
		if (idx >= regionCellChannelStatsLists.size())
		{
			return false;
		}
		
		List<RegionCellChannelStats> regionCellChannelStatsList = regionCellChannelStatsLists.get(idx);
		
		if (regionCellChannelStatsList != null && regionCellChannelStatsList.size() > 0)
		{
			long currentRangeEndRecNo = this.getRangeEndRecordNumber();
			
			// there are some data and it is for the correct range start ..
			// data up to the previous end rec no have been got already
			// so only the data after it need to be got
		
			if (regionCellChannelStatsList.get(0).startRecordNo == this.getRangeStartRecordNumber()
					&& regionCellChannelStatsList.get(0).endRecordNo < currentRangeEndRecNo)
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Continues one past the last record already summarised: 199 gives 200. It assumes the list at
	 * idx is non-empty, which isCanOptimiseRead checks first.
	 */
	private long getOptimisedRangeStartRecNo(int idx)
	{
		List<RegionCellChannelStats> regionCellChannelStatsList = regionCellChannelStatsLists.get(idx);
		
		return regionCellChannelStatsList.get(0).endRecordNo + 1;
	}
	
	
	/**
	 * The listener is kept in a field so unbindProperties can detach it from endRecNo. The start
	 * property is then bound to the annotation that the listener keeps moving.
	 */
	public void initDefaultEnd(Annotations annotations, LongProperty endRecNo)
	{
		this.annotations = annotations;

		setDefaultEnd(true);

		this.endRecNo = endRecNo;
		this.dummyAnno = new Annotation(AnnotationTypes.ANNOTATION, endRecNo.get(), -1, "Recording End");
		
		this.endRecNoListener = new EndRecNoListener(dummyAnno, changed);
		endRecNo.addListener(this.endRecNoListener);
		
		addStartRecNoHandler();

	}
	
	
	private String getRecNoAsTimeString(long recNo)
	{
		long dt_nS = 0;

		if (annotations != null)
		{
			dt_nS = annotations.getSamplePeriod_nS();
		}
		
		return recordNumberFormat.format(recNo, dt_nS);
	}
	
	
	
	public String getRecNoAsTimeString()
	{
		return getRecNoAsTimeString(dummyAnno.getStartRecordNumber());
	}
	
	/**
	 * No unit suffix; needs annotations to be non-null, unlike the formatted variant.
	 */
	private String getRecNoAsTimeStringRaw(long recNo)
	{
		return Long.toString(recNo * annotations.getSamplePeriod_nS());
	} 
	
	
	public String getRecNoAsTimeStringRaw()
	{
		return getRecNoAsTimeStringRaw(dummyAnno.getStartRecordNumber());
	}
	
	
	@Override
	public String getFormattedValueString()
	{
		return getValueString("\n");
	}

	
	/**
	 * Builds the start time, then the separator, then the first non-empty annotation line; "?"
	 * placeholders appear when no annotation is set.
	 */
	public String getValueString(String seperator)
	{
		if (dummyAnno == null)
		{
			return "?" + seperator + "?";
		}
		else
		{
			return getRecNoAsTimeString() + seperator + getAnnotationSummary();
		}
	}
	
	public String getStartRecNoAsTimeRaw()
	{
		if (dummyAnno == null)
		{
			return "?";
		}
		else
		{
			return getRecNoAsTimeStringRaw();
		}
	}
	
	/**
	 * A default-end cell has an open end, so it shows dashes instead of a time.
	 */
	public String getEndRecNoAsTimeRaw()
	{
		if (dummyAnno == null)
		{
			return "?";
		}
		else if (isDefaultEnd())
		{
			return "-----";
		}
		else
		{
			return getRecNoAsTimeStringRaw(getRangeEndRecordNumber());
		}
	}
	

	public String getAnnotationSummary()
	{
		String retVal = "?";
	
		if (dummyAnno != null)
		{
			for (String str: dummyAnno.getText())
			{
				if (str.isEmpty() == false)
				{
					retVal = str;
					break;
				}
			}
		}
		
		return retVal;
	}

	@Override
	public double getValue()
	{
		// not sure what this should return
		return dummyAnno == null ? 0 : dummyAnno.getStartRecordNumber();
	}

	/**
	 * Orders cells by start record number via getValue; cells without an annotation count as 0.
	 */
	@Override
	public int compareTo(CellDataBase arg0)
	{
		
		return Double.compare(this.getValue(), arg0.getValue());
	}

	/**
	 * Reads the annotation directly, so dummyAnno must be set.
	 */
	public long getRangeStartRecordNumber()
	{
		return dummyAnno.getStartRecordNumber();
	}
	
	
	
	/**
	 * Gives the first record a reader still needs. It falls back to the full range start whenever
	 * the existing stats at idx cannot simply be extended.
	 */
	public long getOptimisedReadRangeStartRecordNumber(int idx)
	{
		if (isCanOptimiseRead(idx))
		{
			return getOptimisedRangeStartRecNo(idx);
		}
		else
		{
			return getRangeStartRecordNumber();
		}
	}
	
	
	
	/**
	 * For other cells this does nothing, because their start is bound to a real annotation and
	 * changes there.
	 */
	public void setRangeStartRecordNumber(long value)
	{
		// nodes that are linked to anno's have backlink to anno ..
		// only default rcd exist in a state that needs updating..

		if (defaultEnd == true)
		{
			observableStartTimeProperty.set(getRecNoAsTimeString(value));
	
			dummyAnno.setStartRecordNumber(value);
		}
	}
	
	/**
	 * Mirrors the annotation's deleted flag and text-change counter onto this cell. A text change
	 * also refreshes the summary string shown in the table.
	 */
	private void addHandlers()
	{
		addStartRecNoHandler();

		dummyAnno.getDeletedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				getDeletedProperty().set(newValue);
			}
		});

		dummyAnno.getTextChangedProperty().addListener(new ChangeListener<Number>()
		{
			@Override
			public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2)
			{
				getTextChangedProperty().set(arg2.intValue());
				
				observableTextProperty.set(getAnnotationSummary());
			}
		});
		
	}
	
	private void addStartRecNoHandler()
	{
		// One-way binding: from here the start follows the annotation and cannot be set directly.
		getStartRecordNumberProperty().bind(dummyAnno.getStartRecordNumberProperty());
		
		getStartRecordNumberProperty().addListener(new ChangeListener<Number>()
		{
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
			{
				observableStartTimeProperty.set(getRecNoAsTimeString(newValue.longValue()));
			}
		});
	}

	public void invalidate()
	{
		setRangeEndRecordNumber(-1);
	}

	public BooleanProperty getDeletedProperty()
	{
		return deletedProperty;
	}

	public void setDeletedProperty(BooleanProperty deletedProperty)
	{
		this.deletedProperty = deletedProperty;
	}

	public LongProperty getStartRecordNumberProperty()
	{
		return startRecordNumberProperty;
	}

	public void setStartRecordNumberProperty(LongProperty startRecordNumberProperty)
	{
		this.startRecordNumberProperty = startRecordNumberProperty;
	}

	

	public IntegerProperty getTextChangedProperty()
	{
		return textChangedProperty;
	}

	public void setTextChangedProperty(IntegerProperty textChangedProperty)
	{
		this.textChangedProperty = textChangedProperty;
	}

	public StringProperty getObservableStartTimeProperty()
	{
		return observableStartTimeProperty;
	}

	public void setObservableStartTimeProperty(StringProperty observableStartTime)
	{
		this.observableStartTimeProperty = observableStartTime;
	}

	public StringProperty getObservableEndTimeProperty()
	{
		return observableEndTimeProperty;
	}

	public void setObservableEndTime(StringProperty observableEndTime)
	{
		this.observableEndTimeProperty = observableEndTime;
	}

	public StringProperty getObservableTextProperty()
	{
		return observableTextProperty;
	}

	public void setObservableTextProperty(StringProperty observableText)
	{
		this.observableTextProperty = observableText;
	}

	public boolean isDefaultStart()
	{
		return defaultStart;
	}

	private void setDefaultStart(boolean defaultStart)
	{
		this.defaultStart = defaultStart;
	}

	public boolean isDefaultEnd()
	{
		return defaultEnd;
	}

	private void setDefaultEnd(boolean defaultEnd)
	{
		this.defaultEnd = defaultEnd;
	}

	public boolean isReadRequired()
	{
		return readRequired;
	}

	public void setReadRequired(boolean readRequired)
	{
		this.readRequired = readRequired;
	}

	public LongProperty getRangeEndRecordNumberProperty()
	{
		return rangeEndRecordNumberProperty;
	}

	public void setRangeEndRecordNumberProperty(LongProperty rangeEndRecordNumberProperty)
	{
		this.rangeEndRecordNumberProperty = rangeEndRecordNumberProperty;
	}

	public long getRangeEndRecordNumber()
	{
		return getRangeEndRecordNumberProperty().get();
	}

	/**
	 * The display text is updated before the property, so listeners on the end property already
	 * see the matching string.
	 */
	public void setRangeEndRecordNumber(long value)
	{
		observableEndTimeProperty.set(getRecNoAsTimeString(value));
		getRangeEndRecordNumberProperty().set(value);
	}

	public IntegerProperty getDataReadCompleteProperty()
	{
		return dataReadCompleteProperty;
	}

	public void setDataReadCompleteProperty(IntegerProperty dataReadCompleteProperty)
	{
		this.dataReadCompleteProperty = dataReadCompleteProperty;
	}

	public void setDataReadComplete()
	{
		getDataReadCompleteProperty().set(getDataReadCompleteProperty().get()+1);
	}

	protected SourceDataBufferList getReadDataBufferList()
	{
		return readDataBufferList;
	}

	/**
	 * Stores the list and signals completion, like the completed-read methods.
	 */
	protected void setReadDataBufferList(SourceDataBufferList readDataBufferList)
	{
		this.readDataBufferList = readDataBufferList;
		
		// this is done at the end of the routine .. to ensure that the processor sees all the data
		setDataReadComplete();
	}
	
	
	/**
	 * The end listener exists only on default-end cells, hence the null check on endRecNo.
	 */
	public void unbindProperties()
	{
		if (endRecNo != null) 
		{
			endRecNo.removeListener(this.endRecNoListener);
		}
		getDataReadCompleteProperty().unbind();
		getDeletedProperty().unbind();
		getRangeEndRecordNumberProperty().unbind();
		getStartRecordNumberProperty().unbind();
		getTextChangedProperty().unbind();
		
	}

	/**
	 * Record number times the sample period in nanoseconds: 250 records at 1000 ns give 250000.
	 */
	public long getRecNoAsTimeLong(long recNo)
	{
		return recNo * annotations.getSamplePeriod_nS();
	}

	
	/**
	 * A null formatter falls back to the plain nanosecond string; otherwise the nanosecond value
	 * is passed to it as a double.
	 */
	public String getStartRecNoAsTimeRaw(UnitsFormatRecord unitsFormatRecord)
	{
		if (unitsFormatRecord == null)
		{
			return getStartRecNoAsTimeRaw();
		}
		
		if (dummyAnno == null)
		{
			return "?";
		}
		
		double rn = getRecNoAsTimeLong(dummyAnno.getStartRecordNumber());
		
		return unitsFormatRecord.format(rn);		
	}
	
	/**
	 * Same fallback and placeholders as the no-argument version, with the formatter applied to the
	 * end time.
	 */
	public String getEndRecNoAsTimeRaw(UnitsFormatRecord unitsFormatRecord)
	{
		if (unitsFormatRecord == null)
		{
			return getEndRecNoAsTimeRaw();
		}
		
		if (dummyAnno == null)
		{
			return "?"; 
		}
		else if (isDefaultEnd())
		{
			return "-----"; 
		}
		else 
		{
			double rn = getRecNoAsTimeLong(getRangeEndRecordNumber());
			
			return unitsFormatRecord.format(rn);
		}
	}
}
