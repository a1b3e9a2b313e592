/*
 * Accumulates an indented text protocol, echoing each appended message to standard output unless
 * dual output is off. Level increases and decreases must come in pairs; they write split and merge
 * markers and set the prefix for later messages.
 */
package com.evvivex.mp3tagmanager.filemanager;

public class ProtocolLog {
  private static final String LOG_LEVEL_SEPARATOR = "  |   ";
  private static final String LOG_LEVEL_SPLIT = "  ^  ";
  private static final String LOG_LEVEL_MERGE = "  v   ";
  
  private StringBuffer protocolStorage = new StringBuffer();
  private boolean dualOutput = true;
  private int protocolLevel = 0;
  private String currentLogLevelSeparator = "";
  
  public ProtocolLog() {
  }
  
  public void append(String message) {
    String logMessage;
    if (protocolLevel > 0) {
      logMessage = currentLogLevelSeparator + message;
    } else {
      logMessage = message;
    }
    
    protocolStorage.append(logMessage);
    if (this.dualOutput) {
      System.out.print(logMessage);
    }
  }
  
  public void silentMerge(ProtocolLog secondLog) {
    String mergeData = secondLog.getData();
    if (this.protocolLevel > 0) {
      // Prefixes each nested line with the current separator: the prefix after the final newline
      // is cut off and one is put before the first line. Example at level 1: "a\nb\n" becomes "  |
      // a\n  |   b\n".
      mergeData = mergeData.replaceAll("\n", "\n" + currentLogLevelSeparator);
      mergeData =
        mergeData.substring(0, mergeData.lastIndexOf(currentLogLevelSeparator));
      mergeData = currentLogLevelSeparator + mergeData;
    }
    
    this.protocolStorage.append(mergeData);
  }
  
  public String getData() {
    return protocolStorage.toString();
  }

  public boolean isDualOutput() {
    return dualOutput;
  }

  public void setDualOutput(boolean dualOutput) {
    this.dualOutput = dualOutput;
  }
  
  public void increaseProtocolLevel() {
    this.append(LOG_LEVEL_SPLIT + "\n");
    this.protocolLevel++;
    this.currentLogLevelSeparator =
      this.currentLogLevelSeparator + LOG_LEVEL_SEPARATOR;
  }

  public void decreaseProtocolLevel() {
    if (this.protocolLevel > 0) {
      this.protocolLevel--;
    }
    // The prefix is rebuilt from the new level, and the merge marker is written after lowering, so
    // it sits at the outer indentation.
    this.currentLogLevelSeparator = "";
    for (int i=0; i<this.protocolLevel; i++) {
      this.currentLogLevelSeparator =
        this.currentLogLevelSeparator + LOG_LEVEL_SEPARATOR;
    }
    
    this.append(LOG_LEVEL_MERGE + "\n");
  }  
}
