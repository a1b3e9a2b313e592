package com.evvivex.mp3tagmanager.updator;

import com.evvivex.mp3tagmanager.filemanager.NormalizationUtil;
import com.evvivex.mp3tagmanager.filemanager.ProtocolLog;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.farng.mp3.AbstractMP3Tag;
import org.farng.mp3.MP3File;
import org.farng.mp3.TagConstant;
import org.farng.mp3.TagException;
import org.farng.mp3.TagOptionSingleton;
import org.farng.mp3.id3.ID3v2_3;
import org.farng.mp3.id3.ID3v2_3Frame;

/**
 * This is main class for the MP3 tag manipulation,
 * this is implemented as default design pattern for modular
 * main job task realization for the application
 * 
 * Updates MP3 tags (mostly ID3 tags) according to given attributes
 * against given MP3 file. 
 * This has to support both versions ID3v2 and ID3v1, because
 * some MP3 files may contain only version ID3v1 tags, 
 * some may contain bot ID3v1 and ID3v2, depending on quality
 * and version of MP3 file provider.
 * Also, MP3 file may not contain any version of ID3 tag,
 * then the whole ID3 tag has to be set for the MP3 file.
 * 
 * Default MP3 file manipulation interface is implemented
 * by JID3Lib tool, which supports reading
 * and updating of ID3v2 tags for MP3 file. 
 * 
 */
public class MP3FileUpdator {
	/**
	 * Logger for this class
	 */
	private static final Log LOG = LogFactory.getLog(MP3FileUpdator.class);
	

	/**
	 * Updates MP3 tags (mostly ID3 tags) according to given attributes
	 * against given MP3 file. 
	 * This has to support both versions ID3v2 and ID3v1, because
	 * some MP3 files may contain only version ID3v1 tags, 
	 * some may contain bot ID3v1 and ID3v2, depending on quality
	 * and version of MP3 file provider.
	 * Also, MP3 file may not contain any version of ID3 tag,
	 * then the whole ID3 tag has to be set to regular ID3v2 
	 * for the MP3 file.
	 * 
	 * @param mp3file File object for the MP3 file to be updated
	 * @param artist Name of the artist of the MP3 song
	 * @param composer Name of the composer of the MP3 song
	 * @param album Name of the album which is the given MP3 song part of
	 * @param year Year or mostly only YYYY date when the MP3 song
	 * 			was released or released on the album
	 * @param track Track number (index) of the MP3 song on the full album,
	 * 			mostly only numeric ID of the song for the album
	 * @param genre Genre definition according to ID3 tag settings for genre
	 * @param lyrics Lyrics text for the song
	 * @param title Title of the song
	 * @param comments Any comment text for the song
	 * @param forceFreshID3 If set to TRUE then the new ID3 tag is created
	 * 			from the scrap for the MP3
	 * 
	 * @return Protocol string with info after execution, which marks exact
	 * 			file processes, values changed and attribute
	 * 			and also marking if any error or warning occurred during
	 * 			file processing
	 */
	public ProtocolLog updateMP3Tags(File mp3file, String artist, String composer, String album,
			Integer year, Integer track, String genre, String lyrics, String title, String comments,
			boolean forceFreshID3) {
		
		//Convert the year and track values to their text form
		String yearString = null;
		// Example: year 1999 becomes "1999". Null stays null and is later written as empty text,
		// or as "-1" where the tag rejects empty.
		if (year != null) {
			yearString = String.valueOf(year.intValue());
		}
		
		// Track 7 becomes "7". There is no padding here, unlike in refactorMP3Filename.
		String trackString = null;
		if (track != null) {
			trackString = String.valueOf(track.intValue());
		}
		
		//Delegate to the text based update method
		return updateMP3Tags(mp3file, artist, composer, album, yearString, trackString, genre,
					lyrics, title, comments, forceFreshID3);
	}
	
	/**
	 * Updates MP3 tags (mostly ID3 tags) according to given attributes
	 * against given MP3 file. 
	 * This has to support both versions ID3v2 and ID3v1, because
	 * some MP3 files may contain only version ID3v1 tags, 
	 * some may contain bot ID3v1 and ID3v2, depending on quality
	 * and version of MP3 file provider.
	 * Also, MP3 file may not contain any version of ID3 tag,
	 * then the whole ID3 tag has to be set for the MP3 file.
	 * 
	 * @param mp3file File object for the MP3 file to be updated
	 * @param artist Name of the artist of the MP3 song
	 * @param composer Name of the composer of the MP3 song
	 * @param album Name of the album which is the given MP3 song part of
	 * @param year Year or mostly only YYYY date when the MP3 song
	 * 			was released or released on the album
	 * @param track Track number (index) of the MP3 song on the full album,
	 * 			mostly only numeric ID of the song for the album
	 * @param genre Genre definition according to ID3 tag settings for genre
	 * @param lyrics Lyrics text for the song
	 * @param title Title of the song
	 * @param comments Any comment text for the song
	 * @param forceFreshID3 If set to TRUE then the new ID3 tag is created
	 * 			from the scrap for the MP3
	 * 
	 * @return Protocol string with info after execution, which marks exact
	 * 			file processes, values changed and attribute
	 * 			and also marking if any error or warning occurred during
	 * 			file processing
	 */
	protected ProtocolLog updateMP3Tags(File mp3file, String artist, String composer, String album,
			String year, String track, String genre, String lyrics, String title, String comments,
			boolean forceFreshID3) {
		
		LOG.info("Updating MP3 tags for given file "
				+ "[file: '" + mp3file + "']...");
		
		//Init protocol, prepare start
		ProtocolLog protocol = new ProtocolLog();
		
		protocol.append("+++++++++++++++++++++++++ MP3 ID3 Tags Update Run "
				+ "+++++++++++++++++++++++++\n");
		
		// The finally block appends the end marker on every path, early returns included, because
		// the returned protocol is the same object.
		try {
			
			//Checking whether given MP3 file exists and can be used as MP3 file
			if (mp3file == null) {
				//file cannot be used for update
				LOG.error("MP3 file not specified, file is null "
						+ "[file: '" + mp3file + "']...");
				
				protocol.append("Filename: \n");
				protocol.append("ERROR: MP3 file not specified, file is null\n");
				
				return protocol;
			}
			
			//Log name of the MP3 file worked with
			protocol.append("Filename: " + mp3file.getName() + "\n");
			protocol.append("Path: " + mp3file.getAbsolutePath() + "\n");
			// Logged before and after the save so the protocol shows how the file size changed.
			protocol.append("Start length: " + mp3file.length() + "\n");
			
			//Validate the given MP3 file by conditions what file must contain and allow
			if (!validateMP3File(mp3file, protocol)) {
				//Stop the file processing as not valid for further work, error logged to protocol
				return protocol;
			}
			
			try {
				//Start using MP3 file with file as inputStream or RandomAccessFile
				MP3File mp3tags = new MP3File(mp3file);
				// With enableCreation true this never returns null. When no existing tag is kept,
				// a fresh ID3v2_3 tag is created, so changeID3Attributes below always gets a tag
				// to write to.
				AbstractMP3Tag id3tagAttribs = retrieveID3Tag(mp3tags, forceFreshID3, true, protocol);

				//Change ID3 tag attributes with new values
				changeID3Attributes(artist, composer, album, year, track, genre, 
						lyrics, title, comments, protocol, id3tagAttribs);
				
				//Save the given MP3 file with new ID3 tags
				protocol.append("Saving attributes to MP3 ...... ");
				//Setting this value false will tell the JID3 that data are not originally saved and this ID3 should be stored as one to file
				TagOptionSingleton.getInstance().setOriginalSavedAfterAdjustingID3v2Padding(false);
				// Same option and same save argument as the erase save in retrieveID3Tag, so both
				// writes take the same path. The option lives on a shared singleton, so it is set
				// again right before each save rather than once.
				mp3tags.save(TagConstant.MP3_FILE_SAVE_OVERWRITE);
				protocol.append("Saved\n");				
				protocol.append("Final length: " + mp3file.length() + "\n");
				
			} catch (IOException e) {
				//MP3 file cannot be read due to IO error
				LOG.error("Given MP3 file cannot be parsed to MP3 tags due to IO error "
						+ "[file: '" + mp3file + "']...", e);
				
				protocol.append("ERROR: Given MP3 file cannot be parsed to MP3 tags due to IO error "
						+ "[" + e.getMessage() + "]\n");
				
				return protocol;
			} catch (TagException e) {
				//MP3 file cannot be read due to tags parsing error, tags are corrupted probably
				LOG.error("Given MP3 file cannot be parsed to MP3 tags due to tags reader error "
						+ "[file: '" + mp3file + "']...", e);
				
				protocol.append("ERROR: Given MP3 file cannot be parsed to MP3 tags due to tags reader error "
						+ "[" + e.getMessage() + "]\n");
				
				return protocol;
			}
			
			LOG.debug("MP3 tags updated for given file "
					+ "[file: '" + mp3file + "']...");
			
		} catch (Exception e) {
			//whatever unexpected exception occurred here, process interrupted, logged to protocol
			LOG.error("Unexpected exception occurred during ID3 tags update "
					+ "[file: " + mp3file + "]...", e);
			
			protocol.append("ERROR: Fatal unexpected error during ID3 tags update "
					+ "[" + e.getMessage() + "]\n");
			
			return protocol;
			
		} finally {
			//always close the protocol with the end marker
			
			protocol.append("+++++++++++++++++++++++++ MP3 ID3 Tags Update End "
					+ "+++++++++++++++++++++++++\n");
		}
		
		return protocol;
	}	
	
	/**
	 * Validate the given MP3 file by conditions what file must contain and allow.
	 * Valid MP3 file has to exists, has to be regular file, it must be readable and
	 * writable and its file name has to ends with MP3 suffix.
	 * 
	 * @param mp3file File to be validated
	 * 
	 * @param protocol Protocol string with info after execution, which marks exact
	 * 			file processes, values changed and attribute
	 * 			and also marking if any error or warning occurred during
	 * 			file processing
	 * @return TRUE if MP3 file is valid and can be processed as MP3
	 */
	private boolean validateMP3File(File mp3file, ProtocolLog protocol) {
		
		//Checking whether given MP3 file exists and can be used as MP3 file
		if (mp3file == null) {
			//file cannot be used for update
			LOG.error("MP3 file not specified, file is null "
					+ "[file: '" + mp3file + "']...");
			
			protocol.append("Filename: \n");
			protocol.append("ERROR: MP3 file not specified, file is null\n");
			
			return false;
		}
		
		// Checks run in this order and stop at the first failure, so only one reason is reported.
		if (!mp3file.exists()) {
			//file cannot be used for update
			LOG.error("Given MP3 file does not exist "
					+ "[file: '" + mp3file + "']...");
			
			protocol.append("ERROR: Given MP3 file does not exist\n");
			
			return false;
		}
		
		if (!mp3file.isFile()) {
			//file cannot be used for update
			LOG.error("Given MP3 file is not regular file "
					+ "[file: '" + mp3file + "']...");
			
			protocol.append("ERROR: Given MP3 file is not regular file\n");
			
			return false;
		}
		
		if (!mp3file.canRead()) {
			//file cannot be read
			LOG.error("Given MP3 file is not readable "
					+ "[file: '" + mp3file + "']...");
			
			protocol.append("ERROR: Given MP3 file is not readable\n");
			
			return false;
		}
		
		// Shared with refactorMP3Filename, so a read-only file is rejected there too, before any
		// rename.
		if (!mp3file.canWrite()) {
			//file cannot be used for update
			LOG.error("Given MP3 file is not writable "
					+ "[file: '" + mp3file + "']...");
			
			protocol.append("ERROR: Given MP3 file is not writable\n");
			
			return false;
		}
		
		// Compared in lower case, so "Song.MP3" passes while "song.mp3.bak" does not.
		if (!mp3file.getName().toLowerCase().endsWith(".mp3")) {
			//file cannot be used for update
			LOG.error("Given MP3 file has not the .MP3 suffix "
					+ "[file: '" + mp3file + "']...");
			
			protocol.append("ERROR: Given MP3 file has not the .MP3 suffix\n");
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Retrieves ID3 tag from the MP3 file. MP3 file can contain more ID3 tags,
	 * therefore it is necessary to retrieve ID3 tag for the update.
	 * If some ID3 tag can exist in MP3 file just one should be used for ID3 update.
	 * If flag forceFreshID3 is set the fresh new ID3 tag will be always created.
	 * 
	 * @param mp3tags MP3 file object for parsing the ID3 tags from
	 * @param forceFreshID3 Defines, if the fresh new ID3 tag has to be created,
	 * 			regardless if some ID3 tag is already present in MP3 file.
	 * 			If this flag is set to TRUE then the new ID3 tag is created
	 * 			from the scrap for the MP3, other flags are ignored
	 * @param enableCreation Defines, if the creation of new ID3 tag is enabled.
	 * 			When some ID3 tag is already present inside MP3, then the flag
	 * 			is ignored. If flag is disabled and no ID3 tag is found
	 * 			then warning message is raised and no ID3 tag created.
	 * 			When flag is enabled and no ID3 tag is found, then
	 * 			new ID3 tag is created.
	 * 
	 * @param protocol Protocol string with info after execution, which marks exact
	 * 			file processes, values changed and attribute
	 * 			and also marking if any error or warning occurred during
	 * 			file processing
	 * @return Instance of the ID3 tag ready to update or initialized new ID3 tag
	 * 			when not exists in the given MP3 file
	 */
	private AbstractMP3Tag retrieveID3Tag(MP3File mp3tags, boolean forceFreshID3, boolean enableCreation, 
			ProtocolLog protocol) {
		
		protocol.append("Getting ID3 tags from the MP3 file:\n");
		
		// id3tagAttribs is the tag returned for editing. id3tagTransfer only holds a removed tag
		// whose values are copied into the fresh one.
		AbstractMP3Tag id3tagAttribs = null;
		AbstractMP3Tag id3tagTransfer = null;

		//First, check and read exiting ID3 tags attributes to be updated
		//MP3 file can contain more ID3 tags and then clean, 
		//or even more which one will be used for storing data to protocol.
		//If some tag can exist in MP3 file just one should be used for storing data.
		//If any tag does not exists, new one will be created
		//and stored for MP3 file
		if (mp3tags.getID3v2Tag() != null) {
			//When ID3v2 tag for MP3 file exists, and no one before
			
			try {					
				if (forceFreshID3) {
					protocol.append("  -ID3v2 tag exists in MP3 file, "
							+ "but fresh ID3 is forced, deleting this tag\n");
					
					//Get the tag to be deleted
					id3tagTransfer = mp3tags.getID3v2Tag();
					
					//Also, the tag has to be physically erased from MP3 file
					mp3tags.delete(mp3tags.getID3v2Tag());
					// Cleared after the delete so later checks and the save no longer see this
					// tag. Only the ID3v2 deletions also adjust the padding.
					mp3tags.setID3v2Tag(null);
					// - adjust the axis 0 with deleting of the tag
					mp3tags.adjustID3v2Padding(0, true, false);
					
				} else if (id3tagAttribs == null) {
					protocol.append("  -ID3v2 tag exists in MP3 file, "
							+ "using this tag\n");
					
					//Take the tag to be used
					id3tagAttribs = mp3tags.getID3v2Tag();
					
				} else {
					protocol.append("  -ID3v2 tag exists in MP3 file, "
							+ "but another tag was already used, deleting this tag\n");
					
					//Try to delete the tag
					mp3tags.delete(mp3tags.getID3v2Tag());
					mp3tags.setID3v2Tag(null);
					// - adjust the axis 0 with deleting of the tag
					mp3tags.adjustID3v2Padding(0, true, false);
				}
			} catch (Exception e) {
				//problematic ID3 version 2, set it as null
				LOG.error("Exception during MP3 ID3 tag manipulation (ID3v2 tag)", e);
				
				protocol.append("  -ERROR: Exception during MP3 ID3 tag manipulation (ID3v2 tag) "
						+ "[" + e.getMessage() + "]\n");
				
				// On any failure the tag is dropped from the file object, so later steps no longer
				// see it. If no other tag is kept, a new one may be created instead.
				mp3tags.setID3v2Tag(null);
			}
		} //end of ID3v2 processing
		
		if (mp3tags.getID3v1Tag() != null) {
			//When ID3v1 tag for MP3 file exists
			try {
				if (forceFreshID3) {
					protocol.append("  -ID3v1 tag exists in MP3 file, "
							+ "but fresh ID3 is forced, deleting this tag\n");
					
					//Get the tag to be deleted
					if (id3tagTransfer == null) {
						// Keeps an ID3v2 tag as the source when both exist. ID3v1 values are
						// copied only if no ID3v2 tag was found.
						id3tagTransfer = mp3tags.getID3v1Tag();
					}
					
					//Also, the tag has to be physically erased from MP3 file
					mp3tags.delete(mp3tags.getID3v1Tag());
					mp3tags.setID3v1Tag(null);
					
				} else if (id3tagAttribs == null) {
					protocol.append("  -ID3v1 tag exists in MP3 file, "
							+ "using this tag\n");
					
					//Take the tag to be used
					id3tagAttribs = mp3tags.getID3v1Tag();
					
				} else {
					protocol.append("  -ID3v1 tag exists in MP3 file, "
							+ "but another tag was already used, deleting this tag\n");
					
					//Set may be deleted, but it is safe to set as null if not
					//But some exception may occur when not exists
					mp3tags.delete(mp3tags.getID3v1Tag());
					mp3tags.setID3v1Tag(null);
				}
			} catch (Exception e) {
				//problematic ID3 version 1, set it as null
				LOG.error("Exception during MP3 ID3 tag manipulation (ID3v1 tag)", e);
				
				protocol.append("  -ERROR: Exception during MP3 ID3 tag manipulation (ID3v1 tag) "
						+ "[" + e.getMessage() + "]\n");
				
				mp3tags.setID3v1Tag(null);
			}
		}
		// A Lyrics3 tag alone counts as an existing tag and is returned for editing, so no ID3v2
		// tag is created in that case.
		if (mp3tags.getLyrics3Tag() != null) {
			//When Lyrics3 tag for MP3 file exists
			try {
				if (forceFreshID3) {
					protocol.append("  -Lyrics3 tag exists in MP3 file, "
							+ "but fresh ID3 is forced, deleting this tag\n");
					
					//Get the tag to be deleted
					if (id3tagTransfer == null) {
						id3tagTransfer = mp3tags.getLyrics3Tag();
					}
					
					//Also, the tag has to be physically erased from MP3 file
					mp3tags.delete(mp3tags.getLyrics3Tag());
					mp3tags.setLyrics3Tag(null);
					
				} else if (id3tagAttribs == null) {
					protocol.append("  -Lyrics3 tag exists in MP3 file, "
							+ "using this tag\n");
					
					//Take the tag to be used
					id3tagAttribs = mp3tags.getLyrics3Tag();
					
				} else {
					protocol.append("  -Lyrics3 tag exists in MP3 file, "
							+ "but another was already used, deleting this tag\n");
					
					//Set may be deleted, but it is safe to set as null if not
					//But some exception may occur when not exists
					mp3tags.delete(mp3tags.getLyrics3Tag());
					mp3tags.setLyrics3Tag(null);
				}
			} catch (Exception e) {
				//problematic Lyrics3 tag, set it as null
				LOG.error("Exception during MP3 ID3 tag manipulation (Lyrics3 tag)", e);
				
				protocol.append("  -ERROR: Exception during MP3 ID3 tag manipulation (Lyrics3 tag) "
						+ "[" + e.getMessage() + "]\n");

				mp3tags.setLyrics3Tag(null);
			}
		}
		
		//Second, if neither ID3v1 nor ID3v2 exists for the MP3 file
		if (id3tagAttribs == null) {
			// forceFreshID3 overrides enableCreation. Null is returned only when no tag was kept
			// and both flags are false.
			if (!enableCreation && !forceFreshID3) {
				//When flag is disabled and no ID3 tag is found
				//Default state for ID3 processing
				//Report warning to protocol and do not create any ID3 tag
				
				protocol.append("  -neither ID3v2 nor ID3v1 and not even Lyrics3 tag "
						+ "exists in MP3 file and creation of new ID3v2 tag is disabled\n");
				
				protocol.append("WARN: ID3 tag is missing for MP3 file\n");
			
			} else {
				//raise warning to protocol and create an ID3v2 tag for the MP3 file
				
				if (forceFreshID3) {
					//User wants every MP3 to be processed as first-time processing - fresh ID3 tag is needed
					
					LOG.debug("Save file with all ID3 tags erased...");
					
					//When some tag can exist, it has to be physically erased from MP3 file
					//as no one would be able to understand that this ID3 tag is not used anymore
					try {
						//Physically delete the old unwanted tags
						TagOptionSingleton.getInstance().setOriginalSavedAfterAdjustingID3v2Padding(false);
						// Writes the file with all old tags removed before the fresh tag is
						// attached. A failure here is only recorded: the fresh tag is still
						// created and the save in updateMP3Tags still runs.
						mp3tags.save(TagConstant.MP3_FILE_SAVE_OVERWRITE);
					} catch (Exception e) {
						//file cannot be used for update
						LOG.error("Exception occurred during save of the erased ID3 tags for file...", e);
						
						protocol.append("  -ERROR: Exception occurred during save of the erased ID3 tags for file "
								+ "[" + e.getMessage() + "]\n");
					}
					
					protocol.append("  -fresh ID3 is forced, creating new ID3 tag\n");
					
				} else {
					protocol.append("  -neither ID3v2 nor ID3v1 and not even Lyrics3 tag "
							+ "exists in MP3 file, creating new ID3v2 tag\n");
					
					protocol.append("WARN: new ID3 tag has to be created for the file\n");					
				}

				//Create the new ID3 tag when is missing in the original file
				
				LOG.debug("Create new ID3 tag for the file...");
				
				//Create empty new regular ID3 tag
				ID3v2_3 id3tagFresh = new ID3v2_3();
				// The fresh tag gets this empty frame before any values are set on it.
				ID3v2_3Frame tdrlFrame = new ID3v2_3Frame();
				id3tagFresh.setFrame(tdrlFrame);
				
				//Update the instance version of ID3 tag
				mp3tags.setID3v2Tag(id3tagFresh);
				id3tagAttribs = id3tagFresh;
				
				//When tag is not null then transfer the values to new ID3 tag
				if (id3tagTransfer != null) {
					// Runs before changeID3Attributes, which then writes every field again with
					// the given values, using empty text in place of null.
					transferID3TagValues(id3tagTransfer, id3tagAttribs);
				}
			}
		}
		
		return id3tagAttribs;
	}

	/**
	 * Transfer values from one ID3 to another ID3. This is used mostly
	 * for values copy when ID3 tag is going to be forced to recreated
	 * from scratch, so also it is expected that ID3 tag version does
	 * change.
	 * 
	 * @param sourceID3 Source ID3 tag to transfer values from
	 * @param targetID3 Target ID3 tag to transfer values to
	 */
	private void transferID3TagValues(AbstractMP3Tag sourceID3, AbstractMP3Tag targetID3) {
		
		LOG.debug("Transfer ID3 tag values from one ID3 into another one...");
		
		// Each field is copied in its own try, so an unsupported getter on the source or setter on
		// the target skips only that field.
		try {
			targetID3.setLeadArtist(sourceID3.getLeadArtist());
		} catch (UnsupportedOperationException e) {
			//when attribute is not supported by target ID3, then it is ignored
		}
		
		try {
			targetID3.setAlbumTitle(sourceID3.getAlbumTitle());
		} catch (UnsupportedOperationException e) {
			//when attribute is not supported by target ID3, then it is ignored
		}
		
		try {
			targetID3.setAuthorComposer(sourceID3.getAuthorComposer());
		} catch (UnsupportedOperationException e) {
			//when attribute is not supported by target ID3, then it is ignored
		}
		
		try {
			targetID3.setSongGenre(sourceID3.getSongGenre());
		} catch (UnsupportedOperationException e) {
			//when attribute is not supported by target ID3, then it is ignored
		}
		
		try {
			targetID3.setYearReleased(sourceID3.getYearReleased());
		} catch (UnsupportedOperationException e) {
			//when attribute is not supported by target ID3, then it is ignored
		}
		
		try {
			targetID3.setSongLyric(sourceID3.getSongLyric());
		} catch (UnsupportedOperationException e) {
			//when attribute is not supported by target ID3, then it is ignored
		}
		
		try {
			targetID3.setTrackNumberOnAlbum(sourceID3.getTrackNumberOnAlbum());
		} catch (UnsupportedOperationException e) {
			//when attribute is not supported by target ID3, then it is ignored
		}
		
		try {
			targetID3.setSongTitle(sourceID3.getSongTitle());
		} catch (UnsupportedOperationException e) {
			//when attribute is not supported by target ID3, then it is ignored
		}
		
		try {
			targetID3.setSongComment(sourceID3.getSongComment());
		} catch (UnsupportedOperationException e) {
			//when attribute is not supported by target ID3, then it is ignored
		}
	}

	/**
	 * Writes all nine fields. A null argument is written as "", so it clears the field instead of
	 * keeping the old value. Each field has its own try, so an unsupported field does not stop the
	 * others.
	 */
	private void changeID3Attributes(String artist, String composer, String album, String year, String track,
			String genre, String lyrics, String title, String comments, ProtocolLog protocol,
			AbstractMP3Tag id3tagAttribs) {
		//Set/change attributes to ID3 tag
		
		protocol.append("Changing MP3 tag values:\n");
		
		//set the artist value
		//null values are replaced by empty ones
		//When tag attribute does not exist or is not supported by ID3 version
		//then UnsupportedOperationException is thrown
		//That has to be ignored and logged, no error for user
		try {
			// The getter runs first to build the protocol line. If it throws, the setter is
			// skipped too.
			protocol.append("  -artist: '" + id3tagAttribs.getLeadArtist() + "' ==> '" + nvl(artist) + "' ...... ");
			
			id3tagAttribs.setLeadArtist(nvl(artist));
			
			protocol.append("Changed\n");
		} catch (UnsupportedOperationException ex) {
			//this exception is thrown when attribute is not supported by ID3 version tag
			//that has to be ignored
			
			LOG.debug("Artist tag attribute not available in current ID3 tag version...");
			
			protocol.append("  -artist tag attribute not available in current ID3 tag version\n");
			// The warning is raised only when a non-empty value could not be stored. An empty one
			// needs no warning.
			if (artist != null && artist.length() > 0) {
				protocol.append("  -WARN: artist tag that was filled with vaule is not supported by ID3 tag version\n");
			}
		}
		
		//Additionally set the composer value
		//null values are replaced by empty ones
		try {
			protocol.append("  -composer: '" + id3tagAttribs.getAuthorComposer() + "' ==> '" + nvl(composer) + "' ...... ");
			
			id3tagAttribs.setAuthorComposer(nvl(composer));
			
			protocol.append("Changed\n");
		} catch (UnsupportedOperationException ex) {
			//this exception is thrown when attribute is not supported by ID3 version tag
			//that has to be ignored
			
			LOG.debug("Composer tag attribute not available in current ID3 tag version...");
			
			protocol.append("  -composer tag attribute not available in current ID3 tag version\n");
			if (composer != null && composer.length() > 0) {
				protocol.append("  -WARN: composer tag that was filled with vaule is not supported by ID3 tag version\n");
			}
		}
		
		//Additionally set the album name value
		//null values are replaced by empty ones
		try {
			protocol.append("  -album: '" + id3tagAttribs.getAlbumTitle() + "' ==> '" + nvl(album) + "' ...... ");

			id3tagAttribs.setAlbumTitle(nvl(album));
			
			protocol.append("Changed\n");
		} catch (UnsupportedOperationException ex) {
			//this exception is thrown when attribute is not supported by ID3 version tag
			//that has to be ignored
			
			LOG.debug("Album tag attribute not available in current ID3 tag version...");
			
			protocol.append("  -album tag attribute not available in current ID3 tag version\n");
			if (album != null && album.length() > 0) {
				protocol.append("  -WARN: album tag that was filled with vaule is not supported by ID3 tag version\n");
			}
		}
		
		//Additionally update the album for this song with the year value
		//null values are replaced by "" empty ones
		try {
			// Year rules: a valid value is written. A non-empty value the tag rejects is reported,
			// and the old year stays. An empty or null value the tag rejects is written as "-1".
			protocol.append("  -year: '" + id3tagAttribs.getYearReleased() + "' ==> '" + nvl(year) + "' ...... ");
			
			//Update of year attribute to ID3 tag fails when wrong numeric value set
			//ID3v2 cannot process empty value for year, just numeric
			try {
				//try to set the year
				id3tagAttribs.setYearReleased(nvl(year));
				
				protocol.append("Changed\n");
				
			} catch (NumberFormatException ex) {
				//this exception is thrown when attribute is set to bad numeric type and version of ID3 requires numbers
				//that has to be ignored and some default value may be used
				
				//check if some value was filled by user,
				//expected is an error to be shown about bad numeric value
				//but if no value filled and ID3 fails then it has to be handled as numeric "-1" year
				if (year != null && year.length() > 0) {
					LOG.info("Year tag attribute has to be numeric in this version of ID3...");
					
					protocol.append(" ERROR: Year tag attribute has to be numeric in this version of ID3\n");
					
				} else {
					//try to save the ID3 with numeric value as default
					//any real numeric value was not provided by user
					//so file will be updated with -1 if empty value not accepted by ID3 tag
					id3tagAttribs.setYearReleased("-1");
					
					protocol.append("Changed\n");
				}
			}
		} catch (UnsupportedOperationException ex) {
			//this exception is thrown when attribute is not supported by ID3 version tag
			//that has to be ignored
			
			LOG.debug("Year tag attribute not available in current ID3 tag version...");
			
			protocol.append("  -year tag attribute not available in current ID3 tag version\n");
			if (year != null && year.length() > 0) {
				protocol.append("  -WARN: year tag that was filled with vaule is not supported by ID3 tag version\n");
			}
		}
		
		//Additionally update the album with the track index
		//null values are replaced by "" empty ones
		try {
			// Same rules as for year: "abc" is reported and the old track stays, while "" may
			// become "-1".
			protocol.append("  -track #: '" + id3tagAttribs.getTrackNumberOnAlbum() + "' ==> '" + nvl(track) + "' ...... ");
			
			//Update of track number attribute to ID3 tag fails when wrong numeric value set
			//ID3v2 cannot process empty value for track number, just numeric
			try {
				//try to set the track number
				id3tagAttribs.setTrackNumberOnAlbum(nvl(track));
				
				protocol.append("Changed\n");
				
			} catch (NumberFormatException ex) {
				//this exception is thrown when attribute is set to bad numeric type and version of ID3 requires numbers
				//that has to be ignored and some default value may be used
				
				//check if some value was filled by user,
				//expected is an error to be shown about bad numeric value
				//but if no value filled and ID3 fails then it has to be handled as numeric -1 track
				if (track != null && track.length() > 0) {
					LOG.info("Track number tag attribute has to be numeric in this version of ID3...");
					
					protocol.append(" ERROR: track number tag attribute has to be numeric in this version of ID3\n");
					
				} else {
					//try to save the ID3 with numeric value as default
					//any real numeric value was not provided by user
					//so file will be updated with -1 if empty value not accepted by ID3 tag
					id3tagAttribs.setTrackNumberOnAlbum("-1");
					
					protocol.append("Changed\n");
				}
			}
		} catch (UnsupportedOperationException ex) {
			//this exception is thrown when attribute is not supported by ID3 version tag
			//that has to be ignored
			
			LOG.debug("Track number tag attribute not available in current ID3 tag version...");
			
			protocol.append("  -track number tag attribute not available in current ID3 tag version\n");
			if (track != null && track.length() > 0) {
				protocol.append("  -WARN: track tag that was filled with vaule is not supported by ID3 tag version\n");
			}
		}
		
		//Additionally update the genre for this song at the position index
		//null values are replaced by "" empty ones
		try {
			// Same rules as for year: a genre the tag rejects is reported if one was given, and
			// written as "-1" if empty.
			protocol.append("  -genre: '" + id3tagAttribs.getSongGenre() + "' ==> '" + nvl(genre) + "' ...... ");
			
			//Update of genre attribute to ID3 tag fails when wrong numeric value set
			//ID3v2 cannot process empty value for genre, just numeric
			try {
				//try to set genre
				id3tagAttribs.setSongGenre(nvl(genre));
				
				protocol.append("Changed\n");
				
			} catch (NumberFormatException ex) {
				//this exception is thrown when attribute is set to bad numeric type and version of ID3 requires numbers
				//that has to be ignored and some default value may be used
				
				//check if some value was filled by user,
				//expected is an error to be shown about bad numeric value
				//but if no value filled and ID3 fails then it has to be handled as numeric -1 position genre
				if (genre != null && genre.length() > 0) {
					LOG.info("Genre tag attribute has to be numeric in this version of ID3...");
					
					protocol.append(" ERROR: genre tag attribute has to be numeric in this version of ID3\n");
					
				} else {
					//try to save the ID3 with numeric value as default
					//any real numeric value was not provided by user
					//so file will be updated with -1 if empty value not accepted by ID3 tag
					id3tagAttribs.setSongGenre("-1");
					
					protocol.append("Changed\n");
				}
			}
		} catch (UnsupportedOperationException ex) {
			//this exception is thrown when attribute is not supported by ID3 version tag
			//that has to be ignored
			
			LOG.debug("Genre tag attribute not available in current ID3 tag version...");
			
			protocol.append("  -genre tag attribute not available in current ID3 tag version\n");
			if (genre != null && genre.length() > 0) {
				protocol.append("  -WARN: genre tag that was filled with vaule is not supported by ID3 tag version\n");
			}
		}
		
		//Additionally update the lyrics for this song
		//null values are replaced by empty ones
		try {
			protocol.append("  -lyrics: '" + id3tagAttribs.getSongLyric() + "' ==> '" + nvl(lyrics) + "' ...... ");
			
			id3tagAttribs.setSongLyric(nvl(lyrics));
			
			protocol.append("Changed\n");
		} catch (UnsupportedOperationException ex) {
			//this exception is thrown when attribute is not supported by ID3 version tag
			//that has to be ignored
			
			LOG.debug("Lyrics tag attribute not available in current ID3 tag version...");
			
			protocol.append("  -lyrics tag attribute not available in current ID3 tag version\n");
			if (lyrics != null && lyrics.length() > 0) {
				protocol.append("  -WARN: lyrics tag that was filled with vaule is not supported by ID3 tag version\n");
			}
		}
		
		//Additionally update the title for this song
		//null values are replaced by empty ones
		try {
			protocol.append("  -title: '" + id3tagAttribs.getSongTitle() + "' ==> '" + nvl(title) + "' ...... ");
			
			id3tagAttribs.setSongTitle(nvl(title));
			
			protocol.append("Changed\n");
		} catch (UnsupportedOperationException ex) {
			//this exception is thrown when attribute is not supported by ID3 version tag
			//that has to be ignored
			
			LOG.debug("  -song title tag attribute not available in current ID3 tag version...");
			
			protocol.append("  -song title tag attribute not available in current ID3 tag version\n");
			if (title != null && title.length() > 0) {
				protocol.append("  -WARN: title tag that was filled with vaule is not supported by ID3 tag version\n");
			}
		}
		
		//Additionally update the comments for this song
		//null values are replaced by empty ones
		try {
			protocol.append("  -comments: '" + id3tagAttribs.getSongComment() + "' ==> '" + nvl(comments) + "' ...... ");
			
			id3tagAttribs.setSongComment(nvl(comments));
			
			protocol.append("Changed\n");
		} catch (UnsupportedOperationException ex) {
			//this exception is thrown when attribute is not supported by ID3 version tag
			//that has to be ignored
			
			LOG.debug("  -comments tag attribute not available in current ID3 tag version...");
			
			protocol.append("  -comments tag attribute not available in current ID3 tag version\n");
			if (comments != null && comments.length() > 0) {
				protocol.append("  -WARN: comments tag that was filled with vaule is not supported by ID3 tag version\n");
			}
		}	
	}
	
	/**
	 * Tries to update the original filename of the MP3 file to new 
	 * filename according to values retrieved from the ID3 tags,
	 * passed by given regex filemask. In case the processing is
	 * successful result name is logged to protocol.
	 * 
	 * @param mp3file File to be updated with new refactored filename
	 * @param refactorFilemask Mask with regex rules for refactoring
	 * 			of the original filename of MP3 file
	 * @param normalizeTexts Flag indicating if also normalization of
	 * 			the ID3 tags texts should be done before refactoring of filenames
	 * @return Protocol string with info after execution, which marks exact
	 * 			file processes, values changed and attribute
	 * 			and also marking if any error or warning occurred during
	 * 			file processing
	 */
	public ProtocolLog refactorMP3Filename(File mp3file, String refactorFilemask, boolean normalizeTexts) {

		LOG.info("Refactoring filename of MP3 file according to it's tags "
				+ "[file: '" + mp3file + "']...");
		
		//Init protocol, prepare start
		ProtocolLog protocol = new ProtocolLog();
		
		protocol.append(">>>>>>>>>>>>>>>>>>>>>>>>> MP3 Filename Refactoring Run "
				+ "<<<<<<<<<<<<<<<<<<<<<<<<<\n");
		
		try {
			
			//Checking whether given MP3 file exists and can be used as MP3 file
			if (mp3file == null) {
				//file cannot be used for update
				LOG.error("MP3 file not specified, file is null "
						+ "[file: '" + mp3file + "']...");
				
				protocol.append("Filename: \n");
				protocol.append("ERROR: MP3 file not specified, file is null\n");
				
				return protocol;
			}
			
			//Log name of the MP3 file worked with
			String originalFilename = mp3file.getName();
			protocol.append("Filename: " + mp3file.getName() + "\n");
			protocol.append("Path: " + mp3file.getAbsolutePath() + "\n");
			protocol.append("Length: " + mp3file.length() + "\n");
			
			//Validate the given MP3 file by conditions what file must contain and allow
			if (!validateMP3File(mp3file, protocol)) {
				//Stop the file processing as not valid for further work, error logged to protocol
				return protocol;
			}
			
			try {
				//Start using MP3 file with file as inputStream or RandomAccessFile
				MP3File mp3tags = new MP3File(mp3file);
				// Both flags false means no tag is created here. A file without ID3v2, ID3v1 or
				// Lyrics3 yields null, which is handled just below.
				AbstractMP3Tag id3tagAttribs = retrieveID3Tag(mp3tags, false, false, protocol);
				
				//If no ID3 tag found, then report an error about that
				if (id3tagAttribs == null) {
					// Without a tag there are no values for the mask, so no rename is tried.
					LOG.error("There is no ID3 tag in the MP3 file, "
							+ "cannot refactor the filename "
							+ "[file: " + mp3file.getAbsolutePath() + "]...");
					
					protocol.append("ERROR: There is no ID3 tag in the MP3 file, "
							+ "cannot refactor the filename "
							+ "[file: " + mp3file.getAbsolutePath() + "]\n");
					
					return protocol;
				}
				
				//Read the attributes to be used also for the filename refactoring
				String artist = null;
				String composer = null;
				String album = null;
				String year = null;
				String track = null;
				String genre = null;
				String lyrics = null;
				String title = null;
				String comments = null;
				
				LOG.debug("Read ID3 attributes...");
				
				try {
					artist = id3tagAttribs.getLeadArtist();
				} catch (UnsupportedOperationException ex) {
					//this exception is thrown when attribute is not supported by ID3 version tag
					//that has to be ignored
					LOG.debug("Artist tag attribute not available in current ID3 tag version...");
				}
				
				try {
					composer = id3tagAttribs.getAuthorComposer();
				} catch (UnsupportedOperationException ex) {
					//this exception is thrown when attribute is not supported by ID3 version tag
					//that has to be ignored
					LOG.debug("Composer tag attribute not available in current ID3 tag version...");
				}
				
				try {
					album = id3tagAttribs.getAlbumTitle();
				} catch (UnsupportedOperationException ex) {
					//this exception is thrown when attribute is not supported by ID3 version tag
					//that has to be ignored
					LOG.debug("Album tag attribute not available in current ID3 tag version...");
				}
				
				try {
					year = id3tagAttribs.getYearReleased();
				} catch (UnsupportedOperationException ex) {
					//this exception is thrown when attribute is not supported by ID3 version tag
					//that has to be ignored
					LOG.debug("Year tag attribute not available in current ID3 tag version...");
				}
				
				try {
					track = id3tagAttribs.getTrackNumberOnAlbum();
				} catch (UnsupportedOperationException ex) {
					//this exception is thrown when attribute is not supported by ID3 version tag
					//that has to be ignored
					LOG.debug("Track number tag attribute not available in current ID3 tag version...");
				}
				
				try {
					genre = id3tagAttribs.getSongGenre();
				} catch (UnsupportedOperationException ex) {
					//this exception is thrown when attribute is not supported by ID3 version tag
					//that has to be ignored
					LOG.debug("Genre tag attribute not available in current ID3 tag version...");
				}
				
				try {
					lyrics = id3tagAttribs.getSongLyric();
				} catch (UnsupportedOperationException ex) {
					//this exception is thrown when attribute is not supported by ID3 version tag
					//that has to be ignored
					LOG.debug("Lyrics tag attribute not available in current ID3 tag version...");
				}
				
				try {
					title = id3tagAttribs.getSongTitle();
				} catch (UnsupportedOperationException ex) {
					//this exception is thrown when attribute is not supported by ID3 version tag
					//that has to be ignored
					LOG.debug("Song title tag attribute not available in current ID3 tag version...");
				}
				
				try {
					comments = id3tagAttribs.getSongComment();
				} catch (UnsupportedOperationException ex) {
					//this exception is thrown when attribute is not supported by ID3 version tag
					//that has to be ignored
					LOG.debug("Comments tag attribute not available in current ID3 tag version...");
				}
				
				//Replace empty track two-positions length for nice order of tracks
				if (track == null || track.length() == 0) {
					// Pads the track for sorting: null or "" becomes "00", "7" becomes "07", and
					// "12" or "123" stay as they are. Padding happens before normalization, so
					// with normalizeTexts the padded value is also saved into the tag.
					track = "00";
				}
				if (track != null && track.length() > 0 && track.length() < 2) {
					track = "0" + track;
				}
				
				//Check normalizing ID3 tags before refactoring of filename
				if (normalizeTexts) {
					protocol.append("Process ID3 attributes normalization "
							+ "and update it back into ID3\n");
					
					//Normalize texts first, saving to ID3 follows below
					artist = NormalizationUtil.normalizeText(artist);
					composer = NormalizationUtil.normalizeText(composer);
					album = NormalizationUtil.normalizeText(album);
					
					year = NormalizationUtil.normalizeText(year);
					track =  NormalizationUtil.normalizeText(track);
					genre =  NormalizationUtil.normalizeText(genre);
					
					lyrics = NormalizationUtil.normalizeText(lyrics);
					title = NormalizationUtil.normalizeText(title);
					comments = NormalizationUtil.normalizeText(comments);
					
					//Save results of the normalization to ID3 tags
					//Call internal protocol procedure
					protocol.increaseProtocolLevel();

					ProtocolLog updateProtocol = null;
					try {
						// All arguments are Strings, so this resolves to the protected String
						// overload, and a padded track such as "07" is written as it is. The file
						// is opened again there with forceFreshID3 false, so the existing tag is
						// edited.
						updateProtocol = updateMP3Tags(mp3file, artist, composer, album, 
								year, track, genre, lyrics, title, comments, false);
					} finally {
						// updateProtocol stays null only when the call throws. In that case the
						// error line is written, the level is restored, and the exception goes on
						// to the outer catch.
						if (updateProtocol != null) {
							protocol.silentMerge(updateProtocol);
						} else {
							protocol.append("ERROR: MP3 file updator returned no protocol " 
									+ "when updating normalized ID3 tags\n");
						}
						
						protocol.decreaseProtocolLevel();
					}
				}
				
				//Refactor name of the MP3 file to be renamed accoring to given filemask
				//tag values are inserted literally, not as regex replacement patterns
				String refactorFilename = refactorFilemask;
				// Tokens are replaced one after another on the mask. quoteReplacement makes a
				// value like "AC$DC" land literally instead of being read as a group reference. A
				// token absent from the mask leaves the text unchanged.
				refactorFilename = refactorFilename.replaceAll(":::ARTIST:::", quoteReplacement(artist));
				refactorFilename = refactorFilename.replaceAll(":::COMPOSER:::", quoteReplacement(composer));
				refactorFilename = refactorFilename.replaceAll(":::ALBUM:::", quoteReplacement(album));
				refactorFilename = refactorFilename.replaceAll(":::YEAR:::", quoteReplacement(year));
				refactorFilename = refactorFilename.replaceAll(":::TRACK:::", quoteReplacement(track));
				refactorFilename = refactorFilename.replaceAll(":::GENRE:::", quoteReplacement(genre));
				refactorFilename = refactorFilename.replaceAll(":::LYRICS:::", quoteReplacement(lyrics));
				refactorFilename = refactorFilename.replaceAll(":::TITLE:::", quoteReplacement(title));
				refactorFilename = refactorFilename.replaceAll(":::COMMENTS:::", quoteReplacement(comments));

				//Clean the filename from unsupported characters as well as identical duplicate spaces
				if (refactorFilename != null) {
					// Runs after substitution, so it also cleans characters that come from tag
					// values: "Live: Part 1/2" becomes "Live- Part 1-2". An unknown token such as
					// ":::FOO:::" turns into "---FOO---". Slashes and backslashes become '-', so
					// the result names a single file in the original directory.
					refactorFilename = refactorFilename.replace('"', '\'');
					refactorFilename = refactorFilename.replace('?', '-');
					refactorFilename = refactorFilename.replace(':', '-');
					refactorFilename = refactorFilename.replace('/', '-');
					refactorFilename = refactorFilename.replace('\\', '-');
					refactorFilename = refactorFilename.replace('*', '-');
					refactorFilename = refactorFilename.replace('<', '-');
					refactorFilename = refactorFilename.replace('>', '-');
					// Collapses runs of spaces, so "A   B" becomes "A B". Leading and trailing
					// spaces are kept.
					refactorFilename = refactorFilename.replaceAll("[ ]+", " ");
					// FilenameUtils.normalize can return null for a name it cannot normalize. The
					// check below treats null like an empty name.
					refactorFilename = FilenameUtils.normalize(refactorFilename);
				}
				
				// Checked before the extension is added, so an empty result is rejected instead of
				// becoming just ".mp3".
				if (refactorFilename == null || refactorFilename.length() == 0) {
					//Whatever went wrong, cannot process to get the refactored filename from tag
					LOG.error("Suggested refactored MP3 filename is empty, "
							+ "refactoring cannot be processed "
							+ "[originalFilename: '" + mp3file.getAbsolutePath() + "']...");
					
					protocol.append("ERROR: Suggested refactored MP3 filename is empty, "
							+ "refactoring cannot be processed "
							+ "[originalFilename: '" + mp3file.getAbsolutePath() + "']\n");
					
					return protocol;
				} else {
					// The extension is always appended, so the mask must not carry it. A mask
					// ending in ".mp3" gives "name.mp3.mp3".
					refactorFilename = refactorFilename + ".mp3";
				}
				
				protocol.append("Suggested refactored MP3 filename: " + refactorFilename + "\n");
				
				//Check if refactored filename is already existing and cannot be overwritten, rename cannot be processed
				File refactoredFile = new File(mp3file.getParent(), refactorFilename);
				// A target equal to the source file does not block the rename, so a file already
				// named per the mask is renamed onto itself. Any other existing file is never
				// overwritten.
				if (refactoredFile.exists() && !refactoredFile.equals(mp3file)) {
					//File with this name already exists and cannot be overwritten, cannot process the rename
					LOG.error("Suggested refactored MP3 filename already exists, "
							+ "refactoring cannot be processed "
							+ "[originalFilename: '" + mp3file.getAbsolutePath() + "', "
							+ "proposedFilename: '" + refactoredFile.getAbsolutePath() + "']...");
					
					protocol.append("ERROR: Suggested refactored MP3 filename already exists, "
							+ "refactoring cannot be processed "
							+ "[originalFilename: '" + mp3file.getAbsolutePath() + "', "
							+ "proposedFilename: '" + refactoredFile.getAbsolutePath() + "']\n");
					
					return protocol;
				}
				
				protocol.append("Refactoring MP3 filename ...... ");
				
				//Rename may fail when file is still held open, so another try is given after a short wait
				boolean renameProcessed = false;
				
				//process first rename attempt to new filename
				renameProcessed = mp3file.renameTo(refactoredFile);
				
				//If rename failed then another try is processed
				if (!renameProcessed) {
					//small sleep to have processes done
					
					try {
						// One retry after 500 ms. The second attempt runs whether or not the sleep
						// was interrupted.
						Thread.sleep(500L);
					} catch (InterruptedException e) {
						//nothing to do
					}
					
					//Try another rename/refactor to process
					renameProcessed = mp3file.renameTo(refactoredFile);
				}
				
				//When this fails, then whatever went wrong, cannot process to refactor the filename from tag
				if (!renameProcessed) {
					LOG.error("MP3 filename cannot be refactored, "
							+ "file rename procedure failed "
							+ "[originalFilename: '" + mp3file.getAbsolutePath() + "', "
							+ "proposedFilename: '" + refactoredFile.getAbsolutePath() + "']...");
					
					protocol.append("ERROR: MP3 filename cannot be refactored, "
							+ "file rename procedure failed "
							+ "[originalFilename: '" + mp3file.getAbsolutePath() + "', "
							+ "proposedFilename: '" + refactoredFile.getAbsolutePath() + "']\n");
					
					return protocol;
				}
				
				protocol.append("Renamed\n");
				
				//Replace the working file-instance with new, refactored one
				mp3file = refactoredFile;
				
				LOG.debug("MP3 file renamed/refactore to name diggested from ID3 tags "
						+ "['" + originalFilename + "' ==> '" + refactorFilename + "']...");

				
			} catch (IOException e) {
				//MP3 file cannot be read due to IO error
				LOG.error("Given MP3 file cannot be parsed to MP3 tags due to IO error "
						+ "[file: '" + mp3file + "']...", e);
				
				protocol.append("ERROR: Given MP3 file cannot be parsed to MP3 tags due to IO error "
						+ "[" + e.getMessage() + "]\n");
				
				return protocol;
			} catch (TagException e) {
				//MP3 file cannot be read due to tags parsing error, tags are corrupted probably
				LOG.error("Given MP3 file cannot be parsed to MP3 tags due to tags reader error "
						+ "[file: '" + mp3file + "']...", e);
				
				protocol.append("ERROR: Given MP3 file cannot be parsed to MP3 tags due to tags reader error "
						+ "[" + e.getMessage() + "]\n");
				
				return protocol;
			}
			
			LOG.debug("MP3 tags updated for given file "
					+ "[file: '" + mp3file + "']...");
			
		} catch (Exception e) {
			//whatever unexpected exception occurred here, process interrupted, logged to protocol
			LOG.error("Unexpected exception occurred during MP3 filename refactoring "
					+ "[file: " + mp3file + "]...", e);
			
			protocol.append("ERROR: Fatal unexpected error during MP3 filename refactoring "
					+ "[" + e.getMessage() + "]\n");
			
			return protocol;
			
		} finally {
			//always close the protocol with the end marker
			
			protocol.append(">>>>>>>>>>>>>>>>>>>>>>>>> MP3 MP3 Filename Refactoring Finish "
					+ "<<<<<<<<<<<<<<<<<<<<<<<<<\n");
		}

		return protocol;
	}
	
	/**
	 * Escapes the given value for literal use as regex replacement,
	 * null becomes an empty string.
	 * 
	 * @param val Value to be escaped
	 * @return Escaped value or empty string
	 */
	private String quoteReplacement(final String val) {
		// Example: "AC$DC" becomes "AC\$DC", which replaceAll inserts as "AC$DC".
		return Matcher.quoteReplacement(nvl(val));
	}
	
	/**
	 *  Null Value - method that returns empty string when null passed as a parameter.
	 *  
	 *  @param val String to be evaluated if it is null
	 *  @return Empty string or original string value
	 */
	private String nvl(final String val) {
	    // Maps null to "", so a null argument clears the field in the tag.
	    if (val == null) {
	        return "";
	    }
	    return val;
	}
}
