/*
 * Builds one JUnit 3 suite from three test classes so they run together. A static initializer
 * first applies Log4J's basic console configuration, so the suite's log calls have an output.
 */
package com.evvivex.mp3tagmanager.test;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;

public class TestLauncher extends TestSuite {

  private static final Log LOG = LogFactory.getLog(TestLauncher.class);
  
  static {
    // Runs once when the class loads, before the runner calls suite().
    BasicConfigurator.configure();
  }
  
  public static Test suite() {
    LOG.info("MP3 tag manager test suite is building up...");
    
    TestSuite testSuite = new TestSuite("Evvivex MP3TagManager Test Suite");
    testSuite.addTestSuite(JobsTest.class);
    testSuite.addTestSuite(FilemanagerRulesTest.class);
    testSuite.addTestSuite(UpdatorRulesTest.class);
    
    LOG.info("MP3 tag manager test suite was generated...");

    return testSuite;
  }
  
}
