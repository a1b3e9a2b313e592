package com.evvivex.mp3tagmanager.filemanager;

import java.io.File;

/**
 * Holds tag values and fills some of them from directory and file names. Genre and comments come
 * only from setters.
 */
public class MP3TagsHarvester {
  /**
   * One or more of "-", "_", "." or ":". The scanner's suffix detection uses it too, so changing
   * it changes both.
   */
  public final static String FIELD_SEPARATORS = "[-_\\.:]+";

  private String artist = null;
  private String composer = null;
  private String album = null;
  private Integer year = null;
  private Integer track = null;
  private String genre = null;
  private String lyrics = null;
  private String title = null;
  private String comments = null;

  public MP3TagsHarvester() {
    super();
  }

  /**
   * Expects an Artist/Album layout. A directory without a parent leaves the artist unchanged.
   */
  public synchronized void harvestSharedTagsFromFilesystem(File mp3directory, String harvestFilemask, boolean normalizeTags) {
    if (mp3directory.getParentFile()!=null) {
      this.artist = mp3directory.getParentFile().getName();
    }
    
    String simpleDirname = mp3directory.getName();
    /**
     * Because name will be most probably YEAR-ALBUM OR ALBUM, let's try to
     * split just two values, and if year had been determined correctly,
     * remove it from simple filename...
     */
    String[] splitInfo = simpleDirname.split(MP3TagsHarvester.FIELD_SEPARATORS, 2);
    // "2001 - Album" gives year 2001 and album "Album". "Best-Of" gives no year, since "Best" is
    // not a number, and album "Best-Of".
    if (splitInfo.length>1) {
      String yearProposal = splitInfo[0];
      yearProposal = yearProposal.trim();
      try {
        this.year = new Integer(yearProposal);
        if (this.year!=null) {
          simpleDirname = splitInfo[1];
        }
      } catch (Exception e) {
        // this is not actually an error for this application;
        // maybe the first token in the filename does not match for sure an integer number
        // so we do not want to throw any exception...
        this.year = null;
      }
    }
    this.album = simpleDirname.trim();
    
    // Only the album is normalized; the artist is kept exactly as the directory name.
    if (normalizeTags) {
      this.album = NormalizationUtil.normalizeText(this.album);
    }
  }

  /**
   * "07 - Song.mp3" gives track 7 and title "Song". With no separator the track is left as it was;
   * with a non-numeric or overflowing first field it becomes null.
   */
  public synchronized void harvestSpecificTagsFromFilesystem(File mp3file, String harvestFilemask, boolean normalizeTags) {
    String simpleFilename = mp3file.getName();
    // A dot at index 0 is not treated as an extension.
    if (simpleFilename.lastIndexOf('.')>0) {
      simpleFilename =
        simpleFilename.substring(0, simpleFilename.lastIndexOf('.'));
    }
    
    /**
     * Because name will be most probably TRACKNUMBER-SONGTITLE, let's
     * try to split just two values, and if tracknumber had been determined correctly,
     * remove it from simple filename...
     */
    String[] splitInfo = simpleFilename.split(MP3TagsHarvester.FIELD_SEPARATORS, 2);
    if (splitInfo.length>1) {
      String trackProposal = splitInfo[0];
      trackProposal = trackProposal.trim();
      try {
        this.track = new Integer(trackProposal);
        if (this.track!=null) {
          simpleFilename = splitInfo[1];
        }
      } catch (Exception e) {
        // this is not actually an error for this application;
        // maybe the first token in the filename does not match for sure an integer number
        // so we do not want to throw any exception...
        this.track = null;
      }
    }
    this.title = simpleFilename.trim();
    
    if (normalizeTags) {
      this.title = NormalizationUtil.normalizeText(this.title);
    }
  }
  
  @Override
  public synchronized MP3TagsHarvester clone() {
    MP3TagsHarvester cloneHarvester = new MP3TagsHarvester();
    cloneHarvester.artist = this.getArtist();
    cloneHarvester.composer = this.getComposer();
    cloneHarvester.album = this.getAlbum();
    if (this.getYear()!=null) {
      cloneHarvester.year = new Integer(this.getYear().intValue());
    } else {
      cloneHarvester.year = null;
    }
    if (this.getTrack()!=null) {
      cloneHarvester.track = new Integer(this.getTrack().intValue());
    } else {
      cloneHarvester.track = null;
    }
    cloneHarvester.genre = this.getGenre();
    cloneHarvester.lyrics = this.getLyrics();
    cloneHarvester.title = this.getTitle();
    cloneHarvester.comments = this.getComments();
    
    return cloneHarvester;
  }

  public String getArtist() {
    return artist;
  }

  public String getComposer() {
    return composer;
  }

  public String getAlbum() {
    return album;
  }

  public Integer getYear() {
    return year;
  }

  public Integer getTrack() {
    return track;
  }

  public String getGenre() {
    return genre;
  }

  public String getLyrics() {
    return lyrics;
  }

  public String getTitle() {
    return title;
  }

  public String getComments() {
    return comments;
  }

  public void setArtist(String artist) {
    this.artist = artist;
  }

  public void setComposer(String composer) {
    this.composer = composer;
  }

  public void setAlbum(String album) {
    this.album = album;
  }

  public void setYear(Integer year) {
    this.year = year;
  }

  public void setTrack(Integer track) {
    this.track = track;
  }

  public void setGenre(String genre) {
    this.genre = genre;
  }

  public void setLyrics(String lyrics) {
    this.lyrics = lyrics;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setComments(String comments) {
    this.comments = comments;
  }
}
