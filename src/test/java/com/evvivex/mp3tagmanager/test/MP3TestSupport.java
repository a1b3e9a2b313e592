package com.evvivex.mp3tagmanager.test;

import com.evvivex.mp3tagmanager.starter.MP3TagManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.ID3v1_1;

/**
 * Temporary music folder with generated MP3 files, shared by the tests.
 */
public abstract class MP3TestSupport extends TestCase {

  protected File root;

  @Override
  protected void setUp() throws Exception {
    root = Files.createTempDirectory("mp3tgm").toFile();
  }

  @Override
  protected void tearDown() throws Exception {
    FileUtils.deleteDirectory(root);
  }

  /** Writes a short valid MPEG audio stream without tags. */
  protected File mp3(String relativePath) throws IOException {
    File file = new File(root, relativePath);
    file.getParentFile().mkdirs();
    byte[] frame = new byte[417];
    frame[0] = (byte) 0xFF;
    frame[1] = (byte) 0xFB;
    frame[2] = (byte) 0x90;
    frame[3] = (byte) 0x64;
    FileOutputStream out = new FileOutputStream(file);
    for (int i = 0; i < 30; i++) {
      out.write(frame);
    }
    out.close();
    return file;
  }

  /** Writes an MP3 that carries only an ID3v1.1 tag with the given title. */
  protected File mp3WithID3v1(String relativePath, String title) throws Exception {
    File file = mp3(relativePath);
    MP3File mp3tags = new MP3File(file);
    ID3v1_1 tag = new ID3v1_1();
    tag.setSongTitle(title);
    mp3tags.setID3v1Tag(tag);
    mp3tags.save();
    return file;
  }

  protected MP3File read(File file) throws Exception {
    return new MP3File(file);
  }

  /** Runs mp3tgm on the temporary folder, as its command line does. */
  protected void runMain(String... options) {
    String[] arguments = new String[options.length + 2];
    arguments[0] = "-p";
    arguments[1] = root.getAbsolutePath();
    System.arraycopy(options, 0, arguments, 2, options.length);
    MP3TagManager.main(arguments);
  }
}
