/* Stand-in for the PLM platform (see README): not the real product. */
package com.matrixone.client.fcs;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import matrix.db.PlatformStore;

/** File transfer with the platform's file store, by tickets the platform issued. */
public class FcsClient {
    public static final Object NULL_MONITOR = new Object();

    /**
     * Stores each file the source hands, in the source's format, on the object the check-in
     * ticket names.
     * @return the ticket honoured
     */
    public static String checkin(String vault, String ticket, InputStreamSource_3 source) throws Exception {
        PlatformStore store = PlatformStore.get();
        PlatformStore.Ticket t = store.ticket(ticket);
        while (source.hasNext()) {
            try (InputStream in = source.getInputStream()) {
                store.checkin(t, source.getFormat(), source.getFileName(), in);
            }
            source.next();
        }
        return ticket;
    }

    /** Writes each file the download ticket names through the output stream source. */
    public static void checkout(String ticket, String actionURL, String cookies, String jobTicket, OutputStreamSource target, String host, Object monitor, boolean b) throws Exception {
        PlatformStore store = PlatformStore.get();
        PlatformStore.Ticket t = store.ticket(ticket);
        for (String name : t.fileNames()) {
            try (OutputStream out = target.getNextOutputStream(name, true)) {
                Files.copy(store.storedFile(t, name), out);
            }
        }
    }
}
