/*
 * Recognises command strings that need special handling and builds a ready Command with its
 * argument values filled in, passing it to the CommandParser through setParsedCommand. The strings
 * handled are "$help $<command>", older free-text "$echo" forms, and "$annotate"/"$comment"
 * followed by "<<" text. handleSpecialCases tests help, echo, annotate and comment in that fixed
 * order, so a string that matches several is handled by the first match. Callers then read
 * wasHandledAsSpecialCase; a handler can return early without building anything, which leaves the
 * flag false.
 */
package externalInterface.cmdparser;

import annotations.AnnotationTypes;

import src.com.quarch.utils.Utilities;

public final class SpecialCommands {
  private CommandParser commandParser;
  /**
   * Set true only at the end of a handler that has passed a command to the parser.
   */
  private boolean wasHandledAsSpecialCase;
  
  // constructor
  public SpecialCommands(CommandParser commandParser) {
    this.commandParser = commandParser;
    wasHandledAsSpecialCase = false;
  }
  
  public boolean wasHandledAsSpecialCase() {
    return wasHandledAsSpecialCase;
  }

  public void handleSpecialCases(String cmdString) {
    // Reset on every call so the result of a previous string does not carry over.
    wasHandledAsSpecialCase = false;
    if (is_command_help(cmdString)) {
      handle_command_help(cmdString);
    }
    else
    if (is_legacy_echo(cmdString)) {
      handle_legacy_echo(cmdString);
    }
    else
    if (is_legacy_annotate(cmdString)) {
      handle_legacy_annotate(cmdString);
    }
    else
    if (is_legacy_comment(cmdString)) {
      handle_legacy_comment(cmdString);
    }
  }
  
  // look for $help $searchcmd
  private boolean is_command_help(String cmdString) {
    return isSpecialHelpCommand(cmdString);
  }
  private void handle_command_help(String cmdString) {
    // separate actual command string
    int helpIndex = cmdString.indexOf("$help");
    // The search starts past "$help" so that its own "$" is not found again.
    int secondDollarIndex = cmdString.indexOf("$", helpIndex + "$help".length());
    
    if (secondDollarIndex == 1) {
      return; // shouldn't happen
    }
    
    // Takes everything from the second "$" to the end; for example, "$help $stats" gives "$stats".
    String otherCmdStr = cmdString.substring(secondDollarIndex);
    otherCmdStr = otherCmdStr.trim();
    
    // is this a real command?
    if (QPSCommandHandler.isCommand(otherCmdStr) == false) {
      return;
    }
    
    // yes, it is a real command
    
    // retrieve command as a Command object, get summary and put into string
    Command otherCommand = commandParser.getCommands().findCommand(otherCmdStr);
    if (otherCommand == null) {
      return;
    }
    String otherCommandSummary = otherCommand.fullCommandSummary();
    
    // A fresh $help command is built whose single "type" argument carries the target command
    // string and its summary, in the form "commandArg=..., response=...".
    String helpCmdString = "$help";
    Command helpCmd = new Command(helpCmdString);
    helpCmd.setDescription("Help command");
    helpCmd.setQPSCommand(QPSCommandHandler.help());
    Argument helpArg0 = new Argument("type", 0, Argument.Type.STRING, "all");
    helpCmd.arg(helpArg0);
    
    String typeValue = "commandArg=" + otherCommand.fullCommandString() + ", " +
                       "response=" + otherCommandSummary;
    helpArg0.setValue(typeValue);
    
    commandParser.setParsedCommand(helpCmd);
    wasHandledAsSpecialCase = true;
  }

  private boolean is_legacy_echo(String cmdString) {
    // Matches "$echo" anywhere in the string, not only at the start.
    if (cmdString.contains("$echo")) {
      return true;
    }
    return false;
  }
  private void handle_legacy_echo(String cmdString) {
    int echoIndex = cmdString.indexOf("$echo");
    if (echoIndex != -1) {
      // "$echo" alone, or followed by just one character, builds nothing.
      if (cmdString.length() <= "$echo".length()+1) {
        return;
      }
      
      // Exactly two double quotes, or "string" and "=" both present, counts as the named-argument
      // form, and no command is built here.
      int numDoubleQuotes = Utilities.numberOccurrencesOf(cmdString, '\"');
      if (numDoubleQuotes == 2) {
        // probably official version of $echo...
        return;
      }
      
      int stringIndex = cmdString.indexOf("string");
      int equalsIndex = cmdString.indexOf("=");
      if (stringIndex != -1 && equalsIndex != -1) {
        return; // "probably official version of $echo..."
      }
      
      
      // Everything after "$echo " is taken verbatim as the string argument, quotes included; for
      // example, "$echo hello world" gives "hello world".
      String argString = cmdString.substring(echoIndex + "$echo ".length());
      
      String echoCmdString = "$echo";
      Command echoCmd = new Command(echoCmdString);
      echoCmd.setDescription("Echo command");
      echoCmd.setQPSCommand(QPSCommandHandler.echo());
      Argument echoArg0 = new Argument("string", 0, Argument.Type.STRING, null);
      echoCmd.arg(echoArg0);
      echoArg0.setValue(argString);
      commandParser.setParsedCommand(echoCmd);
      wasHandledAsSpecialCase = true;
    }
  }

  private boolean is_legacy_annotate(String cmdString) {
    // look for the fragment $annotate ... <<xml text json>>
    if (!cmdString.contains("$annotate")) {
      return false;
    }
    int annotateIndex = cmdString.indexOf("$annotate");
    // The "<<" must come after the keyword, so "$annotate 5 <<hi>>" matches but "<<hi>> $annotate"
    // does not.
    int doubleAngleBracketsIndex = cmdString.indexOf("<<", annotateIndex + "$annotate".length());
    if (doubleAngleBracketsIndex == -1) {
      return false;
    }
    return true;
  }
  
  private boolean is_legacy_comment(String cmdString) {
    // look for the fragment $comment ... <<xml text json>>
    if (!cmdString.contains("$comment")) {
      return false;
    }
    int commentIndex = cmdString.indexOf("$comment");
    int doubleAngleBracketsIndex = cmdString.indexOf("<<", commentIndex + "$comment".length());
    if (doubleAngleBracketsIndex == -1) {
      return false;
    }
    return true;
  }
  
  private void handle_legacy_annotate(String cmdString) {
    int annotateIndex = cmdString.indexOf("$annotate");
    int doubleAngleBracketsIndex = cmdString.indexOf("<<", annotateIndex + "$annotate".length());

    // The text runs from "<<" to the end, brackets included, and the time is whatever lies between
    // the keyword and "<<", trimmed. For example, "$annotate 5 <<hi>>" gives time "5" and text
    // "<<hi>>", and the time can be empty.
    String xmlText = cmdString.substring(doubleAngleBracketsIndex);
    String time = cmdString.substring(annotateIndex + "$annotate".length(), doubleAngleBracketsIndex);
    time = time.trim(); // remove surrounding spaces
    
    String annotationCmdString = "$annotate";
    Command annotationCmd = new Command(annotationCmdString);
    annotationCmd.setQPSCommand(QPSCommandHandler.annotate_and_comment("$annotate", AnnotationTypes.ANNOTATION));
    Argument annotationArg0 = new Argument("time", 0, Argument.Type.STRING, null);
    Argument annotationArg1 = new Argument("text", 1, Argument.Type.STRING, null);
    
    // The arguments are ordered time first and text second, matching their indices 0 and 1.
    Arguments annotationArgs = new Arguments();
    annotationArgs.addArgument(annotationArg0);
    annotationArgs.addArgument(annotationArg1);
    annotationCmd.args(annotationArgs);
    
    annotationArg0.setValue(time);
    annotationArg1.setValue(xmlText);
    
    commandParser.setParsedCommand(annotationCmd);
    wasHandledAsSpecialCase = true;
  }
  
  
  /**
   * Mirrors handle_legacy_annotate; only the keyword and the COMMENT annotation type differ.
   */
  private void handle_legacy_comment(String cmdString) {
    // The fragment is $comment ... <<xml text json>>
    int commentIndex = cmdString.indexOf("$comment");
    int doubleAngleBracketsIndex = cmdString.indexOf("<<", commentIndex + "$comment".length());

    String xmlText = cmdString.substring(doubleAngleBracketsIndex);
    String time = cmdString.substring(commentIndex + "$comment".length(), doubleAngleBracketsIndex);
    time = time.trim(); // remove surrounding spaces
    
    String commentCmdString = "$comment";
    Command commentCmd = new Command(commentCmdString);
    commentCmd.setQPSCommand(QPSCommandHandler.annotate_and_comment("$comment", AnnotationTypes.COMMENT));
    Argument commentArg0 = new Argument("time", 0, Argument.Type.STRING, null);
    Argument commentArg1 = new Argument("text", 1, Argument.Type.STRING, null);
    
    Arguments commentArgs = new Arguments();
    commentArgs.addArgument(commentArg0);
    commentArgs.addArgument(commentArg1);
    commentCmd.args(commentArgs);
    
    commentArg0.setValue(time);
    commentArg1.setValue(xmlText);
    
    commandParser.setParsedCommand(commentCmd);
    wasHandledAsSpecialCase = true;
  }
  
  public static boolean isSpecialHelpCommand(String cmdString) {
    // look for $help $<real command>
    // we do a very crude test of this - if the following fail, we don't have a special '$help xxx' command:
    //  -1 - cmdString must contain "$help"
    //  -2 - cmdString must contain "$" twice
    //  -3 - cmdString must contain a "$" after "$help"
    if (!cmdString.contains("$help")) {
      return false;
    }
    // Exactly two dollar signs are required, so "$help $stats" passes while "$help" and "$help $a
    // $b" fail. The check that follows also rejects "$x $help", where the second "$" comes before
    // "$help".
    int numDollarSigns = Utilities.numberOccurrencesOf(cmdString, '$');
    if (numDollarSigns != 2) {
      return false;
    }
    int helpIndex = cmdString.indexOf("$help");
    int secondDollarIndex = cmdString.indexOf("$", helpIndex + "$help".length());
    if (secondDollarIndex == -1) {
      return false;
    }
    
    return true;
  }

}
