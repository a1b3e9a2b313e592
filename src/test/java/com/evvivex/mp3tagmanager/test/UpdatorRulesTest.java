/*
 * Calls MP3FileUpdator directly on generated files to check that existing tags are edited, that
 * the suffix is checked, that a rename never overwrites, that a file without a tag is reported,
 * and how mask fields and normalization are applied.
 */
package com.evvivex.mp3tagmanager.test;

import com.evvivex.mp3tagmanager.updator.MP3FileUpdator;

import java.io.File;

import org.farng.mp3.MP3File;

/**
 * Rules and error paths of MP3FileUpdator that the harvest and rename jobs rest on.
 */
public class UpdatorRulesTest extends MP3TestSupport {

  public void testExistingTagIsEditedNotReplaced() throws Exception {
    File song = mp3WithID3v1("Artist/Album/05 - New.mp3", "Old");

    runMain("-h");

    MP3File mp3tags = read(song);
    // The existing ID3v1 tag is edited in place: no ID3v2 tag is added, and the title is taken
    // from the file name.
    assertNull(mp3tags.getID3v2Tag());
    assertEquals("New", mp3tags.getID3v1Tag().getSongTitle());
    assertEquals("Artist", mp3tags.getID3v1Tag().getLeadArtist());
  }

  public void testNonMP3FileIsRejected() throws Exception {
    File text = mp3("notes.txt");

    // mp3() writes valid MPEG data, so only the ".txt" suffix can cause the rejection.
    String data = new MP3FileUpdator().updateMP3Tags(text, "Artist", null, "Album",
        Integer.valueOf(1999), Integer.valueOf(1), null, null, "Song", null, false).getData();

    assertTrue(data.contains("ERROR: Given MP3 file has not the .MP3 suffix"));
    assertFalse(read(text).hasID3v2Tag());
  }

  public void testRenameNeverOverwritesExistingFile() throws Exception {
    File song = mp3("Album/x.mp3");
    File other = mp3("Album/01. Song.mp3");
    long otherLength = other.length();
    // Track 1 and title "Song" make the mask give "01. Song.mp3", a name that is already taken.
    new MP3FileUpdator().updateMP3Tags(song, "Artist", null, "Album", null, Integer.valueOf(1),
        null, null, "Song", null, false);

    String data = new MP3FileUpdator().refactorMP3Filename(song, ":::TRACK:::. :::TITLE:::", false).getData();

    assertTrue(data.contains("ERROR: Suggested refactored MP3 filename already exists"));
    assertTrue(song.isFile());
    assertEquals(otherLength, other.length());
  }

  public void testRenameWithoutTagIsReported() throws Exception {
    File song = mp3("Album/x.mp3");

    String data = new MP3FileUpdator().refactorMP3Filename(song, ":::TRACK:::. :::TITLE:::", false).getData();

    assertTrue(data.contains("ERROR: There is no ID3 tag in the MP3 file"));
    // A single entry in the folder shows that no file was created or renamed.
    assertEquals(1, song.getParentFile().list().length);
    assertTrue(song.isFile());
  }

  public void testRenameWithNormalizeNormalizesTagTexts() throws Exception {
    File song = mp3("Album/x.mp3");
    new MP3FileUpdator().updateMP3Tags(song, "The_Band", null, "Album", null, null,
        null, null, "New__song  live", null, false);

    // The track was never set, so it is filled as "00"; with normalize on, the tags are rewritten
    // along with the name.
    new MP3FileUpdator().refactorMP3Filename(song, ":::ARTIST::: - :::TRACK::: - :::TITLE:::", true);

    File renamed = new File(song.getParentFile(), "The Band - 00 - New song live.mp3");
    assertTrue(renamed.isFile());
    MP3File mp3tags = read(renamed);
    assertEquals("The Band", mp3tags.getID3v2Tag().getLeadArtist());
    assertEquals("New song live", mp3tags.getID3v2Tag().getSongTitle());
  }

  public void testRenameMaskFieldMissingFromTagIsLeftEmpty() throws Exception {
    File song = mp3WithID3v1("Album/x.mp3", "Song");

    // The ID3v1 tag has no composer, so that field is filled as empty and the name is just
    // "Song.mp3".
    new MP3FileUpdator().refactorMP3Filename(song, ":::COMPOSER::::::TITLE:::", false);

    assertTrue(new File(song.getParentFile(), "Song.mp3").isFile());
  }
}
