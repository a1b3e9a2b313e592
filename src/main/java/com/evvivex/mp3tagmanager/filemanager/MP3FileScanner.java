/*
 * Walks a directory tree of MP3 files and, depending on flags, cleans up file and directory names,
 * fills ID3 tags from names found along the path, and renames MP3 files through MP3FileUpdator,
 * recording each step in one ProtocolLog. processMP3 checks the root path and starts the
 * recursion. processDirectory takes artist from the parent directory name and year and album from
 * the directory name, normalizes each entry through normalizeFile before using it, then updates
 * MP3 files and recurses into subdirectories. The shared ProtocolLog is passed through every call,
 * with each level increase matched by a decrease.
 */
package com.evvivex.mp3tagmanager.filemanager;

import com.evvivex.mp3tagmanager.updator.MP3FileUpdator;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MP3FileScanner {
  private static final Log LOG = LogFactory.getLog(MP3FileScanner.class);

  public MP3FileScanner() {
    super();
  }

  /**
   * Processing errors are not thrown: a missing or non-directory root and any exception raised
   * during the walk are written into the returned protocol, whose header lines are already in
   * place by then.
   */
  public ProtocolLog processMP3(String path, boolean harvestID3,
      boolean forceFreshID3, boolean refactorMP3Filename,
      String harvestFilemask, String refactorFilemask, boolean normalizeTexts,
      String defaultGenre, String defaultComments) {
    LOG.info("Processing MP3 files in the system path [path: " +
        path + ", harvestID3: " + harvestID3 + ", forceFreshID3: " +
        forceFreshID3 + ", refactorMP3Filename: " + refactorMP3Filename +
        "]...");
    ProtocolLog protocol = new ProtocolLog();
    
    protocol.append(
        "######################### MP3 Tag Manager Protocol Log, version " +
        "1.0.x #########################\n");
    protocol.append(
        "#########################         " +
        "[website: www.tagtool.example]         #########################\n");
    protocol.append("\n\n\n");
    try {
      // Collapses "." and ".." segments. FilenameUtils.normalize yields null for a path it cannot
      // resolve, and the File constructor then throws, which lands in the catch below as an ERROR
      // line.
      path = FilenameUtils.normalize(path);
      protocol.append(
          "::::::::::::::::::::::::: PROCESSING MP3s IN SYSTEM PATH [" + path +
          "] :::::::::::::::::::::::::\n");
      protocol.append(
          "::::::::::::::::::::::::: [harvestID3: " + harvestID3 +
          ", forceFreshID3: " + forceFreshID3 + ", refactorMP3Filename: " +
          refactorMP3Filename + ", normalize: " + normalizeTexts +
          "] :::::::::::::::::::::::::\n");
      File rootDir = new File(path);
      if (!rootDir.exists()) {
        LOG.error("System path to the MP3s main directory does not exist " +
            "[path: " + path + "]...");
        protocol.append("FATAL ERROR: System path to the MP3s main directory " +
            "does not exist [path: " + path + "]\n");
        return protocol;
      }
      if (!rootDir.isDirectory()) {
        LOG.error("System path to the MP3s main directory does not point to " +
            "directory [path: " + path + "]...");
        protocol.append("FATAL ERROR: System path to the MP3s main directory " +
            "does not point to directory [path: " + path + "]\n");
        return protocol;
      }
      processDirectory(rootDir, harvestID3, forceFreshID3,
          refactorMP3Filename, harvestFilemask, refactorFilemask,
          normalizeTexts, defaultGenre, defaultComments, protocol);
      protocol.append(
          "::::::::::::::::::::::::: MP3s IN SYSTEM PATH [" + path +
          "] PROCESSED :::::::::::::::::::::::::\n");

      LOG.info("MP3 files in the system path processed [path: " + path + "]...");
    } catch (Exception e) {
      LOG.error("Unexpected exception during the MP3 file scanner " +
          "processing...", e);
      if (protocol!=null) {
        protocol.append(
            "ERROR: Unexpected exception during the MP3 file scanner " +
            "processing [" + e.getMessage() + "]...\n");
      }
    }
    return protocol;
  }

  /**
   * Handles one directory level and recurses into subdirectories with the same arguments and
   * protocol. The increaseProtocolLevel here is paired with the decreaseProtocolLevel at the end,
   * so each nested directory is indented one step deeper than its parent.
   */
  private void processDirectory(File currentPath, boolean harvestID3,
      boolean forceFreshID3, boolean refactorMP3Filename, String harvestFilemask,
      String refactorFilemask, boolean normalizeTexts, String defaultGenre,
      String defaultComments, ProtocolLog protocol) {
    LOG.info("Processing MP3s in directory [directory: " +
        currentPath.getAbsolutePath() + "]...");
    protocol.increaseProtocolLevel();
    protocol.append(
        "::::::::::::::::::::::::: PROCESSING MP3s IN DIRECTORY [" +
        currentPath.getAbsolutePath() + "] :::::::::::::::::::::::::\n");
    // These stay null unless harvestID3 is on; while they are null, normalizeFile has no artist or
    // album to strip from names.
    String artist = null;
    String album = null;
    String commonSuffix = null;
    
    MP3TagsHarvester directoryTags = null;
    if (harvestID3) {
      directoryTags = new MP3TagsHarvester();
      // Genre and comments are set before harvesting because harvestSharedTagsFromFilesystem fills
      // only artist, year and album, so the defaults travel into every per-file clone.
      directoryTags.setGenre(defaultGenre);
      directoryTags.setComments(defaultComments);
      directoryTags.harvestSharedTagsFromFilesystem(currentPath,
          harvestFilemask, normalizeTexts);
      artist = directoryTags.getArtist();
      album = directoryTags.getAlbum();
    }
    
    File[] subFiles = currentPath.listFiles();
    // An unreadable directory lists as null: it is reported and skipped, and the scan goes on.
    if (subFiles == null) {
      LOG.error("Directory cannot be listed [directory: " +
          currentPath.getAbsolutePath() + "]...");
      protocol.append("ERROR: Directory cannot be listed [directory: " +
          currentPath.getAbsolutePath() + "]\n");
      subFiles = new File[0];
    }
    // Entries are processed, and appear in the protocol, in the order FileComparator defines.
    Arrays.sort(subFiles, new FileComparator());

    // Common-suffix detection looks only at .mp3 files: each name loses its extension, is split on
    // runs of separators and keeps its last token. The first token becomes the candidate, and a
    // different or empty token clears it and ends the loop. Example: "01 - Song - Live.mp3" and
    // "02 - Other - Live.mp3" both yield " Live", so the count reaches 2 and " Live" is stripped
    // from both names in normalizeFile.
    if (normalizeTexts) {
      // detect common name suffix...
      LOG.debug("Looking for common suffix of files...");
      boolean haveCommonSuffix = true;
      int suffixCount = 0;
      for (int i=0; i<subFiles.length && haveCommonSuffix; i++) {
        if (subFiles[i].isFile() &&
            subFiles[i].getName().toLowerCase().endsWith(".mp3")) {
          String suffix = subFiles[i].getName();
          if (suffix.toLowerCase().endsWith(".mp3")) {
            suffix = suffix.substring(0, suffix.lastIndexOf('.'));
          }
          String[] splitSeparators =
              suffix.split(MP3TagsHarvester.FIELD_SEPARATORS);
          // A name made only of separators splits to an empty array, so the whole name stays the
          // candidate.
          if (splitSeparators.length > 0) {
            suffix = splitSeparators[splitSeparators.length-1];
          }
          
          if (commonSuffix==null) {
            commonSuffix = suffix;
          }
          
          if (suffix!=null && suffix.length()!=0 && suffix.equals(commonSuffix)) {
            suffixCount++;
          } else {
            haveCommonSuffix = false;
            commonSuffix = null;
          }
        }
      }
      
      // if suffix counts maximal one occurence, for sure, it is not suffix...
      if (suffixCount<=1) {
        commonSuffix = null;
      }
    }
    
    for (int i=0; i<subFiles.length; i++) {
      LOG.debug("Scanning the file/directory [path: " + subFiles[i] + "]...");
      
      // Renaming happens before the type checks, and the returned File replaces the array entry,
      // so tagging, refactoring and recursion all use the new name; after a failed rename the old
      // File comes back.
      if (normalizeTexts) {
        // and normalize the files name...
        subFiles[i] =
            normalizeFile(subFiles[i], artist, album, commonSuffix, protocol);
      }

      if (subFiles[i].isFile()) {
        if (subFiles[i].getName().toLowerCase().endsWith(".mp3")) {
          LOG.debug("Have MP3 file, process it [path: " + subFiles[i] + "]...");
          if (harvestID3) {
            LOG.debug("Harvest ID3 tags from the MP3 file and update it...");
            MP3FileUpdator mp3updator = new MP3FileUpdator();
            // Each file gets its own copy of the directory tags: a name without any separator
            // leaves track untouched, so reusing one object would carry the previous file's track
            // over. Example: "03 - Intro.mp3" gives track 3 and title "Intro".
            MP3TagsHarvester fileTags = directoryTags.clone();
            fileTags.harvestSpecificTagsFromFilesystem(subFiles[i],
                harvestFilemask, normalizeTexts);
            // A missing track or title only adds a warning; the tag update below still runs with
            // the null or empty value.
            if (fileTags.getTrack()==null) {
              LOG.debug("Track number cannot be harvested from filename " +
                  "[file: " + subFiles[i].getAbsolutePath() + "]...");
              protocol.append("WARN: Track number was not harvested from " +
                  "filename [filepath: '" + subFiles[i].getAbsolutePath() +
                  "']\n");
            }
            if (fileTags.getTitle()==null || fileTags.getTitle().length()==0) {
              LOG.debug("Song title cannot be harvested from filename " +
                  "[file: " + subFiles[i].getAbsolutePath() + "]...");
              protocol.append("WARN: Song title was not harvested from " +
                  "filename [filepath: '" + subFiles[i].getAbsolutePath() +
                  "']\n");
            }
            
            // The level is raised so the merged file protocol sits one step deeper, and the
            // finally block lowers it again even when updateMP3Tags throws, keeping levels
            // balanced as the exception travels up to processMP3.
            protocol.increaseProtocolLevel();
            ProtocolLog fileProtocol = null;
            try {
              fileProtocol =
                mp3updator.updateMP3Tags(subFiles[i],
                  fileTags.getArtist(), fileTags.getComposer(),
                  fileTags.getAlbum(), fileTags.getYear(), fileTags.getTrack(),
                  fileTags.getGenre(), fileTags.getLyrics(), fileTags.getTitle(),
                  fileTags.getComments(), forceFreshID3);
            } finally {
              if (fileProtocol!=null) {
                // silentMerge adds the file protocol's text without printing it to standard
                // output.
                protocol.silentMerge(fileProtocol);
              } else {
                protocol.append("ERROR: MP3 file updator returned no protocol " +
                    "when updating ID3 tags [mp3file: '" +
                    subFiles[i].getAbsolutePath() + "']\n");
              }
              protocol.decreaseProtocolLevel();
            }
          }
          // Runs after the tag update for the same entry, with the same level and finally pattern.
          if (refactorMP3Filename) {
            LOG.debug("Refactor (rename) the MP3 file according to it's ID3 tags...");
            MP3FileUpdator mp3updator = new MP3FileUpdator();
            
            protocol.increaseProtocolLevel();
            ProtocolLog fileProtocol = null;
            try {
              fileProtocol =
                  mp3updator.refactorMP3Filename(subFiles[i], refactorFilemask,
                      normalizeTexts);
            } finally {
              if (fileProtocol!=null) {
                protocol.silentMerge(fileProtocol);
              } else {
                protocol.append("ERROR: MP3 file updator returned no protocol " +
                    "when refactoring MP3 filename [mp3file: '" +
                    subFiles[i].getAbsolutePath() + "']\n");
              }
              protocol.decreaseProtocolLevel();
            }
          }
        } else {
          LOG.debug("Have other file than MP3, skip it [path: " +
              subFiles[i] + "]...");
        }
      } else if (subFiles[i].isDirectory()) {
        LOG.debug("Have the subdirectory, process scan [path: " +
            subFiles[i] + "]...");
        // Recursion passes the shared protocol down; each directory level adds one call frame.
        processDirectory(subFiles[i], harvestID3, forceFreshID3,
            refactorMP3Filename, harvestFilemask, refactorFilemask,
            normalizeTexts, defaultGenre, defaultComments, protocol);
      } else {
        // Entries that are neither, such as a path that vanished after listing, are only logged.
        LOG.debug("Have something strange, neither file nor subdirectory, " +
            "skip it [path: " + subFiles[i] + "]...");
      }
    }
    
    protocol.append(
        "::::::::::::::::::::::::: MP3s PROCESSED IN DIRECTORY [" +
        currentPath.getAbsolutePath() + "] :::::::::::::::::::::::::\n");
    protocol.decreaseProtocolLevel();
    LOG.info("MP3s in directory processed [directory: " +
        currentPath.getAbsolutePath() + "]...");
  }
  
  /**
   * Builds a cleaned name for a file or directory and renames it within its parent directory.
   * Returns the renamed File on success, and the original when the name is unchanged or the rename
   * fails. The extension is split off early so the end-anchored suffix pattern and the separator
   * patterns work on the base name only.
   */
  private File normalizeFile(File file, String artist, String album,
      String commonSuffix, ProtocolLog protocol) {
    // filename without and with possible diacritical characters...
    String normalizedFilename = file.getName();
        
    // if we see some 'bad' separator, normalize it to '.'
    if (normalizedFilename.matches("[ ]*[0-9]+[ ]*_(.)+")) {
      // Example: "07_Song.mp3" becomes "07.Song.mp3"; the match guarantees the first underscore is
      // the one right after the digits.
      normalizedFilename = normalizedFilename.replaceFirst("[ ]*_", ".");
    }

    // normalize the letters (remove the diacritical characters from the filename)
    normalizedFilename = NormalizationUtil.normalizeText(normalizedFilename);
    
    // if we do not have the directory, but file...
    // remove extension from normalized filename and remember normalized
    // extension of the file...
    String normalizedExtension = null;
    // Directories keep dotted names whole, and a dot at index 0 is not taken as the start of an
    // extension.
    if (file.isFile() && normalizedFilename.lastIndexOf('.')>0) {
      // now normalize the extension...
      normalizedExtension =
        normalizedFilename.substring(normalizedFilename.lastIndexOf('.'));
      normalizedExtension = normalizedExtension.toLowerCase().trim();
      normalizedFilename =
        normalizedFilename.substring(0, normalizedFilename.lastIndexOf('.'));
      normalizedFilename = normalizedFilename.trim();
    }
    
    // now remove the suffix from filename, if exists...
    if (commonSuffix!=null && commonSuffix.length()>0) {
      // The suffix is removed only at the end and only with a separator in front. Example: "01 -
      // Song - Live" with suffix " Live" becomes "01 - Song".
      normalizedFilename = normalizedFilename.replaceAll(
        "[ ]*[-_\\.:]+[ ]*" + Pattern.quote(commonSuffix) + "(?=$)", "");
    }
    
    // now remove the artist name from filename, if exists...
    if (artist!=null && artist.length()>0) {
      // Removes the artist when a separator run follows it, in the exact, lower and upper case
      // spellings; (?!$) keeps it when that run would end the name. Example: "Band - 01 - Song"
      // with artist "Band" becomes " 01 - Song", trimmed later. Other mixed-case spellings stay.
      normalizedFilename = normalizedFilename.replaceAll(
          Pattern.quote(artist) + "[ ]*" + "[-_\\.:]+" + "(?!$)", "");
      normalizedFilename = normalizedFilename.replaceAll(
          Pattern.quote(artist.toLowerCase()) + "[ ]*" + "[-_\\.:]+" + "(?!$)", "");
      normalizedFilename = normalizedFilename.replaceAll(
          Pattern.quote(artist.toUpperCase()) + "[ ]*" + "[-_\\.:]+" + "(?!$)", "");
    }
    
    // now remove the album name from filename, if exists...
    if (album!=null && album.length()>0) {
      normalizedFilename = normalizedFilename.replaceAll(
          Pattern.quote(album) + "[ ]*" + "[-_\\.:]+" + "(?!$)", "");
      normalizedFilename = normalizedFilename.replaceAll(
          Pattern.quote(album.toLowerCase()) + "[ ]*" + "[-_\\.:]+" + "(?!$)", "");
      normalizedFilename = normalizedFilename.replaceAll(
          Pattern.quote(album.toUpperCase()) + "[ ]*" + "[-_\\.:]+" + "(?!$)", "");
    }

    // the basic patterns (trim spaces, separators to dot/hyphen)
    if (normalizedFilename.matches("[ ]*[0-9]+[ ]*[-_\\.:]+(.)+")) {
      String trackYearSeparator = null;
      if (file.isDirectory()) {
        trackYearSeparator = " - ";
      } else {
        trackYearSeparator = ". ";
      }
      normalizedFilename =
          normalizedFilename.replaceFirst("[ ]*[-_\\.:]+", trackYearSeparator);
    }    
    
    // replace all slashes...
    normalizedFilename = FilenameUtils.normalize(normalizedFilename);
    
    // the trimming...
    normalizedFilename = normalizedFilename.trim();     

    // prepend row numbers between 0..9 by 0...
    if (normalizedFilename.matches("[0-9]{1}[ ]*[-_\\.:]+(.)+")) {
      normalizedFilename = "0" + normalizedFilename;
    }
    
    // if we have small letter after tracknumber, let's capitalize it...
    if (normalizedFilename.matches(
        "[ ]*[0-9]+[ ]*[-_\\.:]+[ ]*[a-z]+(.)+")) {
      String[] splitName =
          normalizedFilename.split("[ ]*[0-9]+[ ]*[-_\\.:]+[ ]*");
      try {
        int smallStartCharIdx = normalizedFilename.indexOf(splitName[1]);
        if (smallStartCharIdx>0) {
          normalizedFilename =
              normalizedFilename.substring(0, smallStartCharIdx) +
              Character.toUpperCase(normalizedFilename.charAt(smallStartCharIdx)) +
              normalizedFilename.substring(smallStartCharIdx+1);
        }
      } catch (Exception e) {
        LOG.error("Unexpected error, filename should match pattern to split " +
            "it [filename: " + file.getAbsolutePath() + "]...", e);
        protocol.append("ERROR: Unexpected error, filename should match " +
            "pattern to split it, but is raised error [filename: " +
            file.getAbsolutePath() + ", error: " + e.getMessage() + "]\n");
      }
    }

    normalizedFilename = NormalizationUtil.normalizeText(normalizedFilename);

    // and concatenate normalized filename without extension and with extension
    if (normalizedExtension!=null) {
      normalizedFilename = normalizedFilename + normalizedExtension;
    }

    
    // An unchanged name skips the rename and writes nothing to the protocol.
    if (!normalizedFilename.equals(file.getName())) {
      LOG.debug("Normalize the filename/dirname (remove diacritical characters) [" +
          file.getName() +
          " ==> " + normalizedFilename + "]...");
      File normalizedFile = new File(file.getParent(), normalizedFilename);
      
      // An existing other file or directory is never replaced; the rename then counts as failed.
      boolean blocked = normalizedFile.exists() && !normalizedFile.equals(file);
      boolean renameProcessed = false;
      // The blocked check short-circuits renameTo. File.equals follows the platform's case rules,
      // so on Windows a case-only rename counts as the same file and is not blocked.
      renameProcessed = !blocked && file.renameTo(normalizedFile);
      if (!renameProcessed && !blocked) {
        // give the OS some time and retry the rename once...
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          // do nothing...
        }
        renameProcessed = file.renameTo(normalizedFile);
      }
      
      // On failure the caller keeps working with the old File.
      if (!renameProcessed) {
        LOG.error("Filename/dirname cannot be normalized (diacritical " +
            "characters removed), file rename procedure failed " +
            "[originalFilename: '" + file.getAbsolutePath() +
            "', normalizedFilename: '" + normalizedFile.getAbsolutePath() +
            "']...");
        protocol.append("ERROR: Filename/dirname cannot be normalized " +
            "(diacritical characters removed), file rename procedure failed " +
            "[originalFilename: '" + file.getAbsolutePath() +
            "', normalizedFilename: '" + normalizedFile.getAbsolutePath() +
            "']\n");
      } else {
        protocol.append("Normalize the filename/dirname [" +
            file.getName() + " ==> " + normalizedFilename + "]\n");
        file = normalizedFile;
      }
    }
    
    return file;
  }
}
