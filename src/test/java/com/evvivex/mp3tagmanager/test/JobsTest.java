/*
 * Runs each job end to end through MP3TagManager.main, which gets the temporary root as "-p", then
 * reads back the files, names, tags or protocol logs it left. The option parsing of CLIProcessor
 * is also checked on its own.
 */
package com.evvivex.mp3tagmanager.test;

import com.evvivex.mp3tagmanager.cli.CLIProcessor;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.farng.mp3.AbstractMP3Tag;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.ID3v2_3;

/**
 * One test for each job of mp3tgm, run through MP3TagManager.main as the command line does.
 */
public class JobsTest extends MP3TestSupport {

  public void testCommandLineParsesEveryOption() {
    CLIProcessor cli = new CLIProcessor();
    cli.parseCLI(new String[] {"-p", "/music", "-h", "-f", "-r", "-n", "-e", ":::TITLE:::",
        "-l", "out.log", "-g", "Rock", "-c", "Nice"});

    assertTrue(cli.isInitialized());
    assertEquals("/music", cli.getMp3dirPath());
    assertTrue(cli.isHarvestID3() && cli.isForceFreshID3() && cli.isRefactorMP3Filename()
        && cli.isNormalizeTexts());
    assertEquals(":::TITLE:::", cli.getRefactorFilemask());
    // The "-l" value is kept as a relative File and is not resolved against any folder.
    assertEquals(new File("out.log"), cli.getProtocolFile());
    assertEquals("Rock", cli.getDefaultGenre());
    assertEquals("Nice", cli.getDefaultComments());
  }

  public void testHarvestWritesTagsFromFolderNames() throws Exception {
    File song = mp3("Artist/1999 - Album/07 - Song.mp3");

    runMain("-h", "-g", "Rock", "-c", "Nice");

    MP3File mp3tags = read(song);
    // An untagged file gets only an ID3v2.3 tag; the track "07" is stored as "7", and the comment
    // need only contain "Nice".
    assertNull(mp3tags.getID3v1Tag());
    AbstractMP3Tag tag = mp3tags.getID3v2Tag();
    assertEquals(ID3v2_3.class, tag.getClass());
    assertEquals("Artist", tag.getLeadArtist());
    assertEquals("Album", tag.getAlbumTitle());
    assertEquals("1999", tag.getYearReleased());
    assertEquals("7", tag.getTrackNumberOnAlbum());
    assertEquals("Song", tag.getSongTitle());
    assertEquals("Rock", tag.getSongGenre());
    assertTrue(tag.getSongComment().contains("Nice"));
  }

  public void testFreshTagReplacesOldTags() throws Exception {
    File song = mp3WithID3v1("Artist/2005 - Album/02 - New.mp3", "Old");

    runMain("-h", "-f");

    MP3File mp3tags = read(song);
    // With "-f" the old ID3v1 tag is gone, and the title comes from the file name, not from the
    // old "Old" tag.
    assertNull(mp3tags.getID3v1Tag());
    assertNull(mp3tags.getLyrics3Tag());
    assertEquals(ID3v2_3.class, mp3tags.getID3v2Tag().getClass());
    assertEquals("New", mp3tags.getID3v2Tag().getSongTitle());
    assertEquals("2005", mp3tags.getID3v2Tag().getYearReleased());
  }

  public void testRenameFromTagsWithMask() throws Exception {
    mp3("Artist/Album/7 - Song.mp3");

    runMain("-h", "-r", "-e", ":::ARTIST::: - :::TRACK::: :::TITLE:::");

    String[] names = new File(root, "Artist/Album").list();
    assertEquals(1, names.length);
    // Track 7 is padded to "07" when the mask is filled.
    assertEquals("Artist - 07 Song.mp3", names[0]);
  }

  public void testNormalizeRenamesFoldersAndFiles() throws Exception {
    mp3("Dvořák/1999_Živě/3_song - Live.mp3");
    mp3("Dvořák/1999_Živě/4_Dvořák - other - Live.mp3");

    runMain("-h", "-n");

    // The folders are normalized too: "1999_Živě" becomes "1999 - Zive", and the files become "03.
    // Song.mp3" and "04. Other.mp3"; the count of two shows no other file is left behind.
    File album = new File(root, "Dvorak/1999 - Zive");
    assertTrue(album.isDirectory());
    assertTrue(new File(album, "03. Song.mp3").isFile());
    assertTrue(new File(album, "04. Other.mp3").isFile());
    assertEquals(2, album.list().length);
  }

  public void testProtocolLogSavedToFileAndFolder() throws Exception {
    mp3("Artist/Album/01 - Song.mp3");
    File logFile = new File(root, "logs/deep/run.log");
    File logFolder = new File(root, "Artist");

    // The first log path lies in folders that do not exist yet; the second is an existing folder,
    // so the log is written there as "mp3protocol.log".
    runMain("-h", "-l", logFile.getAbsolutePath());
    runMain("-h", "-l", logFolder.getAbsolutePath());

    assertTrue(FileUtils.readFileToString(logFile, "UTF-8").contains("MP3s IN SYSTEM PATH"));
    String folderLog = FileUtils.readFileToString(new File(logFolder, "mp3protocol.log"), "UTF-8");
    assertTrue(folderLog.contains("MP3 ID3 Tags Update End"));
  }
}
