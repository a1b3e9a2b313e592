/*
 * Checks, through the public filemanager classes, the rules the jobs rely on: how the harvester
 * splits folder and file names into year, album, track and title, how text is normalized, how
 * nested protocol levels are drawn, how files are ordered, and how the scanner reacts to bad
 * paths, name clashes and unreadable folders. Tests that touch the disk use the temporary root
 * from MP3TestSupport, which is created before each test and deleted after it.
 */
package com.evvivex.mp3tagmanager.test;

import com.evvivex.mp3tagmanager.filemanager.FileComparator;
import com.evvivex.mp3tagmanager.filemanager.MP3FileScanner;
import com.evvivex.mp3tagmanager.filemanager.MP3TagsHarvester;
import com.evvivex.mp3tagmanager.filemanager.NormalizationUtil;
import com.evvivex.mp3tagmanager.filemanager.ProtocolLog;

import java.io.File;
import java.util.Arrays;

/**
 * Rules of the filemanager package that the harvest, normalize and protocol jobs rest on.
 */
public class FilemanagerRulesTest extends MP3TestSupport {

  public void testHarvesterSplitsYearAlbumTrackAndTitle() {
    MP3TagsHarvester harvester = new MP3TagsHarvester();
    // The folder name gives year 2001 and album "Kun Bily", with marks and the underscore removed,
    // and its parent folder gives the artist.
    harvester.harvestSharedTagsFromFilesystem(new File("Artist/2001 - Kůň_Bílý"), null, true);
    assertEquals("Artist", harvester.getArtist());
    assertEquals(Integer.valueOf(2001), harvester.getYear());
    assertEquals("Kun Bily", harvester.getAlbum());

    // A name without a leading year leaves the year null and keeps the whole name, hyphen
    // included, as album; with no parent folder the artist from the previous call stays, so
    // harvested values carry over between calls.
    harvester.harvestSharedTagsFromFilesystem(new File("Best-Of"), null, false);
    assertNull(harvester.getYear());
    assertEquals("Best-Of", harvester.getAlbum());
    assertEquals("Artist", harvester.getArtist());

    // The "07" prefix is parsed as a number, so the leading zero is gone from the track.
    harvester.harvestSpecificTagsFromFilesystem(new File("07 - Song.mp3"), null, false);
    assertEquals(Integer.valueOf(7), harvester.getTrack());
    assertEquals("Song", harvester.getTitle());

    // A prefix that is not a number clears the track, and the whole name without ".mp3" becomes
    // the title.
    harvester.harvestSpecificTagsFromFilesystem(new File("Intro - Song.mp3"), null, false);
    assertNull(harvester.getTrack());
    assertEquals("Intro - Song", harvester.getTitle());

    // A name without " - " keeps the track set before, while the "Intro - Song" case clears it.
    harvester.setTrack(Integer.valueOf(3));
    harvester.harvestSpecificTagsFromFilesystem(new File("Songname.mp3"), null, false);
    assertEquals(Integer.valueOf(3), harvester.getTrack());
    assertEquals("Songname", harvester.getTitle());
  }

  public void testNormalizeText() {
    assertEquals("Dvorak", NormalizationUtil.normalizeText("Dvořák"));
    assertEquals("Zive", NormalizationUtil.normalizeText("Živě"));
    // Underscores turn into spaces before runs of spaces collapse, so both "__" and "  " end as
    // one space; the single space before ".mp3" stays.
    assertEquals("01 my song .mp3", NormalizationUtil.normalizeText("01_my__song  .mp3"));
    assertNull(NormalizationUtil.normalizeText(null));
  }

  public void testProtocolLogNestingAndSilentMerge() {
    ProtocolLog protocol = new ProtocolLog();
    protocol.setDualOutput(false);
    ProtocolLog fileProtocol = new ProtocolLog();
    fileProtocol.setDualOutput(false);
    fileProtocol.append("A\nB\n");

    protocol.append("top\n");
    protocol.increaseProtocolLevel();
    protocol.append("in\n");
    protocol.silentMerge(fileProtocol);
    protocol.decreaseProtocolLevel();
    protocol.decreaseProtocolLevel();
    protocol.append("end\n");

    // Raising the level writes "  ^  ", each lower writes "  v   ", and lines inside the level get
    // the "  |   " prefix, merged lines included; the second lower, below the starting level,
    // still writes a marker, and "end" comes back without a prefix.
    assertEquals("top\n  ^  \n  |   in\n  |   A\n  |   B\n  v   \n  v   \nend\n",
        protocol.getData());
  }

  public void testFileComparatorSortsFoldersFirstThenNames() throws Exception {
    File song = mp3("a.mp3");
    File upper = mp3("B.mp3");
    File folder = new File(root, "z");
    folder.mkdir();
    File[] files = {song, folder, upper};

    Arrays.sort(files, new FileComparator());

    // The folder comes first, and "B.mp3" sorts before "a.mp3", so file names are compared with
    // upper case ahead of lower case.
    assertEquals(Arrays.asList(folder, upper, song), Arrays.asList(files));
  }

  public void testScannerRejectsMissingPathAndFile() throws Exception {
    MP3FileScanner scanner = new MP3FileScanner();
    String missing = new File(root, "missing").getAbsolutePath();
    String file = mp3("01 - Song.mp3").getAbsolutePath();

    // Both runs pass the same arguments apart from the path, so only the path check can explain
    // the different errors.
    String missingData = scanner.processMP3(missing, true, false, false, null,
        ":::TRACK:::. :::TITLE:::", false, null, null).getData();
    String fileData = scanner.processMP3(file, true, false, false, null,
        ":::TRACK:::. :::TITLE:::", false, null, null).getData();

    assertTrue(missingData.contains("FATAL ERROR: System path to the MP3s main directory does not exist"));
    assertTrue(fileData.contains("FATAL ERROR: System path to the MP3s main directory does not point to directory"));
    // A path to a file ends the run before the update starts.
    assertFalse(fileData.contains("Tags Update Run"));
  }

  public void testNormalizeNeverReplacesExistingFile() throws Exception {
    File kept = mp3WithID3v1("Album/03. Song.mp3", "Keep");
    long keptLength = kept.length();
    File other = mp3("Album/3_song.mp3");

    // The normalized name of "3_song.mp3" would be "03. Song.mp3", which already exists, so the
    // scanner must report it and leave both files as they are.
    String data = new MP3FileScanner().processMP3(root.getAbsolutePath(), false, false, false,
        null, ":::TRACK:::. :::TITLE:::", true, null, null).getData();

    assertTrue(data.contains("ERROR: Filename/dirname cannot be normalized"));
    assertTrue(other.isFile());
    assertEquals(keptLength, kept.length());
  }

  public void testScannerGoesOnPastUnreadableDirectory() throws Exception {
    File locked = new File(root, "A/locked");
    locked.mkdirs();
    File song = mp3("B/Album/01 - Song.mp3");
    try {
      // Root reads any directory, so this case only runs for other users.
      if (!locked.setReadable(false, false) || locked.list() != null) {
        return;
      }
      // The scanner must log the unlistable folder and still reach folder B, whose song gets its
      // title tag.
      String data = new MP3FileScanner().processMP3(root.getAbsolutePath(), true, false, false,
          null, ":::TRACK:::. :::TITLE:::", false, null, null).getData();

      assertTrue(data.contains("ERROR: Directory cannot be listed"));
      assertEquals("Song", read(song).getID3v2Tag().getSongTitle());
    } finally {
      // Read permission is restored so tearDown can delete the folder.
      locked.setReadable(true, false);
    }
  }
}
