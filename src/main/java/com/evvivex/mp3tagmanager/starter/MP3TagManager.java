/*
 * Command-line entry point that configures Log4J from a classpath resource and sets the tag
 * library to overwrite files in place without keeping originals after ID3v2 padding changes. It
 * then parses the arguments with CLIProcessor and, if that reports itself initialized, hands the
 * parsed options to MP3FileScanner. The scanner returns a ProtocolLog that main keeps in a local.
 * Any exception is printed to standard output and, if a protocol was already returned, appended to
 * it. In the finally block the protocol text is written to the protocol file named on the command
 * line.
 */
package com.evvivex.mp3tagmanager.starter;

import com.evvivex.mp3tagmanager.cli.CLIProcessor;
import com.evvivex.mp3tagmanager.filemanager.MP3FileScanner;
import com.evvivex.mp3tagmanager.filemanager.ProtocolLog;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.farng.mp3.TagConstant;
import org.farng.mp3.TagOptionSingleton;

public class MP3TagManager {

  private static final Log LOG = LogFactory.getLog(MP3TagManager.class);
  private static final String LOG4J_CONFIG_URL = "com/evvivex/mp3tagmanager/resources/log4j.properties";
  
  /**
   * Built by appending ../ to the URL path of the empty-name resource, so it points at the parent
   * of the first classpath root.
   */
  public static String applicationPath = CLIProcessor.class.getClassLoader().getResource("").getPath()+"../";
  
  public static void main(String[] cliArguments) {
    CLIProcessor cliProcessor = null;
    ProtocolLog protocol = null;
    try {
      // Logging is configured first so that every later LOG call uses the settings from the
      // properties file.
      MP3TagManager.initialize();
      
      LOG.info("Evvivex's MP3 tag manager is starting up...");
      
      //ID3v2 padding handling of the tag library
      TagOptionSingleton.getInstance().setOriginalSavedAfterAdjustingID3v2Padding(false);
      //default save mode of the tag library
      TagOptionSingleton.getInstance().setDefaultSaveMode(TagConstant.MP3_FILE_SAVE_OVERWRITE);
      
      cliProcessor = new CLIProcessor();
      cliProcessor.parseCLI(cliArguments);
      
      // When parsing leaves the processor uninitialized, no scan runs and protocol stays null, so
      // the finally block writes nothing.
      if (cliProcessor.isInitialized()) {
        MP3FileScanner scanner = new MP3FileScanner();
        protocol = scanner.processMP3(
          cliProcessor.getMp3dirPath(),
          cliProcessor.isHarvestID3(),
          cliProcessor.isForceFreshID3(),
          cliProcessor.isRefactorMP3Filename(),
          cliProcessor.getHarvestFilemask(),
          cliProcessor.getRefactorFilemask(),
          cliProcessor.isNormalizeTexts(),
          cliProcessor.getDefaultGenre(),
          cliProcessor.getDefaultComments()
        );
        
        LOG.info("Evvivex's MP3 tag manager is terminating...");
      }      
    } catch (Exception e) {
      System.out.println("");
      System.out.println("");
      System.out.println("______     -= Unexpected error during Evvivex's MP3 tag manager operation =-     ______");
      System.out.println("");
      System.out.println("Exception: "+e);
      System.out.println("   Message: "+e.getMessage());
      System.out.println("   Caused by: "+e.getCause());

      System.out.println("");
      System.out.println("Full stack trace: ");
      e.printStackTrace(System.out);
      System.out.println("");
      System.out.println("");
      System.out.println("-=EOM=-");

      // protocol is non-null only if processMP3 had already returned, so an exception thrown
      // inside the scan itself is never appended to it.
      if (protocol != null) {
        protocol.append("\n\n\n");
        protocol.append("UNEXPECTED FATAL ERROR: Processing terminated ["+e.getMessage()+"]\n");
      }
    } finally {
      // Runs after both normal completion and the catch block, but saves only when a scan produced
      // a protocol and a protocol file was given.
      if ((protocol != null) && (cliProcessor != null) && (cliProcessor.getProtocolFile() != null)) {
        File protocolFile = cliProcessor.getProtocolFile();
        try {
          LOG.debug("Save the protocol log into file [filename: '"+protocolFile.getAbsolutePath()+"']...");
          
          //create all parent directories
          if(protocolFile.getParentFile() != null) {
            // Parent directories are created before the directory check, so a path that already
            // names a directory is redirected below to mp3protocol.log inside it.
            protocolFile.getParentFile().mkdirs();
          }
          
          //protocol file was specified as directory, we will use default protocol filename
          if (protocolFile.isDirectory()) {
            LOG.info("File specified as protocol log exists and it is directory, using standard filename ['mp3protocol.log'] in specified directory [directory: '"+protocolFile.getAbsolutePath()+"']...");
            protocolFile = new File(protocolFile, "mp3protocol.log");
          }
          
          //The protocol file (or file in the specified directory) does not exist, we need to create it
          if (!protocolFile.exists()) {
            protocolFile.createNewFile();
          } 
          
          // Opening the stream truncates any existing file, so an earlier protocol at the same
          // path is replaced; getBytes encodes with the platform default charset.
          try (FileOutputStream protocolFileStream = new FileOutputStream(protocolFile)) {
            protocolFileStream.write(protocol.getData().getBytes());
            protocolFileStream.flush();
          }
          
        } catch (Exception e) {
          // Write failures are logged and printed but not rethrown, so main still returns
          // normally.
          LOG.error("Protocol log file cannot be write, exception occurred during the write process [filename: '"+protocolFile.getAbsolutePath()+", exception: "+e.getMessage()+"']...", e);
          System.out.println("Protocol log file cannot be write, exception occurred during the write process [filename: '"+protocolFile.getAbsolutePath()+", exception: "+e.getMessage()+"']...");
        }
      }
    }
  }

  private static void initialize() {
    // Uses the same class loader as applicationPath to find the properties file on the classpath.
    PropertyConfigurator.configure(CLIProcessor.class.getClassLoader().getResource(LOG4J_CONFIG_URL));
    LOG.debug("Log4J resources initialized...");
  }
  
}
