package com.lanvebex.dowebservices.utils;

import com.matrixone.client.fcs.InputStreamSource_3;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A repeatable InputStreamSource based on a list of File objects.
 *
 */
public class ReportInputStreamSource implements InputStreamSource_3 {

    /** flag to indicate that there is no more files to return */
    private boolean done = false;

    /** the format of the files */
    private String format = null;

    /** the files to return */
    private List<File> fileList = null;

    /** current position in the file list */
    private int pos = 0;

    /** list of corelation tags */
    private String[] corelationID = null;

    /**
     * Constructor and initialize the fileList
     *
     */
    public ReportInputStreamSource(String format, List<File> fileList, String[] corelationID) {
        this.format = format;

        this.corelationID = corelationID;

        this.fileList = fileList;
    }

    /**
     * Return an input stream corresponding to the file input stream source
     *
     * @return InputStream
     */
    public InputStream getInputStream() throws IOException {
        return new BufferedInputStream(new FileInputStream(getFile()));
    }

    /**
     * Return String Filename in File Object.
     *
     * @return String
     */
    public String getFileName() {
        return getFile().getName();
    }

    /**
     * Return true if there are more files to return
     *
     * @return boolean
     */
    public boolean hasNext() {
        return !done;
    }

    /**
     * go to the next file (ie: it will move the position in the file list to
     * the next one)
     */
    public void next() {
        // increment position
        pos++;
        // if we reached our last position, we are done
        if (null != fileList) {
            // If the list is empty, pos becomes 1 and never equals the size, so done is never set.
            // hasNext also starts out true for an empty or null list.
            if (pos == fileList.size()) {
                done = true;
            }
        } else {
            done = true;
        }
    }

    /**
     * reset to the first file (ie: re-initialize the position in the file
     * list to the initial one)
     */
    public void reset() {
        // go back to first position
        pos = 0;
        // we will not be done
        done = false;
    }

    /**
     * get the size of the file.
     *
     * @return long
     */
    public long getFileSize() {
        return getFile().length();
    }

    /**
     * get the current file being serialized
     *
     * @return File
     */
    private File getFile() {
        // Throws if the list is null, or if pos is at or past its size, as after next() on the
        // last file.
        return fileList.get(pos);
    }

    @Override
    public String getFormat() {
        return format;
    }


    @Override
    public String getCorelationID() {
        // Correlation ids are matched to files by position. A shorter or null array gives null for
        // the remaining files, e.g. 3 files with 2 ids gives null for the third.
        if (this.corelationID != null && this.corelationID.length > pos) {
            return this.corelationID[pos];
        }
        return null;
    }
}
