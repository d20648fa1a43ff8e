package application;

import appBase.AppVersion;

import valdeTor.ValdeTor;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

import properties.AppProperties;

import src.com.quarch.utils.DebugUtil;

/**
 * Parses the qps command line with argparse4j. parse() records which options were seen and also
 * applies them immediately to the logger, AppProperties and Globals.
 */
public class CommandLineArgs
{
	// Command Line Arguments Parser
	private ArgumentParser parser;

	private String[] cmdLineArgs = null;
	private boolean contains_featuredebug = false;
	private boolean contains_devdebug = false;
	private boolean contains_logging = false;
	private boolean contains_logtarget = false;
	private boolean contains_logviewertarget = false;
	private boolean contains_loglevel = false;
	private boolean contains_ccs = false;
	private boolean contains_open= false;
	private boolean contains_qissamelogging = false;

	private String errMsg = "";
	private String openFile = "";
	private String logtarget = "";
	private String logviewer = "";
	private String loglevel = "";
	
	public CommandLineArgs(String[] args)
	{
		cmdLineArgs = args;
		buildParser();
	}
	
	public String[] getCmdLineArgs()
	{
		return cmdLineArgs;
	}
	
	public String getErrMsg()
	{
		return errMsg;
	}
	
	public String getOpenFile()
	{
		return openFile;
	}
	
	public boolean contains_featuredebug()
	{
		return contains_featuredebug;
	}
	
	public boolean contains_devdebug()
	{
		return contains_devdebug;
	}
	
	public boolean contains_logging()
	{
		return contains_logging;
	}
	
	public boolean contains_logging_dir()
	{
		return contains_logtarget;
	}

	public boolean contains_logviewer_dir()
	{
		return contains_logviewertarget;
	}

	public String getLogfileDir()
	{
		return logtarget;
	}
	
	public boolean contains_loglevel()
	{
		return contains_loglevel;
	}

	public String getLogLevel()
	{
		return loglevel;
	}	

	public boolean contains_ccs()
	{
		return contains_ccs;
	}
	
	public boolean contains_open()
	{
		return contains_open;
	}
	
	public boolean contains_qissamelogging()
	{
		return contains_qissamelogging;
	}
	
	/**
	 * openFile is filled only when -open named an existing file, so this is true only after a
	 * successful parse that included -open.
	 */
	public boolean isValidOpen()
	{
		if (errMsg.isEmpty() && (!openFile.isEmpty()))
		{
			return true;
		}
		return false;
	}	

	enum LoggingLevel
{
	SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST, ALL, OFF;

	/**
	 * This will convert the Logging Level Enum to the java.util.logging.Level
	 * object.
	 * 
	 * @param loggingLevel
	 *            Logging Level Enum
	 * @return A valid java.util.logging.Level else java.util.logging.Level.INFO
	 */
	public static Level toLogLevel(LoggingLevel loggingLevel)
	{
		Level level;

		// A null loggingLevel throws NullPointerException at this switch. No constant reaches the
		// default branch.
		switch (loggingLevel)
		{
		case SEVERE:
			level = Level.SEVERE;
			break;
		case WARNING:
			level = Level.WARNING;
			break;
		case INFO:
			level = Level.INFO;
			break;
		case CONFIG:
			level = Level.CONFIG;
			break;
		case FINE:
			level = Level.FINE;
			break;
		case FINER:
			level = Level.FINER;
			break;
		case FINEST:
			level = Level.FINEST;
			break;
		case ALL:
			level = Level.ALL;
			break;
		case OFF:
			level = Level.OFF;
			break;
		default:
			level = Level.INFO;
			break;
		}
		return level;
	}
}	
	
	private void buildParser()
	{
		parser = ArgumentParsers.newFor("qps").build().description("Quarch Power Studio").defaultHelp(true);
		parser.version("${prog} "+AppVersion.getQualifiedAppVersion());
		
		parser.addArgument("--version").action(Arguments.version());		
		// With nargs("?") and setConst, a bare -featuredebug yields "ON" and an absent one yields
		// null. An explicit value other than "ON" is rejected in parse(). The other ON and HIDE
		// switches work the same way.
		parser.addArgument("-featuredebug").nargs("?").metavar("ON").setConst("ON").help("Turn on feature debugging");
		parser.addArgument("-devdebug").nargs("?").metavar("ON").setConst("ON").help("Turn on developer debugging");
		parser.addArgument("-logging").nargs("?").metavar("ON").setConst("ON").help("Turn on logging");
		parser.addArgument("-logtarget").nargs("?").metavar("FILE").help("Logging file directory");
		parser.addArgument("-logviewer").nargs("?").metavar("FILE").help("Logviewer file directory");
		parser.addArgument("-loglevel").nargs("?").type(LoggingLevel.class).help("Logging level");
		// A bare -logconsole yields "ON", which parse() ignores. Only an explicit "-logconsole
		// OFF" turns console logging off.
		parser.addArgument("-logconsole").nargs("?").metavar("ON").setConst("ON").help("Logging to console");		parser.addArgument("-qissamelogging").nargs("?").metavar("ON").setConst("ON").help("Inherit logging settings when this instance of QPS launches QIS");
		
		boolean addMutualExclusion = true;

		
		if (addMutualExclusion)
		{	
			// Options should be mutually exclusive (conflicting in the sense they don't make sense together)
			// This creates arguments if that is appropriate
			MutuallyExclusiveGroup group = parser.addMutuallyExclusiveGroup();
			// -ccs and -open share a mutually exclusive group, so giving both makes parseArgs
			// throw.
			group.addArgument("-ccs").nargs("?").metavar("HIDE").setConst("HIDE").help("Hide the Common Connection Screen");
			group.addArgument("-open").nargs("?").metavar("FILE").help("Command line path and file name to archived recording");		
		}
		else
		{
			parser.addArgument("-ccs").nargs("?").metavar("HIDE").setConst("HIDE").help("Hide the Common Connection Screen");
			parser.addArgument("-o", "-open").nargs("?").metavar("FILE").help("Command line path and file name to archived recording");
		}
	}

	/**
	 * From the command line of arguments given (if any) they are parsed for valid options
	 * @return true if all opts are valid, false otherwise
	 */
	public boolean parse()
	{
		// Options are read and applied in this order, each with its side effect on DebugUtil, the
		// QPS logger, AppProperties or Globals. A failure returns at once, so options handled
		// earlier stay applied and later ones are never read.
		try
		{
			Namespace res = parser.parseArgs(cmdLineArgs);

			// Sets the feature debug
			String featuredebug = res.get("featuredebug");
			if ((featuredebug != null) && (!featuredebug.isEmpty()))
			{
				if (!featuredebug.equals("ON"))
				{
					contains_featuredebug = false;
					errMsg = "-featuredebug: invalid option";
					return false; // EXIT METHOD OVERALL FAIL
				}
				contains_featuredebug = true;
				DebugUtil.setEnableFeatureDebug(true);
			}
			// Sets the dev debug
			String devdebug = res.get("devdebug");
			if ((devdebug != null) && (!devdebug.isEmpty()))
			{
				if (!devdebug.equals("ON"))
				{
					contains_devdebug = false;
					errMsg = "-devdebug: invalid option";
					return false; // EXIT METHOD OVERALL FAIL
				}
				contains_devdebug = true;
				DebugUtil.setEnableDevDebug(true);
			}
			
			// Turn on logging
			String logging = res.get("logging");
			if ((logging != null) && (!logging.isEmpty()))
			{
				if (!logging.equals("ON"))
				{
					contains_logging = false;
					errMsg = "-logging: invalid option";
					return false; // EXIT METHOD OVERALL FAIL
				}
				contains_logging = true;
				AppProperties.getInstance().getQPSLogger().setLoggingOn();
			}			
			// Sets the logging target
			String logfileDir = res.get("logtarget");
			if ((logfileDir != null) && (!logfileDir.isEmpty()))
			{
				contains_logtarget = true;

				// The directory check runs before the path is made absolute, so a relative path
				// such as "logs" is checked and stored relative to the working directory.
				File file = new File(logfileDir);
				if (!file.isDirectory())
				{
					contains_logtarget = false;
					errMsg = "-logtarget: specified directory does not exist";
					return false; // EXIT METHOD OVERALL FAIL
				}
				logfileDir = file.getAbsolutePath();
				boolean isRWAble = AppProperties.getInstance().getQPSLogger().isLogDirectoryReadWritetable(logfileDir);
				if (!isRWAble)
				{
					contains_logtarget = false;
					errMsg = "-logtarget: specified directory is not readable or writable";
					return false; // EXIT METHOD OVERALL FAIL
				}
				logtarget = logfileDir;
				AppProperties.getInstance().getQPSLogger().setLoggingFile(logfileDir);
			}
						// Sets the logviewer target
			boolean containsLogViewerArg = containsArgument("-logviewer");
			if (containsLogViewerArg)
			{
				String logviewerfileDir = res.get("logviewer");
				if ((logviewerfileDir != null) && (!logviewerfileDir.isEmpty()))
				{
					File file 		= new File(logviewerfileDir);
					if (!file.isDirectory())
					{
						contains_logviewertarget = false;
						errMsg = "-logviewer: specified directory does not exist";
						return false; // EXIT METHOD OVERALL FAIL
					}
					logviewerfileDir 	= file.getAbsolutePath();
					boolean isRWAble 	= AppProperties.getInstance().getQPSLogger().isLogDirectoryReadWritetable(logviewerfileDir);
					if (!isRWAble)
					{
						contains_logviewertarget = false;
						errMsg = "-logviewer: specified directory is not readable or writable";
						return false; // EXIT METHOD OVERALL FAIL
					}
					contains_logviewertarget = true;
					logviewer = logviewerfileDir;
					AppProperties.getInstance().getQpsLogviewer().setLogviewerFilePath(logviewerfileDir);
					AppProperties.getInstance().setLogViewerDirectory(logviewerfileDir);
				}
				else if (logviewerfileDir == null)			
				{
					// Support -logviewer with no [PATH] should call the default application directory...
					contains_logviewertarget = true; // Telling the rest of QPS that this is true...
					// A bare -logviewer turns logging on and falls back to the stored log viewer
					// directory. An explicitly empty value matches neither branch and changes
					// nothing.
					AppProperties.getInstance().getQPSLogger().setLoggingOn();
					String logviewerFileDir = AppProperties.getInstance().getLogViewerDirectory();
					AppProperties.getInstance().getQpsLogviewer().setLogviewerFilePath(logviewerFileDir);
				}
			}			
			// Sets the default logging level
			LoggingLevel llevel = (LoggingLevel) res.get("loglevel");
			// argparse4j has already converted the text to a LoggingLevel. A name matching no
			// constant throws inside parseArgs, so only null or a valid constant reaches here.
			if (llevel != null)
			{				
				if (!Arrays.asList(LoggingLevel.values()).contains(llevel))
				{
					contains_loglevel = false;
					errMsg = "-loglevel: invalid option";
					return false; // EXIT METHOD OVERALL FAIL
				}
				contains_loglevel = true;
				loglevel = llevel.name();
				java.util.logging.Level level = LoggingLevel.toLogLevel(llevel);
				AppProperties.getInstance().getQPSLogger().setLoggingLevel(level);
			}
			// Turn off console logging if requested
			String logConsole = res.get("logconsole");
			if ((logConsole != null) && (logConsole.equals("OFF")))
			{
				AppProperties.getInstance().getQPSLogger().setConsoleLogging(false);
			}
			// Hide CCS
			String ccs = res.get("ccs");
			if ((ccs != null) && (!ccs.isEmpty()))
			{
				// Any value other than HIDE is rejected and also clears Globals.hideCCS.
				if (!ccs.equals("HIDE"))
				{
					contains_ccs = false;
					Globals.hideCCS = false;
					errMsg = "-ccs: invalid option";
					return false; // EXIT METHOD OVERALL FAIL
				}
				contains_ccs = true;
				Globals.hideCCS = true;
			}
			
			// Logging Options same as this instance of QPS passed to QIS instance...
			String qissamelogging = res.get("qissamelogging");
			if ((qissamelogging != null) && (!qissamelogging.isEmpty()))
			{
				if (!qissamelogging.equals("ON"))
				{
					contains_qissamelogging = false;
					errMsg = "-qissamelogging: invalid option";
					return false; // EXIT METHOD OVERALL FAIL
				}
				contains_qissamelogging = true;
				AppProperties.getInstance().setQisSameLogging(true);
			}

			// File open
			String open = res.get("open");
			// This must stay the last option handled because it returns directly, skipping
			// anything after it. Only existence is checked, so a directory also passes. openFile
			// is set only on success, which isValidOpen and openArchive rely on.
			if ((open != null) && (!open.isEmpty()))			
			{
				contains_open = true;
				File file = new File(open);
				if (file.exists())
				{					
					openFile = file.getAbsolutePath();
					return true;
				}
				else
				{
					errMsg = "-open: specified file does not exist";
					return false;
				}
			}
		}
		catch (ArgumentParserException exception)
		{
		    // handleError reports the parser's own message, so errMsg is cleared to keep callers
		    // from printing a second one. Unknown options, an unmatched -loglevel name and -ccs
		    // given together with -open all end up here.
		    parser.handleError(exception);
		    errMsg = "";
		    return false;
		}
		return true;
	}

	/**
	 * Opens a file, if one has been specified. 
	 * @return true if file successfully opened; false otherwise 
	 */
	public boolean openArchive()
	{
		// JUST RETURN FALSE IF THERE IS NO FILE TO OPEN AS SPECIFIED AT THE COMMMAND LINE
		if (!(contains_open && errMsg.isEmpty() && (!openFile.isEmpty())))
			return false;
		
		// This is reached only after parse() accepted an existing -open file. Configuration and
		// statistics are read from the folder that contains the file, not from the file itself.
		// That folder also becomes the file chooser start directory and the selected archive.
		File f = new File(openFile);
		String recordingDir = f.getParent();
		ValdeTor.readConfFile(recordingDir);
		ValdeTor.readStatsFile(recordingDir);

		// Recording related values have now been set
		// Set the path for file choosers
		AppProperties.setPreviousUserDirectory(recordingDir);		
		Globals.selectedArchive.set(recordingDir);
		return true;
	}
	
	public void printUsage()
	{
		parser.printUsage();
	}
	
	public void printHelp()
	{
		parser.printHelp();
	}

	/**
	 * Checks if any of the input arguments of the command line contains the given String.
	 * @param arg the command line argument to be checked in the cmdLineArgs array. E.g. "-logging"
	 * @return true if the argument exists in the input cmdLineArgs array. false otherwise
	 * @see cmdLineArgs
	 */
	private boolean containsArgument(String arg)
	{
		boolean containsLogViewer = false;
		// cmdLineArgs must not be null here. An empty array returns false.
		for (int i = 0; i < cmdLineArgs.length; i++)
		{
			 String cmdlineArg = cmdLineArgs[i];
			 if (cmdlineArg.contains(arg))
			 {
				 return true;
			 }
		}		
		return containsLogViewer;
	}
}
