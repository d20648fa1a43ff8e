/*
 * Keeps one process-wide set of per-channel statistics for a recording, keyed by a
 * group:channel:type string, and moves it between live acquisition, generation from existing
 * recording files and a saved stats file. Live use starts with initialiseLive, which builds one
 * record per device channel; addValue and addValues then feed samples into the matching record
 * and, when timeline stats are on, into its ':tl' twin. For a recording on disk, generate_impl
 * builds records from the .idx files and the data001 .hdr files, runs each record's generation in
 * a thread pool, and writes stats/stats.dat as CSV text or as a 100-byte header followed by
 * fixed-size binary bins. load_impl rebuilds the records bin by bin from that file. Range queries
 * go through a CacheStatsRange memo first, and the isInitialised flag tells callers when the map
 * is complete.
 */
package src.com.quarch.utils.stats;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIndex.IdxFileReader;

import dataSource.DeviceChannels;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import properties.AppProperties;

import src.com.quarch.utils.Utilities;

/**
 * Singleton reached through getInstance; the constructor is private, and close() resets all state
 * in place instead of discarding the instance.
 */
public class CacheStats
{
    
    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed object to other threads.
     */
    private static volatile CacheStats instance = null;

    /**
     * A concurrent map, because generation tasks, loaders and callers may iterate it while entries
     * are put or removed; initialise() replaces it with a new empty map.
     */
    private Map<String, ChannelRecord> channelStats;   // key obtained from cir (group:channel:type)
    /**
     * Samples per bin given to new records; linePropertiesToBins overwrites it with the binSize of
     * every line it loads.
     */
    private int binSize;   // number of samples

    /**
     * Root from which the stats folder, the .idx files and the data001 folder are resolved; while
     * it is null, statsDir() and statsFile() return null.
     */
    private File recordingDir;
    private boolean isEnabled;
    /**
     * Set true by initialiseLive and false by load_impl and generate_impl.
     */
    private boolean isLive;
    private boolean isAddingValues;
    /**
     * Selects CSV or binary for both saving and loading, so it must match the format of the file
     * on disk when loading.
     */
    private boolean isTextStatsFile;
    /**
     * Atomic because load and generate may run on a background thread while other threads poll
     * isInitialised(); each load or generate clears it first and sets it only when it finishes.
     */
    private AtomicBoolean isInitialised;

    /**
     * Lazily creates the single instance; only the first callers, who see null, take the class
     * lock, and the second check stops two threads that both saw null from each building an
     * instance.
     */
    public static CacheStats getInstance()
    {
        //First check(no locking) to avoid unnecessary locking
        if(instance == null)
        {
            //Acquire lock for thread safety
            synchronized(CacheStats.class)
            {
                //Double check (locking) if instance is ready or not.
                if(instance == null)
                {
                    instance = new CacheStats();
                }
            }
        }
        return instance;
    }
    
    /**
     * Subfolder of the recording directory that holds the stats file.
     */
    private final String statsDir = "stats";
    private final String statsFileName = "stats.dat";
    /**
     * Written into the header line as Version="1.0" and compared against it by
     * extractHeaderVersion.
     */
    private final String versionNumber = "1.0";

    /**
     * "OK" after a successful load or generate, otherwise the last failure text; logErrorMsg
     * reports it. Worker threads may overwrite it concurrently, so only one failure message
     * survives.
     */
    private String errorMsg;
    
    /**
     * When true, getDeviceChannels and getSparseChannels add a ':tl' timeline record for each
     * channel, and every addValue call also feeds that record, which must therefore already exist.
     */
    private boolean generateTimelineStats = false;
    
    /**
     * Memo of statistics per record-number range; the setters for the recording directory and text
     * format pass their values on to it.
     */
    private CacheStatsRange cachedStatsRange;

    private CacheStats()
    {
        initialise();
    }
    
    /**
     * Restores defaults; the constructor and close() both call it. Because it replaces the range
     * cache and nulls recordingDir, the recording directory and the text flag must be set again
     * after close().
     */
    private void initialise()
    {
        channelStats = new ConcurrentHashMap<String, ChannelRecord>();
        binSize = 100000;   // default to 100000 samples
        recordingDir = null;
        isEnabled = false;
        isLive = false;
        isAddingValues = true;
        isTextStatsFile = true;
        isInitialised = new AtomicBoolean(false);
        
        cachedStatsRange = new CacheStatsRange();
    }

    /**
     * Returns the backing map itself, so callers see later puts and removals.
     */
    public Map<String, ChannelRecord> getChannelStats()
    {
        return channelStats;
    }

    /**
     * Returns null when no record exists for the key.
     */
    public ChannelRecord getChannelStats(String cirKey)
    {
        return channelStats.get(cirKey);
    }

    public int getBinSize()
    {
        return binSize;
    }

    public void setBinSize(int binSize)
    {
        this.binSize = binSize;
    }

    public File getRecordingDir()
    {
        return recordingDir;
    }

    /**
     * Also points the range cache at the same directory, so its own file sits alongside this one.
     */
    public void setRecordingDir(File recordingDir)
    {
        this.recordingDir = recordingDir;
        cachedStatsRange.setRecordingDir(recordingDir);
    }

    public void setRecordingDir(String recordingDir)
    {
        this.recordingDir = new File(recordingDir);
        cachedStatsRange.setRecordingDir(recordingDir);
    }

    /**
     * Builds <recordingDir>/stats without checking that it exists; saveToFile creates it when
     * needed.
     */
    public File statsDir()
    {
        if(recordingDir == null)
        {
            return null;
        }
        
        File stDir = new File(recordingDir.getAbsoluteFile() + File.separator + statsDir);

        return stDir;
    }

    /**
     * Builds <recordingDir>/stats/stats.dat; this is the only file that save and load touch.
     */
    public File statsFile()
    {
        if(recordingDir == null)
        {
            return null;
        }
        
        File statsFile = new File(recordingDir.getAbsoluteFile() + File.separator + statsDir + File.separator + statsFileName);
        
        return statsFile;
    }
    
    /**
     * stats.dat counts as current only if it exists and is strictly newer than every data001 .hdr
     * and .dat file; e.g. written = 5000 and a .hdr modified at 5000 gives false. A missing
     * stats.dat reports lastModified 0, so any existing sparse file also yields false.
     */
    public boolean isStatsFile()
    {
        File statsFile = statsFile();
        
        // a user channel made or logged since the file was written (or in the same clock tick) is not in it, so the file is generated again
        long written = statsFile.lastModified();
        for(SparseFile sparseFile : sparseFiles())
        {
            if(sparseFile.hdrFile.lastModified() >= written || sparseFile.dataFile.lastModified() >= written)
            {
                return false;
            }
        }
        
        // Checked last, so with no sparse files the result depends only on the file's existence.
        return statsFile.exists();
    }

    public boolean isAddingValues()
    {
        return isAddingValues;
    }

    public void setAddingValues(boolean isAddingValues)
    {
        this.isAddingValues = isAddingValues;
    }

    public boolean isTextStatsFile()
    {
        return isTextStatsFile;
    }

    public void setTextStatsFile(boolean isTextStatsFile)
    {
        this.isTextStatsFile = isTextStatsFile;
        
        cachedStatsRange.setTextStatsFile(isTextStatsFile);
    }

    public boolean isLive()
    {
        return isLive;
    }

    public void setLive(boolean isLive)
    {
        this.isLive = isLive;
    }

    public boolean isEnabled()
    {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled)
    {
        this.isEnabled = isEnabled;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }
    
    public boolean isGenerateTimelineStats()
    {
        return generateTimelineStats;
    }

    public void setGenerateTimelineStats(boolean generateTimelineStats)
    {
        this.generateTimelineStats = generateTimelineStats;
    }

    public boolean isInitialised()
    {
        return isInitialised.get();
    }
    
    /**
     * Stores the record under its own key and replaces any record already held under that key.
     */
    public void addChannelStats(ChannelStats chStats)
    {
        String cirKey = chStats.cirKey();
        channelStats.put(cirKey, chStats);
    }
    
    /**
     * The key must be present in the map; the record supplies the channel info it was built with.
     */
    public ChannelInfoRecord cir(String cirKey)
    {
        ChannelRecord chStats = channelStats.get(cirKey);
        ChannelInfoRecord cir = chStats.getCir();
        
        return cir;
    }
    
    public File cirDataFile(String cirKey)
    {
        ChannelRecord chStats = channelStats.get(cirKey);
        File cirDataFile = chStats.getCirDataFile();
        
        return cirDataFile;
    }
    
    /**
     * Text before the first colon; e.g. "grp:ch:dev" gives "grp".
     */
    public String groupFromKey(String cirKey)
    {
        String group = cirKey.substring(0, cirKey.indexOf(":"));
        
        return group;
    }
    
    /**
     * Text between the first and last colons, so a channel name that contains colons stays whole;
     * e.g. "g:a:b:dev" gives "a:b".
     */
    public String channelFromKey(String cirKey)
    {
        int firstColonIndex = cirKey.indexOf(":");
        int secondColonIndex = cirKey.lastIndexOf(":");
        String channel = cirKey.substring(firstColonIndex + 1, secondColonIndex);
        
        return channel;
    }
    
    /**
     * Text after the last colon; e.g. "g:ch:user" gives "user".
     */
    public String typeFromKey(String cirKey)
    {
        int secondColonIndex = cirKey.lastIndexOf(":");
        String type = cirKey.substring(secondColonIndex + 1);
        
        return type;
    }
    
    /**
     * Maps the key suffix to a stats type: dev gives MAINSTREAM, user gives SPARSEDATA and tl
     * gives TIMELINE; any other suffix gives null.
     */
    public StatsType sourceTypeFromKey(String cirKey)
    {
        String type = typeFromKey(cirKey);
        
        StatsType channelSourceType;
        if(type.equals("dev"))
        {
            channelSourceType = StatsType.MAINSTREAM;
        }
        else if(type.equals("user"))
        {
            channelSourceType = StatsType.SPARSEDATA;
        }
        else if (type.equals("tl"))
        {
            channelSourceType = StatsType.TIMELINE;
        }
        else
        {
            channelSourceType = null;
        }
        
        return channelSourceType;
    }

    /**
     * Closes every record, empties the map and resets all fields to their defaults; it is
     * synchronized on the instance.
     */
    public synchronized void close()
    {
        // iterate through and close and dispose of all records
        Iterator<Map.Entry<String, ChannelRecord>> it = channelStats.entrySet().iterator();
        while(it.hasNext())
        {
            HashMap.Entry<String, ChannelRecord> entry = (HashMap.Entry<String, ChannelRecord>) it.next();
            ChannelRecord chStats = entry.getValue();
            chStats.close();
        }
        channelStats.clear();
        
        initialise();
    }

    /**
     * Checks the range cache first; on a miss it asks the channel's record and caches the result
     * under the key and range, so a repeat of the same query is served from the memo. The key must
     * exist in the map.
     */
    public StatsProperties stats(String cirKey, long startRecNo, long endRecNo)
    {
        StatsProperties stats = cachedStatsRange.stats(cirKey, startRecNo, endRecNo);
        if(stats != null)
        {
            return stats;
        }

        ChannelRecord channelRecord = channelStats.get(cirKey);

        StatsProperties channelsStats = channelRecord.stats(startRecNo, endRecNo);

        cachedStatsRange.cache(cirKey, channelsStats, startRecNo, endRecNo);

        return channelsStats;
    }

    /**
     * Returns cached values only when every current channel has an entry for this range; otherwise
     * it recomputes all channels and caches the whole map.
     */
    public Map<String, StatsProperties> stats(long startRecNo, long endRecNo)
    {
        Map<String, StatsProperties> statsRange = cachedStatsRange(startRecNo, endRecNo);
        if(statsRange != null)
        {
            return statsRange;
        }

        Map<String, StatsProperties> channelsStats = new HashMap<String, StatsProperties>();

        Iterator<Map.Entry<String, ChannelRecord>> it = channelStats.entrySet().iterator();
        while(it.hasNext())
        {
            HashMap.Entry<String, ChannelRecord> entry = (HashMap.Entry<String, ChannelRecord>) it.next();
            String cirKey = entry.getKey();
            ChannelRecord chStats = entry.getValue();

            StatsProperties statsProperties = chStats.stats(startRecNo, endRecNo);

            channelsStats.put(cirKey, statsProperties);
        }

        cachedStatsRange.cache(channelsStats, startRecNo, endRecNo);

        return channelsStats;
    }

    /**
     * Keeps only the keys that are in the map now and returns null if any of them is missing from
     * the cache, so a channel added after caching forces a full recompute. Cached keys for
     * channels that are no longer held are dropped.
     */
    private Map<String, StatsProperties> cachedStatsRange(long startRecNo, long endRecNo)
    {
        Map<String, StatsProperties> stats = cachedStatsRange.stats(startRecNo, endRecNo);
        if(stats == null)
        {
            return null;
        }

        Map<String, StatsProperties> channelsStats = new HashMap<String, StatsProperties>();

        Iterator<Map.Entry<String, ChannelRecord>> it = channelStats.entrySet().iterator();
        while(it.hasNext())
        {
            HashMap.Entry<String, ChannelRecord> entry = (HashMap.Entry<String, ChannelRecord>) it.next();
            String cirKey = entry.getKey();
            if(!stats.containsKey(cirKey))
            {
                return null;
            }

            StatsProperties statsProperties = stats.get(cirKey);
            channelsStats.put(cirKey, statsProperties);
        }

        return channelsStats;
    }

    /**
     * The timeline twin is fed first, under the key with its suffix replaced by tl, e.g. "g:c:dev"
     * becomes "g:c:tl". Only the main record's result is returned.
     */
    public boolean addValue(String cirKey, double value)
    {
        if(generateTimelineStats)
        {
            String timelineCIRKey = timelineCIRKey(cirKey);
            

            channelStats.get(timelineCIRKey).addValue(value);
        }
        
        return channelStats.get(cirKey).addValue(value);
    }

    /**
     * Treats the whole array as samples.
     */
    public boolean addValues(String cirKey, double[] values)
    {
        return addValues(cirKey, values, values.length);
    }

    /**
     * numValues lets a caller pass a partly filled buffer; only the first numValues entries are
     * meant to be used.
     */
    public boolean addValues(String cirKey, double[] values, int numValues)
    {
        if(generateTimelineStats)
        {
            String timelineCIRKey = timelineCIRKey(cirKey);

            channelStats.get(timelineCIRKey).addValues(values, numValues);
        }
        
        return channelStats.get(cirKey).addValues(values, numValues);
    }

    /**
     * Record-number form; the record number, value and end marker are passed unchanged to the main
     * record and, if enabled, to its timeline twin.
     */
    public boolean addValue(String cirKey, long recNo, double value, boolean endMarker)
    {
        if(generateTimelineStats)
        {
            String timelineCIRKey = timelineCIRKey(cirKey);

            channelStats.get(timelineCIRKey).addValue(recNo, value, endMarker);
        }
        
        return channelStats.get(cirKey).addValue(recNo, value, endMarker);
    }
    
    /**
     * Exactly one .idx file means single rate; any other count, including zero, is treated as
     * multi-rate, which changes how sample periods are read in the methods below.
     */
    public boolean isMultiRate()
    {
        boolean isMultiRate;
        
        File[] recDirFiles = recordingDirIdxFiles();
        int numIdxFiles = recDirFiles.length;
        if(numIdxFiles == 1)
        {
            // single rate file
            isMultiRate = false;
        }
        else
        {
            // multi-rate
            isMultiRate = true;
        }
        
        return isMultiRate;
    }
    
    /**
     * Matches names ending in .idx in any letter case, e.g. "REC.IDX".
     */
    public File[] recordingDirIdxFiles()
    {
        File recDir = getRecordingDir();

        File[] idxFiles = recDir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.toLowerCase().endsWith(".idx");
            }
        });

        return idxFiles;
    }
     
    /**
     * Reads each .idx file in listing order and returns the first data file name mapped to the
     * key's group and channel. A file that fails to read ends the search with null, even if a
     * later file would match.
     */
    public String dataFileNameFromIdxFiles(String cirKey)
    {
        String group = groupFromKey(cirKey);
        String channel = channelFromKey(cirKey);
        
        File[] idxFiles = recordingDirIdxFiles();

        for(int i = 0; i < idxFiles.length; i++)
        {
            File idxFile = idxFiles[i];
            IdxFileReader idxFileReader = new IdxFileReader(idxFile.getAbsolutePath());
            boolean readOK = idxFileReader.read();
            
            if(!readOK)
                return null;      // failed to read file
            
            String dataFilename = idxFileReader.groupChannelToDataFileName(group, channel);
            if(dataFilename != null)
            {
                return dataFilename;
            }
        }        

        // could not find channel in any idx files
        return null;
    }
        
    /**
     * Multi-rate recordings take the idx deviceAverage truncated to a long; single-rate ones take
     * deviceSamplePeriod in microseconds times 1000, e.g. 250 gives 250000 nS. The value is -1
     * when a file fails to read or no file maps the channel.
     */
    public long dtFromIdxFiles_nS(String cirKey)
    {
        boolean isMultiRate = isMultiRate();
        
        String group = groupFromKey(cirKey);
        String channel = channelFromKey(cirKey);
        
        File[] idxFiles = recordingDirIdxFiles();

        for(int i = 0; i < idxFiles.length; i++)
        {
            File idxFile = idxFiles[i];
            IdxFileReader idxFileReader = new IdxFileReader(idxFile.getAbsolutePath());
            boolean readOK = idxFileReader.read();
            
            if(!readOK)
                return -1;      // failed to read file
            
            String dataFilename = idxFileReader.groupChannelToDataFileName(group, channel);
            if(dataFilename != null)
            {
                long dt_nS;
                if(isMultiRate)
                {
                    dt_nS = (long) idxFileReader.deviceAverage;
                }
                else
                {
                    int dt_uS = idxFileReader.deviceSamplePeriod;
                    dt_nS = 1000 * dt_uS;
                }
                
                return dt_nS;
            }
        }
        
        
        // could not find channel in any idx files
        return -1;
    }
   
    /**
     * Gives one period per .idx file, duplicates included, then sorts them ascending or
     * descending. A read failure returns the periods collected so far, unsorted.
     */
    public List<Long> dtsFromIdxFiles_nS(boolean ascendingOrder)
    {
        List<Long> dts = new ArrayList<Long>();

        boolean isMultiRate = isMultiRate();
        
        File[] idxFiles = recordingDirIdxFiles();

        for(int i = 0; i < idxFiles.length; i++)
        {
            File idxFile = idxFiles[i];
            IdxFileReader idxFileReader = new IdxFileReader(idxFile.getAbsolutePath());
            boolean readOK = idxFileReader.read();
            
            if(!readOK)
                return dts;      // failed to read file
            
            // sample period of this idx file
            long dt_nS;
            if(isMultiRate)
            {
                dt_nS = (long) idxFileReader.deviceAverage;
            }
            else
            {
                int dt_uS = idxFileReader.deviceSamplePeriod;
                dt_nS = 1000 * dt_uS;
            }
                
            dts.add(dt_nS);
        }        

        if(ascendingOrder)
        {
            Collections.sort(dts);
        }
        else
        {
            Collections.sort(dts, Collections.reverseOrder());
        }
        
        return dts;
    }
     
    /**
     * Sparse channel files live in <recordingDir>/data001; null when that folder does not exist.
     */
    public File sparseDir()
    {
        File recDir = getRecordingDir();

        File sparseDir = new File(recDir.getAbsolutePath() + File.separator + "data001");
        
        if(sparseDir.exists())
        {
            return sparseDir;
        }
        
        return null;
    }
    
    /**
     * Wraps each .hdr file in data001 in a SparseFile; the list is empty when the folder or the
     * .hdr files are absent.
     */
    public List<SparseFile> sparseFiles()
    {
        List<SparseFile> sparseFiles = new ArrayList<SparseFile>();
        
        File sparseDir = sparseDir();
        if(sparseDir == null)
        {
            return sparseFiles;     // return empty list
        }
        
        File[] hdrFiles = sparseDir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.toLowerCase().endsWith(".hdr");
            }
        });

        if(hdrFiles.length == 0)
        {
            return sparseFiles;   // return empty list
        }
        for(int i = 0; i < hdrFiles.length; i++)
        {
            File hdrFile = hdrFiles[i];    
            SparseFile sparseFile = new SparseFile(hdrFile);
            sparseFiles.add(sparseFile);
        }
        
        return sparseFiles;
    }
    
    /**
     * Group and channel must match exactly, case included; null when nothing matches or the
     * matching header has no data file.
     */
    public String dataFileNameFromHdrFiles(String cirKey)
    {
        String group = groupFromKey(cirKey);
        String channel = channelFromKey(cirKey);
        
        List<SparseFile> sparseFiles = sparseFiles();
        for(int i = 0; i < sparseFiles.size(); i++)
        {
            SparseFile sparseFile = sparseFiles.get(i);
            
            if(sparseFile.channelGroup.equals(group) && sparseFile.channelName.equals(channel))
            {
                if(sparseFile.dataFile == null)
                {
                    return null;
                }
                
                return sparseFile.dataFile.getName();
            }
        }
        
        return null;
    }
    
    /**
     * Same case-sensitive match, but returns the File itself, which may be null.
     */
    public File dataFileFromHdrFiles(String cirKey)
    {
        String group = groupFromKey(cirKey);
        String channel = channelFromKey(cirKey);
        
        List<SparseFile> sparseFiles = sparseFiles();
        for(int i = 0; i < sparseFiles.size(); i++)
        {
            SparseFile sparseFile = sparseFiles.get(i);
            
            if(sparseFile.channelGroup.equals(group) && sparseFile.channelName.equals(channel))
            {
                return sparseFile.dataFile;
            }
        }
        
        return null;
    }
    
    /**
     * Compares with equalsIgnoreCase, unlike the two lookups above, so a key whose case differs
     * from the .hdr contents still finds its file.
     */
    public SparseFile sparseFileFromCIRKey(String cirKey)
    {
        String group = groupFromKey(cirKey);        
        String channel = channelFromKey(cirKey);

        List<SparseFile> sparseFiles = sparseFiles();
        for(int i = 0; i < sparseFiles.size(); i++)
        {
            SparseFile sparseFile = sparseFiles.get(i);
            if(sparseFile.channelGroup.equalsIgnoreCase(group) && sparseFile.channelName.equalsIgnoreCase(channel))
            {
                return sparseFile;
            }
        }
        
        return null;
    }

    /**
     * Two lines: the quoted version, then the column names in the order extractLineProperties and
     * extractBufferProperties read them.
     */
    private String headerString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Version=\"").append(versionNumber).append("\"");
        sb.append("\n");
        sb.append("cirKey,startRecNo,endRecNo,binSize,count,min,max,mean,rms,sum,sumSqs,integral");

        String header = sb.toString();
        
        return header;
    }

    /**
     * The header is 13 + 1 + 77 = 91 ASCII characters, so it fits the 100-byte slot and is padded
     * out with spaces. The rewind sets the position back to 0, so the whole slot is copied into
     * the file buffer.
     */
    private ByteBuffer headerBuffer()
    {
        String header = headerString();
        
        int sizeBytes = 100;
        String headerPadded = Utilities.padRight(header, sizeBytes, ' ');
        ByteBuffer headerBuffer = ByteBuffer.wrap(headerPadded.getBytes());

        ByteBuffer bBuffer = ByteBuffer.allocate(sizeBytes);
        bBuffer.put(headerBuffer);
        bBuffer.rewind();
        
        return bBuffer;
    }

    /**
     * Extracts the text between the quotes after Version=, e.g. Version="1.0" gives 1.0; any
     * missing marker returns quietly. Version 1.0 needs no change to how the rest of the file is
     * read.
     */
    private void extractHeaderVersion(String header)
    {
        String versionNumber = null;
        
        int versionNumberIndex = header.indexOf("Version=");
        if(versionNumberIndex == -1)
        {
            return;
        }
        
        int firstQuotes = header.indexOf("\"", versionNumberIndex + "Version=".length());
        if(firstQuotes == -1)
        {
            return;
        }
        
        int secondQuotes = header.indexOf("\"", firstQuotes + 1);
        if(secondQuotes == -1)
        {
            return;
        }
        
        versionNumber = header.substring(firstQuotes + 1, secondQuotes);
        
        if(versionNumber == null)
        {
            return;
        }
        
        if(versionNumber.equals("1.0"))
        {
            // no action required in this version
        }
    }
    
    /**
     * Takes the column line from cirKey onward and splits it at commas.
     */
    private void extractHeaderColumnsLabels(String header)
    {
        int cirKeyIndex = header.indexOf("cirKey");
        String colHeaders = header.substring(cirKeyIndex);

        String[] tokens = colHeaders.split(",");
    }

    /**
     * Reads the fixed 100-byte slot and trims the space padding before parsing the version; this
     * keeps the binary layout aligned with headerBuffer().
     */
    private void extractHeader(ByteBuffer headerBuffer)
    {
        int sizeBytes = 100;
        byte[] headerBytes = new byte[sizeBytes];
        headerBuffer.get(headerBytes, 0, sizeBytes);

        String header = new String(headerBytes, 0, sizeBytes);
        header = header.trim();
        
        extractHeaderVersion(header);
    }

    /**
     * A null list leaves the cache uninitialised. Once initialised, later calls only reconcile the
     * map through updateDeviceChannels. Otherwise the map is rebuilt: MAINSTREAM channels get a
     * ChannelStats and SPARSEDATA channels get a SparseChannelStats with a header-less SparseFile,
     * both without a data file, since values arrive live.
     */
    public boolean initialiseLive(DeviceChannels deviceChannels)
    {
        if(deviceChannels == null)
        {
            isInitialised.set(false);   // not yet initialised or cannot be initialised
            return false;
        }

        if(isInitialised.get())
        {
            // initialised, so update device channels
            boolean updateOK = updateDeviceChannels(deviceChannels);
            return updateOK;
        }

        // Held false while the map is rebuilt, so pollers do not treat a half-built map as ready.
        isInitialised.set(false);
        isLive = true;
        isAddingValues = true;

        channelStats.clear();
        for(int i = 0; i < deviceChannels.size(); i++)
        {
            ChannelInfoRecord cir = deviceChannels.get(i);
            ChannelSourceType channelSourceType = cir.getChannelSourceType();

            File cirDataFile = null;
            ChannelRecord chRecord = null;
            if(channelSourceType == ChannelSourceType.MAINSTREAM)
            {
                chRecord = new ChannelStats(cir, cirDataFile);
            }
            else if(channelSourceType == ChannelSourceType.SPARSEDATA)
            {
                File hdrFile = null;
                SparseFile sparseFile = new SparseFile(hdrFile);
                chRecord = new SparseChannelStats(cir, cirDataFile, sparseFile, binSize);
            }

            String cirKey = chRecord.cirKey();
            channelStats.put(cirKey, chRecord);
        }

        isInitialised.set(true);

        return true;
    }

    /**
     * Both the additions and the removals are worked out before the map changes, then removals run
     * before additions. Records are built as in initialiseLive, and existing records keep their
     * collected bins.
     */
    public boolean updateDeviceChannels(DeviceChannels deviceChannels)
    {
        if(deviceChannels == null)
        {
            return false;
        }

        // find any new cirs to be added
        List<ChannelInfoRecord> cirsToBeAdded = new ArrayList<ChannelInfoRecord>();
        for(int i = 0; i < deviceChannels.size(); i++)
        {
            ChannelInfoRecord cir = deviceChannels.get(i);

            String cirKey = ChannelRecord.cirKey(cir);

            boolean isInMap = channelStats.containsKey(cirKey);
            if(!isInMap)
            {
                cirsToBeAdded.add(cir);
            }
        }

        // For each key in the map, scans the device list for a channel with the same key; keys
        // that are not found are marked for removal.
        List<ChannelInfoRecord> cirsToBeRemoved = new ArrayList<ChannelInfoRecord>();
        Iterator<Map.Entry<String, ChannelRecord>> it = channelStats.entrySet().iterator();
        while(it.hasNext())
        {
            HashMap.Entry<String, ChannelRecord> entry = (HashMap.Entry<String, ChannelRecord>) it.next();

            String cirKey = entry.getKey();
            ChannelRecord chStats = entry.getValue();

            boolean isInList = false;
            for(int i = 0; i < deviceChannels.size(); i++)
            {
                ChannelInfoRecord cir_devCh = deviceChannels.get(i);
                String cirKey_devCh = ChannelRecord.cirKey(cir_devCh);
                if(cirKey_devCh.equals(cirKey))
                {
                    isInList = true;
                    break;
                }
            }

            if(!isInList)
            {
                cirsToBeRemoved.add(chStats.getCir());
            }
        }

        // remove any cirs not in deviceChannels
        for(int i = 0; i < cirsToBeRemoved.size(); i++)
        {
            ChannelInfoRecord cirToBeRemove = cirsToBeRemoved.get(i);
            String cirKey = ChannelRecord.cirKey(cirToBeRemove);
            channelStats.remove(cirKey);
        }

        for(int i = 0; i < cirsToBeAdded.size(); i++)
        {
            ChannelInfoRecord cirToAdd = cirsToBeAdded.get(i);
            ChannelSourceType channelSourceType = cirToAdd.getChannelSourceType();

            File cirDataFile = null;
            ChannelRecord chRecord = null;
            if(channelSourceType == ChannelSourceType.MAINSTREAM)
            {
                chRecord = new ChannelStats(cirToAdd, cirDataFile);
            }
            else if(channelSourceType == ChannelSourceType.SPARSEDATA)
            {
                File hdrFile = null;
                SparseFile sparseFile = new SparseFile(hdrFile);
                chRecord = new SparseChannelStats(cirToAdd, cirDataFile, sparseFile, binSize);
            }

            String cirKey = chRecord.cirKey();
            channelStats.put(cirKey, chRecord);
        }

        return true;
    }

    /**
     * Creates the stats folder and file when they are missing, returning false if either cannot be
     * made. It then empties the file before writing the format chosen by isTextStatsFile.
     */
    public boolean saveToFile()
    {
        File statsFile = statsFile();
        if(statsFile == null)
        {
            return false;
        }

        if(statsFile != null && !statsFile.exists())
        {
            boolean created;

            try
            {
                File statsDir = statsDir();
                if(!statsDir.exists())
                {
                    created = statsDir.mkdirs();
                    if(!created)
                    {
                        return false;
                    }
                }

                created = statsFile.createNewFile();
                if(!created)
                {
                    return false;
                }
            }
            catch(IOException exception)
            {
                return false;
            }
        }

        // erase contents of stats file
        try
        {
            // Truncation matters for the binary path: it writes through a RandomAccessFile from
            // position 0, so a shorter new file would otherwise leave old bytes at its end. A
            // failure here is only printed, and the save goes on.
            RandomAccessFile raf = new RandomAccessFile(statsFile, "rw");
            raf.setLength(0);
            raf.close();
        }
        catch(IOException exception)
        {
            exception.printStackTrace();
        }

        boolean saveOK;
        if(isTextStatsFile)
        {
            saveOK = saveToFile_text(statsFile);
        }
        else
        {
            // binary
            saveOK = saveToFile_binary(statsFile);
        }

        return saveOK;
    }

    /**
     * Writes the two header lines, then every line each record returns, in the map's iteration
     * order, which is not sorted by key.
     */
    private boolean saveToFile_text(File statsFile)
    {
        FileOutputStream fos;

        try
        {  
            fos = new FileOutputStream(statsFile);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));

            // csv headers
            String header = headerString();
            writer.write(header);
            writer.newLine();

            // iterate through and write all channel stats bins
            Iterator<Map.Entry<String, ChannelRecord>> it = channelStats.entrySet().iterator();
            while(it.hasNext())
            {
                HashMap.Entry<String, ChannelRecord> entry = (HashMap.Entry<String, ChannelRecord>) it.next();
                ChannelRecord chStats = entry.getValue();

                List<String> chLines = chStats.fileStatsBinsLines();
                for(int i = 0; i < chLines.size(); i++)
                {
                    String chLine = chLines.get(i);
                    writer.write(chLine);
                    writer.newLine();
                }
            }

            writer.close();
            fos.close();
        }
        catch(FileNotFoundException exception)
        {
            exception.printStackTrace();
            return false;
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Collects each record's bin buffer, skipping nulls, then copies the 100-byte header and all
     * buffers into one buffer for a single write. The size is summed from capacities, so each
     * record buffer must sit at position 0 with its limit at capacity, or the total buffer is left
     * partly unfilled.
     */
    private boolean saveToFile_binary(File statsFile)
    {
        try
        {
            RandomAccessFile raf = new RandomAccessFile(statsFile, "rw"); // create if not already present
            FileChannel fc = raf.getChannel();

            ByteBuffer headerBuffer = headerBuffer();

            List<ByteBuffer> channelStatsBuffers = new ArrayList<ByteBuffer>();
            Iterator<Map.Entry<String, ChannelRecord>> it = channelStats.entrySet().iterator();
            while(it.hasNext())
            {
                HashMap.Entry<String, ChannelRecord> entry = (HashMap.Entry<String, ChannelRecord>) it.next();
                ChannelRecord chStats = entry.getValue();

                ByteBuffer chBuffer = chStats.fileStatsBinBuffer();
                if(chBuffer == null)
                {
                    continue;
                }

                channelStatsBuffers.add(chBuffer);
            }

            int totalBufferSize = 0;
            totalBufferSize += headerBuffer.capacity();
            for(int i = 0; i < channelStatsBuffers.size(); i++)
            {
                ByteBuffer bBuffer = channelStatsBuffers.get(i);
                int bBufferSize = bBuffer.capacity();
                totalBufferSize += bBufferSize;
            }

            ByteBuffer totalBuffer = ByteBuffer.allocate(totalBufferSize); // alloc buffer
            totalBuffer.put(headerBuffer);
            for(int i = 0; i < channelStatsBuffers.size(); i++)
            {
                ByteBuffer bBuffer = channelStatsBuffers.get(i);
                totalBuffer.put(bBuffer);
            }

            totalBuffer.rewind();
            fc.write(totalBuffer);

            raf.close();
            fc.close();
        }
        catch(FileNotFoundException exception)
        {
            exception.printStackTrace();
            return false;
        }
        catch(IOException exception)
        {
            exception.printStackTrace();
            return false;
        }

        return true;
    }


    public boolean saveCacheStatsRangeFile()
    {
        return cachedStatsRange.saveToFile();
    }
    
    /**
     * Runs the load on a new thread and returns at once; callers learn the result by polling
     * isInitialised().
     */
    public void loadFromFile_Con()
    {
        Thread th = new Thread()
        {
            @Override
            public void run()
            {
                load_impl();
                logErrorMsg();
            }
        };
        th.start();
    }

    /**
     * Runs the load on the calling thread and returns whether it succeeded.
     */
    public boolean loadFromFile_Seq()
    {
        load_impl();
        logErrorMsg();
        return isInitialised.get();
    }

    /**
     * Resets the flags and empties the map, so records are rebuilt only from the file; adding
     * values is switched off for loaded data. Without a recording directory it returns with
     * isInitialised false and errorMsg still "OK".
     */
    private void load_impl()
    {
        errorMsg = "OK";
        
        isInitialised.set(false);
        isLive = false;
        isAddingValues = false;

        channelStats.clear();

        File statsFile = statsFile();
        if(statsFile == null)
        {
            return;
        }

        boolean loadOK;
        if(isTextStatsFile)
        {
            loadOK = load_impl_text(statsFile);
        }
        else
        {
            loadOK = load_impl_binary(statsFile);
        }

        isInitialised.set(loadOK);
    }

    /**
     * The first line holds the version and the second the column names; every later line is one
     * bin. The three maps hold each key's data file, sample period and type, so the .idx files are
     * read once per channel rather than once per line.
     */
    private boolean load_impl_text(File statsFile)
    {
        // use these maps to speed up loading by avoiding searches or repeated file look-ups
        Map<String, File> cirDataFiles = new HashMap<String, File>();
        Map<String, Long> cirDts = new HashMap<String, Long>();
        Map<String, StatsType> cirTypes = new HashMap<String, StatsType>();
        
        try
        {
            FileInputStream fstream = new FileInputStream(statsFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

            String line;
            int lineCounter = 0;
            while((line = br.readLine()) != null)
            {
                if(lineCounter == 0)
                {
                    // header line
                    extractHeaderVersion(line);
                    lineCounter = 1;
                    continue;
                }

                if(lineCounter == 1)
                {
                    extractHeaderColumnsLabels(line);
                    lineCounter = 2;
                    continue;
                }

                LineProperties lineProperties = extractLineProperties(line);

                linePropertiesToBins(lineProperties, cirDataFiles, cirDts, cirTypes);

                lineCounter++;
            }

            br.close();
            fstream.close();
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
            errorMsg = "IOException when loading stats.dat; exception: " + exception.getMessage();
            return false;
        }

        return true;
    }

    /**
     * The bin count is the file size minus the 100-byte header, divided by the fixed bin size;
     * integer division drops a trailing partial bin. extractBufferProperties consumes 188 bytes
     * per bin.
     */
    private boolean load_impl_binary(File statsFile)
    {
        // use these maps to speed up loading by avoiding searches or repeated file look-ups
        Map<String, File> cirDataFiles = new HashMap<String, File>();
        Map<String, Long> cirDts = new HashMap<String, Long>();
        Map<String, StatsType> cirTypes = new HashMap<String, StatsType>();
        
        try
        {
            RandomAccessFile raf = new RandomAccessFile(statsFile, "r");
            FileChannel fc = raf.getChannel();

            int fileSizeBytes = (int) fc.size();

            int statsBinSizeBytes = StatsBin.fileStatsBinBufferSizeBytes();

            int headerSizeBytes = 100;

            int dataSizeBytes = fileSizeBytes - headerSizeBytes;
            int totalNumBins = dataSizeBytes / statsBinSizeBytes;

            long filePos = 0;

            // get header
            ByteBuffer headerBuffer = ByteBuffer.allocate(headerSizeBytes);
            fc.read(headerBuffer, filePos);
            headerBuffer.rewind();
            extractHeader(headerBuffer);
            filePos += headerSizeBytes;

            // get stats bins
            ByteBuffer bBuffer = ByteBuffer.allocate(statsBinSizeBytes);
            for(int i = 0; i < totalNumBins; i++)
            {
                bBuffer.rewind();
                fc.read(bBuffer, filePos);
                bBuffer.rewind();
                filePos += statsBinSizeBytes;

                LineProperties lineProperties = extractBufferProperties(bBuffer);

                linePropertiesToBins(lineProperties, cirDataFiles, cirDts, cirTypes);
            }

            raf.close();
            fc.close();
        }
        catch(IOException exception)
        {
            exception.printStackTrace();
            errorMsg = "IOException when loading stats.dat; exception: " + exception.getMessage();
            return false;
        }

        return true;
    }    
    
    
    /**
     * Loads the range cache only when its file exists.
     */
    public void loadCacheStatsRangeFile()
    {
        if(cachedStatsRange.isStatsRangeFile())
        {
            cachedStatsRange.loadFromFile();
        }
    }

    /**
     * Turns one saved bin into state. The first line for a key builds the channel's record and
     * fills the record's first bin; each later line for that key adds a new bin, except that
     * sparse lines falling in the same bin are merged into it.
     */
    private void linePropertiesToBins(LineProperties lineProperties, Map<String, File> cirDataFiles, Map<String, Long> cirDts, Map<String, StatsType> cirTypes)
    {
        String cirKey = lineProperties.cirKey;

        ChannelRecord chStats = channelStats.get(cirKey);
        
        StatsType type = cirTypes.get(cirKey);
        if(type == null)
        {
            type = sourceTypeFromKey(cirKey);

            cirTypes.put(cirKey, type);
        }

        boolean newChannelStats = false;
        if(chStats == null)
        {
            newChannelStats = true;
        }
        
        if(newChannelStats)
        {
            if(type == StatsType.MAINSTREAM)
            {
                // look-up associated data file
                File cirDataFile = cirDataFiles.get(cirKey);
                if(cirDataFile == null)
                {
                    // cir not yet in list, so add it
                    File recDir = getRecordingDir();

                    String dataFileNameStr = dataFileNameFromIdxFiles(cirKey);
                    // The data folder is the file-name prefix before the first underscore, e.g.
                    // "abc_1.dat" resolves to <recordingDir>/abc/abc_1.dat.
                    String dataDir = dataFileNameStr.substring(0, dataFileNameStr.indexOf("_"));
                    
                    cirDataFile = new File(recDir + File.separator + dataDir + File.separator + dataFileNameStr);

                    cirDataFiles.put(cirKey, cirDataFile);
                }

                // look-up associated sample time
                Long dt_nS = cirDts.get(cirKey);
                if(dt_nS == null)
                {
                    // cir not yet in list, so add it
                    dt_nS = dtFromIdxFiles_nS(cirKey);

                    cirDts.put(cirKey, dt_nS);
                }

                // create new channel stats
                ChannelInfoRecord cir = new ChannelInfoRecord();
                cir.setGroup(groupFromKey(cirKey));
                cir.name = channelFromKey(cirKey);
                cir.setChannelSourceType(ChannelSourceType.MAINSTREAM);
                cir.setSampleTime_nS(dt_nS);

                chStats = new ChannelStats(cir, cirDataFile);

                channelStats.put(cirKey, chStats);
            }
            else if(type == StatsType.SPARSEDATA)
            {
                // create new channel stats
                SparseFile sparseFile = sparseFileFromCIRKey(cirKey);

                File cirDataFile = null;
                if(sparseFile.hasDataFile)
                {
                    cirDataFile = sparseFile.dataFile;
                }

                // Sparse channels have no fixed sample period, so the period is set to 0.
                long dt_nS = 0;

                ChannelInfoRecord cir = new ChannelInfoRecord();
                cir.setGroup(groupFromKey(cirKey));
                cir.name = channelFromKey(cirKey);
                cir.setChannelSourceType(ChannelSourceType.SPARSEDATA);
                cir.setSampleTime_nS(dt_nS);

                chStats = new SparseChannelStats(cir, cirDataFile, sparseFile, binSize);

                channelStats.put(cirKey, chStats);
            }
            else if(type == StatsType.TIMELINE)
            {
                // look-up associated data file
                File cirDataFile = cirDataFiles.get(cirKey);
                if(cirDataFile == null)
                {
                    // cir not yet in list, so add it
                    File recDir = getRecordingDir();

                    String dataFileNameStr = dataFileNameFromIdxFiles(cirKey);
                    String dataDir = dataFileNameStr.substring(0, dataFileNameStr.indexOf("_"));
                    
                    cirDataFile = new File(recDir + File.separator + dataDir + File.separator + dataFileNameStr);

                    cirDataFiles.put(cirKey, cirDataFile);
                }

                // look-up associated sample time
                Long dt_nS = cirDts.get(cirKey);
                if(dt_nS == null)
                {
                    // cir not yet in list, so add it
                    dt_nS = dtFromIdxFiles_nS(cirKey);

                    cirDts.put(cirKey, dt_nS);
                }

                // create new channel stats
                ChannelInfoRecord cir = new ChannelInfoRecord();
                cir.setGroup(groupFromKey(cirKey));
                cir.name = channelFromKey(cirKey);
                cir.setChannelSourceType(ChannelSourceType.MAINSTREAM);  // underlying cir is still MAINSTREAM
                cir.setSampleTime_nS(dt_nS);

                // Timeline records are built with a bin size of 1, and the current binSize is
                // passed as the last argument.
                chStats = new ChannelTimeline(cir, cirKey, cirDataFile, 1, binSize);

                channelStats.put(cirKey, chStats);
            }
        }
        
        StatsBins statsBins = chStats.getBins();
        
        long startRecNo = lineProperties.startRecNo;
        long endRecNo = lineProperties.endRecNo;
        int binSize = lineProperties.binSize;
        // Every line overwrites the instance-wide bin size, so the last line loaded decides its
        // value.
        setBinSize(binSize);                    // set the binSize for all channels/streams

        StatsBin statsBin = null;
        // A new record already holds a first bin, and filling that bin avoids adding a second,
        // empty one.
        if(newChannelStats)
        {
            if(type == StatsType.MAINSTREAM)
            {
                statsBin = statsBins.firstBin();
                statsBin.setStartRecNo(startRecNo);
                statsBin.setEndRecNo(endRecNo);
                
                setBinStatsProperties(statsBin, lineProperties);
            }
            else if(type == StatsType.SPARSEDATA)
            {
                statsBin = statsBins.firstBin();

                // Cast, because the first bin of a sparse record is a SparseStatsBin; the line's
                // range and min/max are stored as one interval.
                SparseStatsBin existingSparseStatsBin = (SparseStatsBin) statsBin;

                // Note: here the packet is flagged to a minRecNo of startRecNo, and a maxRecNo of endRecNo

                long minRecNo = startRecNo;
                long maxRecNo = endRecNo;
                double minValue = lineProperties.min;
                double maxValue = lineProperties.max;
                SparseBinInterval interval = new SparseBinInterval(existingSparseStatsBin, minRecNo, maxRecNo, minValue, maxValue);
                existingSparseStatsBin.addInterval(interval);

                // Combining, rather than setting, merges the line into whatever the first bin
                // already holds.
                combineBinStatsProperties(statsBin, lineProperties);
            }
            else if(type == StatsType.TIMELINE)
            {
                statsBin = statsBins.firstBin();
                statsBin.setStartRecNo(startRecNo);
                statsBin.setEndRecNo(endRecNo);
                
                setBinStatsProperties(statsBin, lineProperties);
            }
        }
        else
        {
            if(type == StatsType.MAINSTREAM)
            {
                statsBin = new StatsBin(chStats, startRecNo, endRecNo);
                setBinStatsProperties(statsBin, lineProperties);
            }
            else if(type == StatsType.SPARSEDATA)
            {
                // Finds the start of the bin that contains startRecNo and reuses the bin already
                // held there; otherwise it creates a new sparse bin. Each line adds its own
                // interval, and its statistics are merged in.
                SparseChannelStats sparseChannelStats = (SparseChannelStats) chStats;
                long binStartRecNo = sparseChannelStats.binStartRecNoFromRecNo(startRecNo);
                StatsBin existingBin = sparseChannelStats.findBinFromStartRecNo(binStartRecNo);
                if(existingBin == null)
                {
                    statsBin = new SparseStatsBin(chStats, startRecNo, endRecNo);
                }
                else
                {
                    statsBin = existingBin;
                }
                
                SparseStatsBin existingSparseStatsBin = (SparseStatsBin) statsBin;

                // Note: here the packet is flagged to a minRecNo of startRecNo, and a maxRecNo of endRecNo

                long minRecNo = startRecNo;
                long maxRecNo = endRecNo;
                double minValue = lineProperties.min;
                double maxValue = lineProperties.max;
                SparseBinInterval interval = new SparseBinInterval(existingSparseStatsBin, minRecNo, maxRecNo, minValue, maxValue);
                existingSparseStatsBin.addInterval(interval);

                combineBinStatsProperties(statsBin, lineProperties);
            }
            else if(type == StatsType.TIMELINE)
            {
                statsBin = new StatsBin(chStats, startRecNo, endRecNo);
                setBinStatsProperties(statsBin, lineProperties);
            }

            statsBins.addBin(statsBin);            
        }
    }
    
    /**
     * Copies the eight statistics fields; the range of the bin is set by the caller.
     */
    private void setBinStatsProperties(StatsBin statsBin, LineProperties lineProperties)
    {
        StatsProperties statsBinProperties = statsBin.getStatsProperties();

        statsBinProperties.count = lineProperties.count;
        statsBinProperties.min = lineProperties.min;
        statsBinProperties.max = lineProperties.max;
        statsBinProperties.mean = lineProperties.mean;
        statsBinProperties.rms = lineProperties.rms;
        statsBinProperties.sum = lineProperties.sum;
        statsBinProperties.sumSqs = lineProperties.sumSqs;
        statsBinProperties.integral = lineProperties.integral;
    }
    
    /**
     * An empty bin takes the line's values directly; otherwise the line is wrapped in
     * StatsProperties and merged with combine.
     */
    private void combineBinStatsProperties(StatsBin statsBin, LineProperties lineProperties)
    {
        StatsProperties statsBinProperties = statsBin.getStatsProperties();
        
        if(statsBinProperties.isEmpty())
        {
            setBinStatsProperties(statsBin, lineProperties);
        }
        else
        {
            StatsProperties statsProperties = new StatsProperties(lineProperties);

            statsBinProperties.combine(statsProperties);           
        }
    }

    /**
     * Expects the 12 comma-separated fields in header order. The split works because keys use
     * colons, not commas; a shorter line throws an ArrayIndexOutOfBoundsException.
     */
    private LineProperties extractLineProperties(String line)
    {
        String[] tokens = line.split(",");

        LineProperties lineProperties = new LineProperties();
        lineProperties.cirKey = tokens[0];
        lineProperties.startRecNo = Long.parseLong(tokens[1]);
        lineProperties.endRecNo = Long.parseLong(tokens[2]);
        lineProperties.binSize = Integer.parseInt(tokens[3]);
        lineProperties.count = Long.parseLong(tokens[4]);
        lineProperties.min = Double.parseDouble(tokens[5]);
        lineProperties.max = Double.parseDouble(tokens[6]);
        lineProperties.mean = Double.parseDouble(tokens[7]);
        lineProperties.rms = Double.parseDouble(tokens[8]);
        lineProperties.sum = Double.parseDouble(tokens[9]);
        lineProperties.sumSqs = Double.parseDouble(tokens[10]);
        lineProperties.integral = Double.parseDouble(tokens[11]);

        return lineProperties;
    }

    /**
     * Fixed binary layout: a 100-byte key field, an int giving the key's real length, then
     * startRecNo, endRecNo, binSize, count and seven doubles, big-endian by ByteBuffer default:
     * 100 + 4 + 8 + 8 + 4 + 8 + 56 = 188 bytes.
     */
    private LineProperties extractBufferProperties(ByteBuffer bBuffer)
    {
        byte[] cirKeyBytes = new byte[100];
        bBuffer.get(cirKeyBytes, 0, 100);
        int cirKeyLength = bBuffer.getInt();
        String cirKey = new String(cirKeyBytes, 0, cirKeyLength);

        long startRecNo = bBuffer.getLong();
        long endRecNo = bBuffer.getLong();
        int binSize = bBuffer.getInt();
        long count = bBuffer.getLong();
        double min = bBuffer.getDouble();
        double max = bBuffer.getDouble();
        double mean = bBuffer.getDouble();
        double rms = bBuffer.getDouble();
        double sum = bBuffer.getDouble();
        double sumSqs = bBuffer.getDouble();
        double integral = bBuffer.getDouble();

        LineProperties lineProperties = new LineProperties();
        lineProperties.cirKey = cirKey;
        lineProperties.startRecNo = startRecNo;
        lineProperties.endRecNo = endRecNo;
        lineProperties.binSize = binSize;
        lineProperties.count = count;
        lineProperties.min = min;
        lineProperties.max = max;
        lineProperties.mean = mean;
        lineProperties.rms = rms;
        lineProperties.sum = sum;
        lineProperties.sumSqs = sumSqs;
        lineProperties.integral = integral;

        return lineProperties;
    }
    
    /**
     * Logs at INFO only when errorMsg differs from "OK"; load and generate both set errorMsg
     * before they run.
     */
    private void logErrorMsg()
    {
        if(!errorMsg.equals("OK"))
        {
            AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, errorMsg);
        }
    }

    /**
     * Runs generation on a new thread and returns at once; load chooses whether the new file is
     * read back.
     */
    public void generateStatsFileFromExistingRecording_Con(final boolean load)
    {
        Thread th = new Thread()
        {
            @Override
            public void run()
            {
                generate_impl(load);
                logErrorMsg();
            }
        };

        th.start();
    }

    /**
     * Runs generation on the calling thread and returns whether it finished initialised.
     */
    public boolean generateStatsFileFromExistingRecording_Seq(final boolean load)
    {
        generate_impl(load);
        logErrorMsg();
        return isInitialised.get();
    }

    /**
     * Returns early, with isInitialised false, when stats.dat is already current. Otherwise it
     * builds records from the .idx and .hdr files, runs each record's generation in a
     * work-stealing pool, saves the file and optionally reloads it. isInitialised becomes true
     * only after all of these succeed.
     */
    private void generate_impl(boolean load)
    {
        errorMsg = "OK";
        
        isInitialised.set(false);
        isLive = false;

        boolean isStatsFile = isStatsFile();
        if(isStatsFile)
        {
            // stats file already exists
            return;
        }

        getDeviceChannels();
        getSparseChannels();

        isAddingValues = true;

        // iterate through stats and generate stats (takes time)
        List<Callable<Boolean>> callables = new ArrayList<Callable<Boolean>>();
        Iterator<Map.Entry<String, ChannelRecord>> it = channelStats.entrySet().iterator();
        while(it.hasNext())
        {
            HashMap.Entry<String, ChannelRecord> entry = (HashMap.Entry<String, ChannelRecord>) it.next();
            ChannelRecord chStats = entry.getValue();

            // Each task captures its own record, so the tasks run independently; a failure records
            // the channel key in errorMsg.
            callables.add(() ->
            {
                boolean genOK = chStats.generateFileFromExistingRecording();
                if(!genOK)
                {
                    errorMsg = "Error generating stats.dat file for " + chStats.cirKey();
                }
                
                return genOK;
            });
        }

        ExecutorService executor = Executors.newWorkStealingPool();

        List<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();
        for(Callable<Boolean> callable : callables)
        {
            futures.add(executor.submit(callable));
        }

        // Results are awaited in submission order. The first failure or exception shuts the pool
        // down and returns; shutdown stops new submissions but lets running tasks finish.
        for(int i = 0; i < futures.size(); i++)
        {
            Future<Boolean> future = futures.get(i);

            try
            {
                boolean result = future.get();
                if(result)
                {
                    // ok
                }
                else
                {
                    executor.shutdown();
                    return;
                }
            }
            catch(InterruptedException exception)
            {
                executor.shutdown();
                errorMsg = "InterruptedException exception thrown in generate(); exception: " + exception.getMessage();
                return;
            }
            catch(ExecutionException exception)
            {
                executor.shutdown();
                errorMsg = "ExecutionException exception thrown in generate(); exception: " + exception.getMessage();
                return;
            }
        }

        executor.shutdown();

        // The file is written from the freshly generated records before any reload.
        boolean saveOK = saveToFile();
        if(!saveOK)
        {
            errorMsg = "Error saving stats.dat file in generate()";
            return;
        }

        if(load)
        {
            // Reloading empties the map and rebuilds it from the file just written, and sets
            // isInitialised from the load result.
            boolean loadOK = loadFromFile_Seq();
            if(!loadOK)
            {
                errorMsg = "Error loading stats.dat file in generate()";
                return;
            }
        }

        isInitialised.set(true);
    }

    /**
     * For each data file named in each .idx file, builds a MAINSTREAM record whose path comes from
     * the name's underscore prefix and whose period is read as in dtFromIdxFiles_nS. Bins start at
     * the file's first record number. A file that fails to read stops the scan of the remaining
     * .idx files.
     */
    private void getDeviceChannels()
    {
        boolean isMultiRate = isMultiRate();
        
        File recDir = getRecordingDir();
        File[] idxFiles = recordingDirIdxFiles();

        for(int i = 0; i < idxFiles.length; i++)
        {
            File idxFile = idxFiles[i];
            IdxFileReader idxFileReader = new IdxFileReader(idxFile.getAbsolutePath());
            boolean readOK = idxFileReader.read();
            
            if(!readOK)
                return;      // failed to read file

            if(idxFileReader.fileNames == null)
            {
                continue;    // no file names in idx file
            }
                
            List<String> dataFileNames = idxFileReader.fileNames;
            for(int j = 0; j < dataFileNames.size(); j++)
            {
                String dataFileName = dataFileNames.get(j);
                
                String dataDir = dataFileName.substring(0, dataFileName.indexOf("_"));
                File cirDataFile = new File(recDir + File.separator + dataDir + File.separator + dataFileName);

                String[] grpCh = idxFileReader.dataFileNameToGroupChannel(dataFileName);
                String group = grpCh[0];
                String channel = grpCh[1];
                
                long dt_nS;
                if(isMultiRate)
                {
                    dt_nS = (long) idxFileReader.deviceAverage;
                }
                else
                {
                    int dt_uS = idxFileReader.deviceSamplePeriod;
                    dt_nS = 1000 * dt_uS;
                }
                
                long startRecNo = idxFileReader.firstRecordNumber;

                ChannelInfoRecord cir = new ChannelInfoRecord();
                cir.setGroup(group);
                cir.name = channel;
                cir.setChannelSourceType(ChannelSourceType.MAINSTREAM);
                cir.setSampleTime_nS(dt_nS);

                String cirKey = ChannelRecord.cirKey(cir);
                ChannelRecord chStats = new ChannelStats(cir, cirDataFile);
                chStats.setBinSize(binSize);
                // Starting the bins at the file's first record number keeps bin boundaries aligned
                // with the record numbers stored in the data file.
                chStats.getBins().setStartRecNo(startRecNo);
                channelStats.put(cirKey, chStats);
                
                if(generateTimelineStats)
                {
                    generateTimelineStats(cir, cirDataFile);
                }
            }
        }
    }

    /**
     * Builds one SparseChannelStats per .hdr file, with a sample period of 0 and no data file when
     * the header has none, and adds a timeline twin when enabled.
     */
    private void getSparseChannels()
    {
        List<SparseFile> sparseFiles = sparseFiles();
        for(int i = 0; i < sparseFiles.size(); i++)
        {
            SparseFile sparseFile = sparseFiles.get(i);

            File cirDataFile = sparseFile.dataFile;
            // hdr file may not have associated dat file (in project with no data)
            if(!sparseFile.hasDataFile)
            {
                cirDataFile = null;    // dat file not present or does not exist
            }
            String group = sparseFile.channelGroup;
            String channel = sparseFile.channelName;
            int dt_uS = 0;
            ChannelInfoRecord cir = new ChannelInfoRecord();
            cir.setGroup(group);
            cir.name = channel;
            cir.setSampleTime_nS(1000 * dt_uS);
            cir.setChannelSourceType(ChannelSourceType.SPARSEDATA);
            
            String cirKey = ChannelRecord.cirKey(cir);

            ChannelRecord chStats = new SparseChannelStats(cir, cirDataFile, sparseFile, binSize);
            chStats.setBinSize(binSize);
            channelStats.put(cirKey, chStats);
            
            if(generateTimelineStats)
            {
                generateTimelineStats(cir, cirDataFile);
            }
        }
    }
    
    /**
     * Lower-cases the group and name and appends tl, e.g. group "Grp", name "Ch" gives
     * "grp:ch:tl".
     */
    private String timelineCIRKey(ChannelInfoRecord cir)
    {
        String cirKey = cir.getGroup().toLowerCase() + ":" + cir.getName().toLowerCase() + ":tl";
        
        return cirKey;
    }
    
    /**
     * Replaces the text after the last colon, e.g. "g:c:dev" becomes "g:c:tl", which matches the
     * key made from the record when its group and name are already lower case.
     */
    private String timelineCIRKey(String cirKey)
    {
        int colonLastIndex = cirKey.lastIndexOf(':');
        
        String tlKey = cirKey.substring(0, colonLastIndex) + ":tl";
        return tlKey;
    }
    
    /**
     * Timeline records use a bin size of 1 and a fixed count of 5000 bins, and read the same data
     * file as their source channel.
     */
    private void generateTimelineStats(ChannelInfoRecord cir, File cirDataFile)
    {
        String cirKey = timelineCIRKey(cir);
        
        int binSize = 1;
        int fixedNumberBins = 5000;
        
        ChannelRecord channelTimeline = new ChannelTimeline(cir, cirKey, cirDataFile, binSize, fixedNumberBins);
        channelTimeline.setBinSize(binSize);
        
        channelStats.put(cirKey, channelTimeline);
    }
    
    /**
     * Coarser sampling gives smaller bins: 500 µS gives 100000, 2000 µS gives 10000, 250000 µS
     * gives 1000 and 2000000 µS gives 100.
     */
    public int binSizeFromSampleRate(long dt_uS)
    {
        int binSize;
        
        if(dt_uS < 1000)
        {
            // dt below 1 mS
            binSize = 100000;
        }
        else if(dt_uS >= 1000 && dt_uS < 100000)
        {
            // dt from 1 mS to below 100 mS
            binSize = 10000;
        }
        else if(dt_uS >= 100000 && dt_uS < 1000000)
        {
            // dt from 100 mS to below 1 S
            binSize = 1000;
        }
        else
        {
            // dt of 1 S or more
            binSize = 100;
        }
        
        return binSize;
    }
}
