package com.lanvebex.dowebservices.utils;

import com.matrixone.client.fcs.OutputStreamSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ENODODownloadOutputStreamSource implements OutputStreamSource  {
     private static final Logger _log = LoggerFactory.getLogger(ENODODownloadOutputStreamSource.class);
	 private final Path m_directory;
	 private final List<String> m_filenames;
	 private int cursor;

     public ENODODownloadOutputStreamSource(String directory, List<String> filenames) {
		 cursor = 0;
		 m_directory = Paths.get(directory);
		 m_filenames = filenames;
	 }

	/**
	 * Return OutputStream for write file content
	 * @param path         file name
	 * @param isBinaryFile true if the file is binary. false if the file is ascii
	 * @return stream writing into the target file of the directory
	 */
	public OutputStream getNextOutputStream(String path, boolean isBinaryFile)
		throws IOException {
		_log.debug("input filename = {}", path);
		// A name found in the list moves the cursor to that entry; an unknown name falls back to
		// the next name in list order.
		if (m_filenames.contains(path)) {
			cursor = m_filenames.indexOf(path);
		}
		// Throws IndexOutOfBoundsException once more streams are requested than names were given.
		File file = new File(m_directory.toFile(), m_filenames.get(cursor));
		// Advancing after each call lets unmatched requests take the names in turn, e.g. two
		// unknown paths with list [a, b] write to a then b.
		cursor ++;
		_log.debug("OutputStream is {}", file.getAbsolutePath());
		// The caller owns the returned stream and must close it.
		return new FileOutputStream(file);
	}
}
