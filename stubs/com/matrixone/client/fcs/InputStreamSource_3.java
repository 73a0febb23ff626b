/* Stand-in for the PLM platform (see README): not the real product. */
package com.matrixone.client.fcs;

import java.io.IOException;
import java.io.InputStream;

/** Hands the files of a check-in one after the other. */
public interface InputStreamSource_3 {
    InputStream getInputStream() throws IOException;

    String getFileName();

    boolean hasNext();

    void next();

    void reset();

    long getFileSize();

    String getFormat();

    String getCorelationID();
}
