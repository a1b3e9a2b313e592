package com.evvivex.mp3tagmanager.filemanager;

import java.io.File;
import java.util.Comparator;

/**
 * Comparison of two files.
 */
public class FileComparator implements Comparator<File> {

	/**
	 * Basic constructor.
	 */
	public FileComparator() {
		super();
	}

	/**
	 * @param firstFile
	 *            first file to be compared
	 * @param secondFile
	 *            second file to be compared
	 */
	@Override
	public int compare(final File firstFile, final File secondFile) {
		int compareCode = 0;

		// If either file is null, the pair counts as equal.
		if (firstFile != null && secondFile != null) {
			// Directories sort before files; two of the same kind are ordered by name with
			// case-sensitive String.compareTo, so "B" comes before "a".
			if (firstFile.isDirectory() == true && secondFile.isDirectory() == false) {
				compareCode = -1;
			} else if (firstFile.isDirectory() == false && secondFile.isDirectory() == true) {
				compareCode = 1;
			} else if (firstFile.getName() != null && secondFile.getName() != null) {
				compareCode = firstFile.getName().compareTo(secondFile.getName());
			}
		}

		return compareCode;
	}
}
