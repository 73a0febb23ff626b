/* Stand-in for the PLM platform (see README): not the real product. */
package com.matrixone.client.fcs;

import java.io.IOException;
import java.io.OutputStream;

/** Gives the stream that each checked-out file is written to. */
public interface OutputStreamSource {
    OutputStream getNextOutputStream(String path, boolean isBinaryFile) throws IOException;
}
