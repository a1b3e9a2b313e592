package com.evvivex.mp3tagmanager.cli;

import java.io.File;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processing of the command line maintenance.
 */
public class CLIProcessor {

	/** System logger. */
	private static final Log LOG = LogFactory.getLog(CLIProcessor.class);

	/** Options available on the command line. */
	private Options mp3Options = new Options();

	/** Path to the main directory specified by CLI. */
	private String mp3dirPath = null;

	/** Flag indicating forced creation of fresh ID3. */
	private boolean forceFreshID3 = false;

	/** File for storage of the protocol log. */
	private File protocolFile = null;

	/** Flag indicating harvesting of ID3 from filesystem structure. */
	private boolean harvestID3 = false;

	/** Flag indicating refactoring of MP3 filenames. */
	private boolean refactorMP3Filename = false;

	/** Default genre to be added to all MP3 tags in process. */
	private String defaultGenre = null;

	/** Default comments to be added to all MP3 tags in process. */
	private String defaultComments = null;

	/** Mask to harvest ID3 from filesystem structure. */
	private String harvestFilemask = "[ ]*:::TRACK:::[ ]*[-_\\.]+[ ]*:::TITLE:::[ ]*";

	/** Mask to refactor filenames into new mask. */
	private String refactorFilemask = ":::TRACK:::. :::TITLE:::";

	/** Perform normalization of filesystem structure. */
	private boolean normalizeTexts = false;

	/**
	 * Basic constructor.
	 */
	public CLIProcessor() {
		super();
	}

	/**
	 * Preparation of CLI options.
	 */
	private void prepareCLIOptions() {

		LOG.debug("Preparing CLI options...");
		// A fresh Options object is built on every call, so the help texts pick up whatever values
		// the getters return at that moment.
		mp3Options = new Options();

		Option cliOption = new Option("?", "help", false, "Usage (help) screen with available options for MP3 tag manager.");
		mp3Options.addOption(cliOption);

		cliOption = new Option("p", "path", true, "Full system path to the main MP3 folder.");
		cliOption.setArgName("systemPath");
		mp3Options.addOption(cliOption);

		cliOption = new Option("f", "forceFreshID3", false, "Force creation of fresh ID3, try to use existing ID3 tag otherwise (not all tags may supported in existing ID3 version). [default: " + isForceFreshID3() + "]");
		mp3Options.addOption(cliOption);

		cliOption = new Option("h", "harvestID3", false,
				"Harvest ID3 tags from filesystem structure and update it into MP3 files. " + "By default the ID3 tags are harvested from the filesystem structure as following: MP3 filename is composed " + "from the track number followed by separator (track number is not mandatory) and song title (e.g. "
						+ "'01. Songname.mp3', '36 - Songname.MP3' or 'Songname.mp3'), parental directory name identify " + "the year of release and filename (e.g. '1996 - Album name' or just 'Album name') and it's " + "parental directory specified the artist (e.g. 'Artist name'). [default: " + isHarvestID3() + "]");
		mp3Options.addOption(cliOption);

		cliOption = new Option("r", "refactorMP3", false,
				"Refactor (rename) MP3 files according to ID3 tags. Just the filename will be refactored, not " + "the filesystem directories structure. When both harvest and refactor is activated, harvesting will " + "be the first step. [default: " + isRefactorMP3Filename() + "]");
		mp3Options.addOption(cliOption);

		cliOption = new Option("e", "refactorMask", true,
				"Mask how to refactor ID3 tags into a filename. Fields of ID3 are replaced by current values, " + "all other characters are kept in the filename. Fields of ID3 are recognized by pattern " + ":::FieldId:::. Field Id may be ARTIST, COMPOSER, ALBUM, YEAR, TRACK, " + "GENRE, LYRICS, TITLE, COMMENTS. Extension .mp3 is omitted from the " + "mask, it is added automatically to the filename. " + "[default: '" + getRefactorFilemask() + "']");
		cliOption.setArgName("mask");
		cliOption.setRequired(false);
		mp3Options.addOption(cliOption);

		cliOption = new Option("n", "normalize", false,
				"Normalize text (remove diacritical characters etc.) including all filenames and directories under " + "the main directory (even non-MP3 files). During normalization is the filename (or ID3 tag) modified by " + "removing doublespaces, replacing underscores (_) by regular spacing etc. [default: " + isNormalizeTexts()
						+ "]");
		mp3Options.addOption(cliOption);

		cliOption = new Option("l", "log", true, "Full system path to the protocol log file (including filename), " + "do not save logfile by default.");
		cliOption.setArgName("systemPath");
		cliOption.setRequired(false);
		mp3Options.addOption(cliOption);

		cliOption = new Option("g", "genre", true, "Default genre to be added to all MP3 tags in process. [default: " + getDefaultGenre() + "]");
		cliOption.setArgName("genre");
		cliOption.setRequired(false);
		mp3Options.addOption(cliOption);

		cliOption = new Option("c", "comments", true, "Default comments to be added to all MP3 tags in process (surrounded with quotation marks when spaces are involved). [default: " + getDefaultComments() + "]");
		cliOption.setArgName("comments");
		cliOption.setRequired(false);
		mp3Options.addOption(cliOption);

		LOG.debug("CLI options prepared...");
	}

	/**
	 * Command line parsing.
	 */
	public void parseCLI(final String[] cliArguments) {

		LOG.debug("Parsing command line arguments into CLI...");

		// Init values:
		mp3dirPath = null;
		// Every field goes back to its initial value so a repeated call keeps no flags or values
		// from an earlier parse; the two masks repeat the field initializers.
		forceFreshID3 = false;
		protocolFile = null;
		harvestID3 = false;
		refactorMP3Filename = false;
		harvestFilemask = "[ ]*:::TRACK:::[ ]*[-_\\.]+[ ]*:::TITLE:::[ ]*";
		refactorFilemask = ":::TRACK:::. :::TITLE:::";
		normalizeTexts = false;
		defaultGenre = null;
		defaultComments = null;

		try {
			// Options are prepared after the reset above, so each [default: ...] in the help shows
			// the initial value, not a parsed one.
			prepareCLIOptions();

			final BasicParser parser = new BasicParser();
			// Arguments are checked against the options just built; an option not registered there
			// raises a ParseException, which is handled below.
			final CommandLine cli = parser.parse(mp3Options, cliArguments);

			// With no recognized option, or with -?, usage is printed and the process ends here,
			// so the assignments below never run.
			if (cli.getOptions().length == 0 || cli.hasOption("?")) {
				printUsage(null);
			}

			if (cli.hasOption("p")) {
				mp3dirPath = cli.getOptionValue("p");
			}
			if (cli.hasOption("f")) {
				forceFreshID3 = true;
			}
			if (cli.hasOption("h")) {
				harvestID3 = true;
			}
			if (cli.hasOption("r")) {
				refactorMP3Filename = true;
			}
			if (cli.hasOption("m")) {
				harvestFilemask = cli.getOptionValue("m");
			}
			if (cli.hasOption("e")) {
				refactorFilemask = cli.getOptionValue("e");
			}
			if (cli.hasOption("n")) {
				normalizeTexts = true;
			}
			if (cli.hasOption("l")) {
				final String protocolFilePath = cli.getOptionValue("l");
				// An empty path is ignored and the protocol file stays null, which means no log
				// file is written.
				if (protocolFilePath != null && protocolFilePath.length() > 0) {
					protocolFile = new File(protocolFilePath);
				}
			}
			if (cli.hasOption("g")) {
				final String genre = cli.getOptionValue("g");
				// Empty values are ignored so the genre stays null rather than an empty string;
				// the comments option below follows the same rule.
				if (genre != null && genre.length() > 0) {
					defaultGenre = genre;
				}
			}
			if (cli.hasOption("c")) {
				final String comments = cli.getOptionValue("c");
				if (comments != null && comments.length() > 0) {
					defaultComments = comments;
				}
			}

			LOG.debug("Command line arguments parsed into CLI...");
		} catch (MissingOptionException e) {
			// With no arguments at all, a missing option is not reported as an error and the plain
			// usage screen is shown.
			if (cliArguments == null || cliArguments.length == 0) {
				LOG.debug("Required argument for command line is missing, but help screen should be displayed, do not throw exception...");
				printUsage(null);
			} else {
				LOG.debug("Error during command line parsing, required option is missing [option: " + e.getMessage() + "]");
				printUsage("Error: Missing required option " + e.getMessage());
			}
		} catch (ParseException e) {
			// Any other parse failure, such as an unrecognized option, shows usage together with
			// the parser's message.
			LOG.warn("Unknown error during command line parsing, wrong command line input...", e);
			printUsage("Error: Unknown exception during command line parsing [" + e.getMessage() + "]");
		}
	}

	/**
	 * Display of the usage screen.
	 * 
	 * @param additionalMessage
	 *            additional message (e.g. error message) to be displayed
	 *            together with usage screen
	 */
	public void printUsage(final String additionalMessage) {

		LOG.debug("Display the usage screen (help screen)...");

		final HelpFormatter formatter = new HelpFormatter();
		String screenHeader = "MP3 tag manager (c) 2008 by Sample Works ltd.\n" + "[build: 1.0.0RC, webpage: www.sample-works.example, email: info@sample-works.example]\n\n" + "MP3 tag manager is able to create ID3 tags for MP3 files from filesystem structure, normalize "
				+ "the MP3 filenames, rename MP3 files according to ID3 tags etc.\n\n" + "Read documentation before using. All rights reserved. This program is freeware distributed "
				+ "as is, without warranties or conditions of any kind, either express or implied.\n\n\n\n" + "Usage screen\n\n";

		// A null or empty message adds nothing to the header.
		if (additionalMessage != null && additionalMessage.length() > 0) {
			screenHeader += additionalMessage + "\n\n";
		}

		System.out.println(screenHeader);
		// The true flag makes the formatter print a generated usage line before the option list.
		formatter.printHelp("mp3tgm", mp3Options, true);

		// Terminate the MP3Tag manager...
		LOG.debug("Terminate MP3 tag manager after help screen...");
		// The JVM exits here with status 0, so this method never returns and code after any call
		// to it does not run.
		System.exit(0);
	}

	/**
	 * @return path to the main directory specified in CLI
	 */
	public String getMp3dirPath() {
		return mp3dirPath;
	}

	/**
	 * @return true when harvesting of ID3 tags is activated
	 */
	public boolean isHarvestID3() {
		return harvestID3;
	}

	/**
	 * @return true when refactoring of MP3 filenames is activated
	 */
	public boolean isRefactorMP3Filename() {
		return refactorMP3Filename;
	}

	/**
	 * @return true when creation of fresh ID3 is activated
	 */
	public boolean isForceFreshID3() {
		return forceFreshID3;
	}

	/**
	 * @return mask to harvest filesystem structure properties into ID3 tags
	 */
	public String getHarvestFilemask() {
		return harvestFilemask;
	}

	/**
	 * @return mask to refactor ID3 tags into MP3 filename
	 */
	public String getRefactorFilemask() {
		return refactorFilemask;
	}

	/**
	 * @return true when normalization of filesystem structure is performed
	 */
	public boolean isNormalizeTexts() {
		return normalizeTexts;
	}

	/**
	 * @return file for storage of MP3Tags protocol logs
	 */
	public File getProtocolFile() {
		return protocolFile;
	}

	/**
	 * @return default genre to be added to all MP3 tags in process
	 */
	public String getDefaultGenre() {
		return defaultGenre;
	}

	/**
	 * @return default comments to be added to all MP3 tags in process
	 */
	public String getDefaultComments() {
		return defaultComments;
	}

	/**
	 * @return true when CLI components intialized correctly
	 */
	public boolean isInitialized() {
		boolean initialized = true;

		// Each failed check ends the process through printUsage, so reaching the return means a
		// non-empty path and at least one action flag set.
		if (mp3dirPath == null || mp3dirPath.length() == 0) {
			printUsage("Error: Path to the main directory for MP3 processing is required");
		}
		// forceFreshID3 on its own does not count as an action.
		if (!harvestID3 && !refactorMP3Filename && !normalizeTexts) {
			printUsage("Error: At least one attribute of harvestID3/refactorMP3/normalize should be activated");
		}

		return initialized;
	}
}
